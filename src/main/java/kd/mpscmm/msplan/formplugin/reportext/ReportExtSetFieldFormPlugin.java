/*
 * Drives a modal dialog that edits the parameters of one report field. afterCreateNewData fills
 * the model from the opener's custom params: a saved "fieldparam" JSON, the field's number and
 * flags, and two JSON arrays of other field configs kept in the page cache under
 * "ds_dynamicfields" and "dynamicfields". Clicks on the field controls open picker dialogs. Each
 * picker's result comes back through closedCallBack, keyed by an action id. propertyChanged clears
 * fields that depend on the one that changed, and a page-cache flag suppresses that clearing
 * during programmatic writes. On OK, checkData validates, buildFieldParams serializes the model to
 * JSON, and the custom params map is returned to the parent.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.mpscmm.common.util.ReportExtUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 高级报表字段参数配置页面事件插件类
 */
public class ReportExtSetFieldFormPlugin extends AbstractFormPlugin implements ClickListener {
	
	/**
	 * Resource project id passed to every ResManager.loadKDString call in this class.
	 */
	public final static String APPNUMBER = "mpscmm-msplan-formplugin";
	
	/**仅仅用于临时状态标识**/
	private static final String OPENCOLFLAG="isIgnoreChangeListener";
	
	//确定
	private static final String BTNOK = "btnok";

	/**
	 * Each key registered here is routed to click by its control key; other controls on the form
	 * do not reach click.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "displayprop" });
		addClickListeners(new String[] { "refbasedataprop" });
		addClickListeners(new String[] { "refprop" });
		addClickListeners(new String[] { "measureunitfield" });
		addClickListeners(new String[] { "flextype" });
		addClickListeners(new String[] { BTNOK });
	}
	
	/**
	 * Only the first ChangeData entry is examined. A change of entityobject clears displayprop and
	 * refprop, and a change of refbasedataprop clears entityobject and displayprop.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The OPENCOLFLAG cache entry is "true" while this method clears dependent fields itself
		// or while afterCreateNewData restores saved settings, so those setValue calls do not
		// re-enter this handler and wipe further fields.
		if ("true".equalsIgnoreCase(getPageCache().get(OPENCOLFLAG))) {
			return;
		}
		String proName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet.length <= 0) {
			return;
		}
		Object oldValue = changeSet[0].getOldValue();
		Object newValue = changeSet[0].getNewValue();

		// Objects.equals treats two nulls as equal, so writing null over null is ignored, as is
		// writing the same value again.
		if (Objects.equals(oldValue, newValue)) {
			return;
		}
		// displayprop and refprop are chosen from the fields of the entity held in entityobject
		// (see getFieldList and openBaseDataRefCol), so they are emptied once that entity changes.
		if ("entityobject".equals(proName)) {
			getPageCache().put(OPENCOLFLAG, "true");
			getModel().setValue("displayprop", "");
			getModel().setValue("refprop", "");
			getPageCache().put(OPENCOLFLAG, "false");
		}
		if ("refbasedataprop".equals(proName)) {
			getPageCache().put(OPENCOLFLAG, "true");
			getModel().setValue("entityobject", null);
			getModel().setValue("displayprop", null);
			getPageCache().put(OPENCOLFLAG, "false");
		}
	}
	
	/**
	 * Returns without touching the model when there are no custom params or no "fieldnumer" entry.
	 * Saved settings are written under the OPENCOLFLAG guard. Without the guard, setting
	 * refbasedataprop would null the entityobject and displayprop values that the preceding
	 * setValue calls just restored.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		@SuppressWarnings("unchecked")
		Map<String,Object> param  = parameter.getCustomParams();
		if(param==null || param.get("fieldnumer")==null)
			return;
		IDataModel model=this.getModel();
		// A missing "fieldparam" is treated as "", and both "" and "{}" mean there are no saved
		// settings to restore.
		String fieldParam = param.get("fieldparam")==null?"":param.get("fieldparam").toString();
		if(!StringUtils.isEmpty(fieldParam) && !("{}".equals(fieldParam))) {
			JSONObject dataParam = JSON.parseObject(fieldParam);
			getPageCache().put(OPENCOLFLAG, "true");
			model.setValue("fieldtype", dataParam.getString("fieldtype"));
			model.setValue("entityobject", dataParam.getString("entityobject"));
			model.setValue("displayprop", dataParam.getString("displayprop"));
			model.setValue("refbasedataprop", dataParam.getString("refbasedataprop"));
			model.setValue("refprop", dataParam.getString("refprop"));
			model.setValue("zeroshow", dataParam.getBoolean("zeroshow"));
			model.setValue("bigdecimalscale", dataParam.getInteger("bigdecimalscale"));
			model.setValue("measureunitfield", dataParam.getString("measureunitfield"));
			model.setValue("dateformatmask", dataParam.getString("dateformatmask"));
			// flextype is saved as a code. getFlexDisplayName turns "1" and "2" into localized
			// labels for display; any other value is shown unchanged.
			model.setValue("flextype", getFlexDisplayName(dataParam.getString("flextype")));
			getPageCache().put(OPENCOLFLAG, "false");
			JSONArray js = dataParam.getJSONArray("statusentryentity");
			if(js!=null && !js.isEmpty()){			
				// Creates exactly as many rows as the JSON array has elements, then fills row i
				// from element i.
				this.getModel().batchCreateNewEntryRow("statusentryentity", js.size());
				for(int i=0;i<js.size();i++){
					JSONObject combItem=js.getJSONObject(i);
					model.setValue("combstatusvalue", combItem.getString("combstatusvalue"),i);
					model.setValue("combstatusname", combItem.getString("combstatusname"),i);
				}
			}
		}
		
		// For "addnew" the number and name stay blank for the user to enter; any other opentype
		// copies them from the params. The params must contain "opentype", "isdynamicfield",
		// "status", "issys", "dynamicfields", "ds_dynamicfields" and "isshowdynamicfield", since
		// toString is called on each.
		if(!"addnew".equals(param.get("opentype").toString())) {
			model.setValue("fieldnumer", param.get("fieldnumer").toString());
			model.setValue("fieldname", param.get("fieldname").toString());
		}
		model.setValue("isdynamicfield", Boolean.valueOf("true".equals(param.get("isdynamicfield").toString())));
		// islock is the inverse of the status text. For example, status "false" gives islock true,
		// and any other text gives false.
		model.setValue("islock",Boolean.valueOf("false".equals(param.get("status").toString())));
		model.setValue("issys",Boolean.valueOf("true".equals(param.get("issys").toString())));
		// Both arrays are kept as raw JSON strings and parsed on demand by
		// getDynamicFieldJSONArrayFromCache for the picker lists, the refprop lookup and the
		// uniqueness check.
		getPageCache().put("dynamicfields",param.get("dynamicfields").toString());
		getPageCache().put("ds_dynamicfields",param.get("ds_dynamicfields").toString());
		
		// The checkbox is hidden only for the exact text "false"; any other value leaves it
		// visible.
		if("false".equals(param.get("isshowdynamicfield").toString())) {
			getView().setVisible(Boolean.FALSE, new String[]{"isdynamicfield"});
		}
	}
	
	//获取基础资料
	public DynamicObject getBaseDataObject() {		
		// Callers cast this object's pk value to String and use it as an entity number for
		// metadata lookups.
		return (DynamicObject)this.getModel().getValue("entityobject");
	}
	//获取基础资料属性
	public String getRefBaseDataObject() {		
		// Holds the field number chosen in the refbasedataprop picker, not a base data object.
		return (String)this.getModel().getValue("refbasedataprop");
	}

	/**
	 * The source's control key picks the action. A null event, a source that is not a Control, or
	 * a missing view makes the click a no-op.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (evt == null) {
			return;
		}

		Object srcObj = evt.getSource();
		Control srcC = (srcObj instanceof Control) ? (Control) srcObj : null;
		String srcKey = srcC == null ? null : srcC.getKey();

		IFormView fv = this.getView();
		if (fv == null) {
			return;
		}
		if (srcKey == null) {
			return;
		}
		switch (srcKey) {
		case "displayprop":
			openBaseDataFieldF7(srcKey);
			break;
		case "refbasedataprop":
			openBaseDataFieldF7(srcKey);
			break;
		// The refprop tree is built from the entity in entityobject, so with no entity selected
		// the click does nothing. The current refprop value is passed so the dialog can show the
		// existing selection.
		case "refprop":
			DynamicObject objectentity = getBaseDataObject();
			if (objectentity == null) {
				return;
			}
			String refProps = (String) this.getModel().getValue("refprop");
			openBaseDataRefCol((String) objectentity.getPkValue(), refProps);
			break;
		case "measureunitfield":
			openBaseDataFieldF7(srcKey);
			break;
		case "flextype":
			openFlexTypeF7(srcKey);
			break;
		// The validated settings are added to the same custom params map that opened this form, as
		// "fieldparam" JSON and "fieldtypedesc", and that map is returned before the dialog
		// closes.
		case BTNOK:
			if (checkData()) {
				FormShowParameter showParam = this.getView().getFormShowParameter();
				@SuppressWarnings("unchecked")
				Map<String, Object> param = showParam.getCustomParams();
				// 将字段参数打包成JSON字符串
				param.put("fieldparam", buildFieldParams());
				param.put("fieldtypedesc", getFieldTypeDesc());
				this.getView().returnDataToParent(param);
				this.getView().close();
			}
			break;
		}
	}
	/**
	 * Opens msplan_reportextref_col with the entity's column tree and the currently selected
	 * props, both as JSON. When ReportExtUtils returns no tree, no dialog opens. The action id
	 * "openBaseDataRefCol" routes the result to the matching branch in closedCallBack.
	 */
	private void openBaseDataRefCol(String baseEntityNumber,
			String refProps) {
		TreeNode treeNode=ReportExtUtils.buildRefColTree(baseEntityNumber);
		if (treeNode == null) {
			return;
		}
		// refprop holds a comma-joined list, as written in closedCallBack, and is turned into a
		// list for the dialog.
		List<String> selectedProps=ReportExtUtils.splitCombColToList(refProps);
		FormShowParameter show = new FormShowParameter();
		show.setFormId("msplan_reportextref_col");		
		show.getCustomParams().put("treeData",SerializationUtils.toJsonString(treeNode));
		show.getCustomParams().put("refProps",SerializationUtils.toJsonString(selectedProps));
		show.setCloseCallBack(new CloseCallBack(this,"openBaseDataRefCol"));
		show.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(show);
	}
	
	/**
	 * The action id equals the clicked field key, so closedCallBack writes the chosen row back
	 * into that same field. When there are no candidate rows, no dialog is opened and no message
	 * is shown.
	 */
	private void openBaseDataFieldF7(String opFieldNumber) {
		List<Map<String, Object>> list = getFieldList(opFieldNumber);
		if (null == list || list.isEmpty()) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("list", list);
		params.put("formId", "msplan_select_repfields");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, opFieldNumber));
		showParameter.setCaption(getOpF7Name(opFieldNumber));
		this.getView().showForm(showParameter);
	}
	
	/**
	 * The selection from bos_flex_f7 returns under action id "flextype" and is handled in
	 * closedCallBack.
	 */
	private void openFlexTypeF7(String opFieldNumber) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("formId", "bos_flex_f7");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, opFieldNumber));
		this.getView().showForm(showParameter);
	}

	/**
	 * Returns "" for any key other than the three picker fields, which leaves the caption empty.
	 */
	private String getOpF7Name(String opFieldNumber) {
		if("displayprop".equals(opFieldNumber)) {
			return ResManager.loadKDString("显示属性字段",
					"ReportExtSetFieldFormPlugin_12",
					APPNUMBER);
		}
		if("refbasedataprop".equals(opFieldNumber)) {
			return ResManager.loadKDString("关联基础资料字段",
					"ReportExtSetFieldFormPlugin_13",
					APPNUMBER);
		}
		if("measureunitfield".equals(opFieldNumber)) {
			return ResManager.loadKDString("关联计量单位字段",
					"ReportExtSetFieldFormPlugin_14",
					APPNUMBER);
		}
		
		return "";
	}
	
	/**
	 * Each row carries fieldnumber, a localized fieldname and a type from BillFieldEntityHelper.
	 * fieldbasedata is added only for base data properties, and closedCallBack copies it into
	 * entityobject. prop must be a DynamicProperty for the cast to succeed.
	 */
	public void addToList(List<Map<String, Object>> list, String fieldNumber, IDataEntityProperty prop) {
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put("fieldnumber", fieldNumber);
		map.put("fieldname", prop.getDisplayName().getLocaleValue());
		map.put("fieldtype", BillFieldEntityHelper.getMetaDataFieldType((DynamicProperty) prop));
		if (prop instanceof BasedataProp) {
			map.put("fieldbasedata", ((BasedataProp) prop).getBaseEntityId());
		}
		list.add(map);
	}
	
	/**
	 * Only the displayprop key yields an entity number: the pk of entityobject, or "" when none is
	 * chosen. Every other key yields null. getFieldList skips the metadata scan for both null and
	 * "".
	 */
	public String getBaseDataEntity(String opFieldNumber) {
		String reportEntity = null;
		if("displayprop".equalsIgnoreCase(opFieldNumber)) {
			DynamicObject objectentity = getBaseDataObject();
			if(objectentity==null){
				reportEntity = "";
			}else{
				reportEntity = (String)objectentity.getPkValue();
			}
		}
		
		return reportEntity;
	}
	
	/**
	 * 通过基础资料字段找refprop
	 * @param refBaseDataProp 基础资料字段
	 * @param type 类型
	 * */
	private String findRefPropFromDynamicObjectFields(String refBaseDataProp, String type) {
		// Returns the refprop of the first entry whose fieldnumer matches, ignoring case, and
		// whose saved params have type "G". An entry with a matching number but another type is
		// skipped and the search continues. When nothing matches, "" is returned.
		JSONArray dataJs = getDynamicFieldJSONArrayFromCache(type);
		for (int i=0; i<dataJs.size(); i++) {
			JSONObject data = dataJs.getJSONObject(i);
			String fieldParam = data.getString("fieldparam_tag");
			// Entries with no saved params cannot supply a refprop and are skipped.
			if (fieldParam == null || "".equals(fieldParam) || "{}".equals(fieldParam)) {
				continue;
			}
			// 匹配基础资料字段
			if (!refBaseDataProp.equalsIgnoreCase(data.getString("fieldnumer"))) {
				continue;
			}
			JSONObject fieldParamJs = JSON.parseObject(fieldParam);
			if ("G".equals(fieldParamJs.getString("fieldtype")))
				return fieldParamJs.getString("refprop");
		}
		return "";
	}
 
	/**
	 * ds_dynamicfields is searched first; dynamicfields is consulted only when that search gives
	 * an empty result.
	 */
	public String getBaseDataFieldRefProp(String refBaseDataProp) {
		String refProps = findRefPropFromDynamicObjectFields(refBaseDataProp, "ds_dynamicfields");
		if (StringUtils.isEmpty(refProps)) {
			refProps = findRefPropFromDynamicObjectFields(refBaseDataProp, "dynamicfields");
		}
		return refProps;
	}
	
	/**
	 * Builds the candidate rows for a picker. For a type "H" field, displayprop candidates are the
	 * refprop entries of the referenced type "G" config. For example, refprop "name,number" gives
	 * two rows, each named with the display name found on entityobject's entity, or with its own
	 * key when no property matches.
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getFieldList(String opFieldNumber) {
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>(16);
		
		String reportEntity = getBaseDataEntity(opFieldNumber);
		String fieldType = (String)this.getModel().getValue("fieldtype");
		// 关联基础资料字段的显示属性，取自该字段配置的引用属性
		if ("H".equals(fieldType) && "displayprop".equalsIgnoreCase(opFieldNumber)) {
			String refBaseDataProp = (String)this.getModel().getValue("refbasedataprop");
			if (StringUtils.isEmpty(refBaseDataProp))
				return list;
			String refProps = getBaseDataFieldRefProp(refBaseDataProp);
			if (null == refProps || "".equals(refProps))
				return list;
			// Empty pieces, such as the middle one in "a,,b", are skipped by the check inside the
			// loop.
			String[] keys = refProps.split(",");
			DynamicObject entityObject = getBaseDataObject();
			if (entityObject == null) {
				getView().showTipNotification(
						ResManager.loadKDString("基础资料为空，请检查配置。",
								"ReportExtSetFieldFormPlugin_18",
								APPNUMBER));
				return list;
			}
			MainEntityType mainType = EntityMetadataCache.getDataEntityType((String)entityObject.getPkValue());
			for(String refField: keys) {
				if (StringUtils.isEmpty(refField))
					continue;
				Map<String, Object> map = new HashMap<String, Object>(16);
				map.put("fieldnumber", refField);
				map.put("fieldname", refField); // 默认, 怕找不到
				DynamicProperty findProperty = (DynamicProperty) mainType.findProperty(refField);
				if (findProperty != null) {
					map.put("fieldname", findProperty.getDisplayName() == null ? refField
							: findProperty.getDisplayName().getLocaleValue());
					map.put("fieldtype", BillFieldEntityHelper.getMetaDataFieldType(findProperty));
				}
				list.add(map);
			}
			return list;
		}
		
		// Metadata rows come only from the entity chosen by getBaseDataEntity; each property is
		// added when its class matches the picker key.
		if (null != reportEntity && !"".equals(reportEntity)) {
			
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(reportEntity);			
			Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
			for (Map.Entry<String, IDataEntityProperty> fieldentrys : allFields.entrySet()) {
				String fieldNumber = fieldentrys.getKey();
				IDataEntityProperty prop = fieldentrys.getValue();
				if ("displayprop".equalsIgnoreCase(opFieldNumber)) {
					if (prop instanceof TextProp) {
						addToList(list, fieldNumber, prop);
					}
					continue;
				}
				if ("refbasedataprop".equalsIgnoreCase(opFieldNumber)) {
					if (prop instanceof BasedataProp) {
						addToList(list, fieldNumber, prop);
					}
					continue;
				}
				if ("measureunitfield".equalsIgnoreCase(opFieldNumber)) {
					if (prop instanceof UnitProp) {
						addToList(list, fieldNumber, prop);
					}
					continue;
				}
			}
		}
		
		// Rows from saved dynamic field configs are appended after any metadata rows, with
		// ds_dynamicfields first. loadBaseDataToList adds nothing for displayprop.
		JSONArray dataJs = getDynamicFieldJSONArrayFromCache("ds_dynamicfields");
		loadBaseDataToList(dataJs, list, opFieldNumber);
		
		dataJs = getDynamicFieldJSONArrayFromCache("dynamicfields");
		loadBaseDataToList(dataJs,list, opFieldNumber);

		
		return list;
	}

	/** 加载基础字段
	 * @param list 加载地方
	 * @param opFieldNumber 字段
	 */
	private void loadBaseDataToList(JSONArray dataJs, List<Map<String, Object>> list, String opFieldNumber) {
		// Entries without saved params are skipped. For refbasedataprop, every type "G" config
		// qualifies. For measureunitfield, only type "G" configs whose entityobject is
		// bd_measureunits qualify.
		int size = dataJs.size();
		for (int i=0; i<size; i++) {
			JSONObject data = dataJs.getJSONObject(i);
			String fieldParam = data.getString("fieldparam_tag");
			if (fieldParam == null || "".equals(fieldParam) || "{}".equals(fieldParam)) {
				continue;
			}
			JSONObject fieldParamJs = JSON.parseObject(fieldParam);

			// 关联基础资料
			if ("refbasedataprop".equalsIgnoreCase(opFieldNumber)) {
				if ("G".equals(fieldParamJs.getString("fieldtype"))) {
					addToList(list, data);
				}
				continue;
			}
			// 关联计量单位
			if ("measureunitfield".equalsIgnoreCase(opFieldNumber)) {
				String baseDataId = fieldParamJs.getString("entityobject");
				if ("G".equals(fieldParamJs.getString("fieldtype")) && "bd_measureunits".equals(baseDataId)) {
					addToList(list, data);
				}
				continue;
			}
		}
	}

	/**
	 * fastjson parses the fieldparam_tag string again here to read its entityobject. fieldtype is
	 * a fixed localized label rather than a type taken from metadata.
	 */
	private void addToList(List<Map<String, Object>> list, JSONObject data) {
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put("fieldnumber", data.getString("fieldnumer"));
		map.put("fieldname", data.getString("fieldname"));
		map.put("fieldbasedata", data.getJSONObject("fieldparam_tag").getString("entityobject"));
		map.put("fieldtype", ResManager.loadKDString("基础资料",
				"ReportExtSetFieldFormPlugin_01",
				APPNUMBER));
		
		list.add(map);
	}
	
	/**
	 * Routes each dialog result by action id. A null return data, as when a picker closes without
	 * a choice, leaves the model unchanged.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		if ("displayprop".equals(actionId) || "refbasedataprop".equals(actionId) || "measureunitfield".equals(actionId)) {
			Object returnData = event.getReturnData();
			if (returnData != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map<String, Object>)returnData;
				String fieldNumber = (String)result.get("fieldnumber");
				this.getModel().setValue(actionId, fieldNumber);
				// refbasedataprop is written before entityobject because its change handler clears
				// entityobject, so writing entityobject afterwards keeps the picked entity.
				// Writing entityobject in turn clears displayprop and refprop through
				// propertyChanged.
				if ("refbasedataprop".equals(actionId) || "measureunitfield".equals(actionId)) {
					String fieldbasedata = (String)result.get("fieldbasedata");
					this.getModel().setValue("entityobject", fieldbasedata);
				}
			}
		}
		else if ("openBaseDataRefCol".equals(actionId)) {
			// The return data is a JSON map whose "refProps" value is itself a JSON list string.
			// It is stored comma-joined, so ["name","number"] becomes "name,number" and an empty
			// list becomes "".
			Object returnData = event.getReturnData();
			if (returnData != null) {
				@SuppressWarnings("unchecked")
				Map<String,String> params=(Map<String, String>) SerializationUtils.fromJsonString((String) returnData, Map.class);
                String colStr=params.get("refProps");
                List<String> refProps=(List<String>) SerializationUtils.fromJsonString(colStr,List.class);
                this.getModel().setValue("refprop",String.join(",", refProps));
			}
		}
		else if ("flextype".equals(actionId)) {
			Object returnData = event.getReturnData();
			// Only the first selected row's alias is used; an empty list or a return value that is
			// not a list changes nothing.
			if (returnData instanceof List) {
				@SuppressWarnings("unchecked")
				List<HashMap> list = (List<HashMap>)returnData;
				if(list.isEmpty())
					return;
				Map params = (HashMap) list.get(0);
				this.getModel().setValue("flextype", params.get("alias"));
			}
		}
	}
	
	private String getStringValue(Object data){
		// Non-null values must be Strings, or the cast throws.
		return data == null?"":(String)data;
	}
	
	/**
	 * 功能描述：将字段参数打包生成字符串
	 * @return JSON字符串
	 */
	private String buildFieldParams() {
		// Only the keys relevant to the current type are written; afterCreateNewData reads the
		// same keys back. The number is lowercased with Locale.ENGLISH, so "Qty" is saved as
		// "qty".
		IDataModel model = this.getModel();
		JSONObject dataJsonObject = new JSONObject(16);
		
		String fieldtype = getStringValue(model.getValue("fieldtype"));
		dataJsonObject.put("fieldnumer", getStringValue(model.getValue("fieldnumer")).toLowerCase(Locale.ENGLISH));
		dataJsonObject.put("fieldname", getStringValue(model.getValue("fieldname")));
		dataJsonObject.put("fieldtype", fieldtype);
		if("E".equals(fieldtype)) {
			dataJsonObject.put("dateformatmask", getStringValue(model.getValue("dateformatmask")));
		}
		if("B".equals(fieldtype)) {
			dataJsonObject.put("dateformatmask", getStringValue(model.getValue("dateformatmask")));
			dataJsonObject.put("fieldtype", "B");
			dataJsonObject.put("zeroshow", model.getValue("zeroshow"));
			// bigdecimalscale must be non-null here; its text form is parsed as an int.
			dataJsonObject.put("bigdecimalscale", Integer.parseInt(model.getValue("bigdecimalscale").toString()));
			dataJsonObject.put("measureunitfield", getStringValue(model.getValue("measureunitfield")));
		}
		if("F".equals(fieldtype)) {
			JSONArray itemJs = new JSONArray(16);
			DynamicObjectCollection coll = model.getDataEntity(true).getDynamicObjectCollection("statusentryentity");
			for(int i=0;i<coll.size();i++) {
				DynamicObject entry = coll.get(i);
				String combValue = entry.getString("combstatusvalue");
				String combName = entry.getString("combstatusname");
				JSONObject itemObject = new JSONObject();
				itemObject.put("combstatusvalue", combValue);
				itemObject.put("combstatusname", combName);
				itemJs.add(itemObject);
			}
			dataJsonObject.put("statusentryentity",itemJs);
		}
		// Type "G" needs a non-null entityobject at this point, because its pk value is read
		// directly.
		if("G".equals(fieldtype)) {
			DynamicObject baseData = getBaseDataObject();
			dataJsonObject.put("entityobject", baseData.getPkValue());
			dataJsonObject.put("displayprop", getStringValue(model.getValue("displayprop")));
			dataJsonObject.put("refprop", getStringValue(model.getValue("refprop")));
		}
		if("H".equals(fieldtype)) {
			dataJsonObject.put("refbasedataprop", getRefBaseDataObject());
			dataJsonObject.put("displayprop", getStringValue(model.getValue("displayprop")));
		}
		if("D".equals(fieldtype) || "I".equals(fieldtype)) {
			dataJsonObject.put("zeroshow", model.getValue("zeroshow"));
		}
		if("J".equals(fieldtype)) {
			dataJsonObject.put("refbasedataprop", getRefBaseDataObject());
			// Stores the flex type as a code through getFlexValue, which reverses
			// getFlexDisplayName.
			dataJsonObject.put("flextype", getFlexValue(getStringValue(model.getValue("flextype"))));
		}
		return dataJsonObject.toJSONString();
	}
	
	/**
	 * 功能描述：检查录入数据的有效性
	 * @return true-通过检查/false-未通过检查
	 */
	private boolean checkData(){
		// Checks run in order and stop at the first failure, which shows one tip notification and
		// returns false.
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String fieldtype = (String)model.getValue("fieldtype");
		String fieldnumer = (String)model.getValue("fieldnumer");
		String fieldname = (String)model.getValue("fieldname");

		if(StringUtils.isEmpty(fieldtype)) {
			view.showTipNotification(
					ResManager.loadKDString("未录入字段类型。",
							"ReportExtSetFieldFormPlugin_02",
							APPNUMBER));
			return false;
		}
		if(StringUtils.isEmpty(fieldnumer)	|| StringUtils.isEmpty(fieldname)) {
			view.showTipNotification(
					ResManager.loadKDString("字段编码与字段名称不允许为空。",
							"ReportExtSetFieldFormPlugin_03",
							APPNUMBER));
			return false;
		}
		fieldnumer = fieldnumer.toLowerCase(Locale.ENGLISH);
		// The value is unboxed, so isdynamicfield must hold a Boolean; afterCreateNewData sets it
		// from the custom params.
		boolean isDynamicField = (Boolean)model.getValue("isdynamicfield");
		if (!isDynamicField && "G".equals(fieldtype) && getBaseDataObject() == null) {
			view.showTipNotification(
					ResManager.loadKDString("未录入基础资料对象。",
							"ReportExtSetFieldFormPlugin_09",
							APPNUMBER));
			return false;
		}
		// Apart from the type "G" base data object check above, the detailed checks run only for
		// dynamic fields, and uniqueness is checked only when the form was opened with "addnew".
		if (isDynamicField == true) {
			FormShowParameter showParam = this.getView().getFormShowParameter();
			@SuppressWarnings("unchecked")
			Map<String,Object> param  = showParam.getCustomParams();
			// Uniqueness is checked only for "addnew", so an edited field is not reported against
			// its own stored number. The comparison ignores case.
			if(("addnew".equals(param.get("opentype").toString())) && (!checkNumberUnquie(fieldnumer))) {
				return false;
			}
			// Opentypes other than "addnew" and "edit" skip the per-type checks below.
			if("addnew".equals(param.get("opentype").toString()) || ("edit".equals(param.get("opentype").toString()))) {
				if("E".equals(fieldtype)) {
					String formatMask = (String)model.getValue("dateformatmask");
					if(formatMask==null || "".equals(formatMask)) {
						view.showTipNotification(
								ResManager.loadKDString("请录入日期格式。",
										"ReportExtSetFieldFormPlugin_05",
										APPNUMBER));
						return false;
					}
				}
				if("F".equals(fieldtype)) {
					DynamicObjectCollection coll = model.getDataEntity(true).getDynamicObjectCollection("statusentryentity");
					if(coll==null || coll.isEmpty()) {
						view.showTipNotification(
								ResManager.loadKDString("未录入状态列表数据。",
										"ReportExtSetFieldFormPlugin_06",
										APPNUMBER));
						return false;
					}
					
					// Duplicate status values are detected by exact string match, while names may
					// repeat. For example, values "1", "2", "1" fail on the third row, reported as
					// row i+1 = 3.
					Set<String> valueSet = new HashSet<String>(16);
					for(int i=0;i<coll.size();i++) {
						DynamicObject entry = coll.get(i);
						String combValue = entry.getString("combstatusvalue");
						String combName = entry.getString("combstatusname");						
						if(StringUtils.isEmpty(combValue) || StringUtils.isEmpty(combName)) {
							view.showTipNotification(
									String.format(
											ResManager.loadKDString("状态列表数据分录第%1$s行：状态名称与状态值不允许为空。",
													"ReportExtSetFieldFormPlugin_07",
													APPNUMBER),
											i+1));
							return false;
						}						
						if(!valueSet.add(combValue)) {
							view.showTipNotification(
									String.format(
											ResManager.loadKDString("状态列表数据分录第%1$s行：状态值存在重复数据。",
													"ReportExtSetFieldFormPlugin_08",
													APPNUMBER),
											i+1));
							return false;
						}
					}
					
				}
				if("G".equals(fieldtype)) {
					DynamicObject baseData = getBaseDataObject();
					if (baseData == null) {
						view.showTipNotification(
								ResManager.loadKDString("未录入基础资料对象。",
										"ReportExtSetFieldFormPlugin_09",
										APPNUMBER));
						return false;
					}
				}
				// Type "H" needs both the referenced base data field and a display property.
				if("H".equals(fieldtype)) {
					String refBaseData = getRefBaseDataObject();
					if (StringUtils.isEmpty(refBaseData)) {
						view.showTipNotification(
								ResManager.loadKDString("未录入“关联基础资料”字段。",
										"ReportExtSetFieldFormPlugin_10",
										APPNUMBER));
						return false;
					}
					String displayProp = (String)model.getValue("displayprop");
					if (StringUtils.isEmpty(displayProp)) {
						view.showTipNotification(
								ResManager.loadKDString("未录入“显示属性”字段。",
										"ReportExtSetFieldFormPlugin_11",
										APPNUMBER));
						return false;
					}
				}
				// Type "J" needs a flex type and a referenced base data field.
				if("J".equals(fieldtype)) {
					String flexType = (String)model.getValue("flextype");
					if (StringUtils.isEmpty(flexType)) {
						view.showTipNotification(
								ResManager.loadKDString("未录入“弹性域”类型。",
										"ReportExtSetFieldFormPlugin_15",
										APPNUMBER));
						return false;
					}
					String refBaseData = getRefBaseDataObject();
					if (StringUtils.isEmpty(refBaseData)) {
						view.showTipNotification(
								ResManager.loadKDString("未录入“关联基础资料”字段。",
										"ReportExtSetFieldFormPlugin_10",
										APPNUMBER));						
						return false;
					}
				}
			}
			
		}
		return true;
	}
	
	/**
	 * Finds the localized name of the combo item on msplan_fieldparamset's fieldtype that matches
	 * the model value, or returns "". It is called only after checkData has rejected an empty
	 * fieldtype.
	 */
	private String getFieldTypeDesc() {
		String fieldtype = (String)this.getModel().getValue("fieldtype");
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("msplan_fieldparamset");
		Map<String,IDataEntityProperty> allFields = mainType.getAllFields();
		ComboProp prop = (ComboProp)allFields.get("fieldtype");
		List<ValueMapItem> itemList = prop.getComboItems();
		for (final ValueMapItem vi : itemList) {
			if (vi == null) {
				continue;
			}
			if (fieldtype.equals(vi.getValue())) {
				return vi.getName().getLocaleValue();
			}
		}
		return "";
	}
	
	/**
	 * 功能描述：判断数据字段编号是否唯一（存在不同不允许新建）
	 * @param fieldNumber 数据字段编号(临时表字段编码)
	 * @return true-字段编码唯一/false-字段编码非唯一
	 */
	private boolean checkNumberUnquie(String fieldNumber) {
		// Returns true only when the number appears in neither list. A hit in ds_dynamicfields
		// skips the second list, so at most one notification is shown.
		JSONArray dataJs = getDynamicFieldJSONArrayFromCache("ds_dynamicfields");
		boolean isExists = checkIsExistsField(dataJs, fieldNumber);
		if (isExists) {
			return Boolean.FALSE;
		}
		dataJs = getDynamicFieldJSONArrayFromCache("dynamicfields");
		isExists = checkIsExistsField(dataJs, fieldNumber);
		return !isExists;
	}

	private JSONArray getDynamicFieldJSONArrayFromCache(String type) {
		// A missing or empty cache entry gives an empty array, so the callers' loops run zero
		// times.
		String dynamicObjectFields = this.getPageCache().get(type);
		JSONArray dataJs = new JSONArray(16);
		if(dynamicObjectFields!=null && !"".equals(dynamicObjectFields)) {
			dataJs = JSON.parseArray(dynamicObjectFields);
		}
		return dataJs;
	}

	private boolean checkIsExistsField(JSONArray dataJs, String fieldNumber) {
		// Entries with a null fieldnumer never match.
		int size = dataJs.size();
		for (int i=0; i<size; i++) {
			JSONObject data = dataJs.getJSONObject(i);
			// The first match shows a notification and returns true.
			String storedFieldNumber = data.getString("fieldnumer");
			if (storedFieldNumber != null && fieldNumber != null 
					&& storedFieldNumber.equalsIgnoreCase(fieldNumber)) {
				getView().showTipNotification(
						String.format(
								ResManager.loadKDString("字段编码“%1$s”已经存在，不允许重复创建。",
										"ReportExtSetFieldFormPlugin_04",
										APPNUMBER),
								fieldNumber));
				return true;
			}
		}
		return false;
	}
	//辅助属性
	private String getFZSX() {
		// The localized label is used both for display and as the key getFlexValue matches
		// against.
		return ResManager.loadKDString("辅助属性",
				"ReportExtSetFieldFormPlugin_16",
				APPNUMBER);
	}
	//核算维度
	private String getHSWD() {
		return ResManager.loadKDString("核算维度",
				"ReportExtSetFieldFormPlugin_17",
				APPNUMBER);
	}
	//辅助属性，核算维度弹性域数据可用中文显示
	private String getFlexValue(String valueName) {
		// Maps the getFZSX label to "1" and the getHSWD label to "2", comparing with labels in the
		// current locale; any other text is returned unchanged.
		return valueName.equals(getFZSX())?"1":valueName.equals(getHSWD())?"2":valueName;
	}
	private String getFlexDisplayName(String valueName) {
		// Inverse of getFlexValue: "1" and "2" become labels, and anything else, including null,
		// is returned as is.
		return "1".equals(valueName)?getFZSX():"2".equals(valueName)?getHSWD():valueName;
	}
}
