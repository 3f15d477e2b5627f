/*
 * Runs a dialog in which one run parameter of a schedule plan is entered. afterCreateNewData reads
 * the custom params "visible", "value" and "basedatainfo". It shows and prefills the needed
 * controls and caches under param_tag the key of the control whose value confirm returns. For
 * basedata parameters, the entity number chosen through basedatatype is cached under
 * baseentitynumber. getEntityType then rebuilds the form's entity type so basedatavalue references
 * that entity, and propertyChanged retargets the control when the type changes. Confirm turns the
 * entry into a map returned to the parent; cancel only closes.
 */
package kd.mpscmm.msplan.formplugin.schedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 排程方案（子单据体）-运行参数-对话框
 **/
public class ScheduleParamFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener  {

	private static Log log = LogFactory.getLog(ScheduleParamFormPlugin.class);
	private static final String CONFIRM = "confirm";
	private static final String CANCEL = "cancel";
	/**
	 * Page-cache key holding the key of the control whose value confirm sends back. It is set in
	 * afterCreateNewData.
	 */
	private static final String PARAM_TAG = "param_tag";
	private static final String BASEDATAVALUE = "basedatavalue";
	private static final String BASEDATATYPE = "basedatatype";
	private static final String BASEDATAINFO = "basedatainfo";
	private static final String RETURNDATA = "returnData";
	private static final String PARAMVALUE = "paramvalue";
	private static final String PARAMTYPE = "paramtype";
	private static final String PARAMCALLBACK = "paramCallBack";
	private static final String NUMBER = "number";
	/**
	 * Page-cache key for the entity number that basedatavalue should reference. It is read by
	 * getEntityType and cleared on a basedata confirm.
	 */
	private static final String CACHE_KEY_BASE_ENTITY = "baseentitynumber";
	//多语言资源所属项目
	private static final String BOS_SCHEDULE_FORMPLUGIN = "mpscmm-msplan-formplugin";




	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{CONFIRM,CANCEL,PARAMVALUE});
		BasedataEdit control = (BasedataEdit) this.getView().getControl(BASEDATAVALUE);
		// The F7 guard is attached only when the view has a basedatavalue control.
		if (control != null) {

			control.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * 点击事件监听
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		// Keys are lower-cased before comparing, so button keys match the lower-case constants
		// whatever their case.
		String key = ((Control)evt.getSource()).getKey().toLowerCase();
		if (CONFIRM.equals(key)) {
			String paramTag = getPageCache().get(PARAM_TAG);
			Map<String, Object> returnData =  new HashMap<String, Object>(4);
			// The basedata branch returns a nested map. It holds basedatatype (number
			// "bos_formmeta" plus id), optionally basedatavalue (entity number plus id),
			// paramvalue as the display name, and type "basedata".
			if(BASEDATAVALUE.equals(paramTag)) {
				Map<String, Object> basedataInfoMap =  new HashMap<String, Object>(16);
				BasedataProp basedataProp = (BasedataProp)this.getModel().getProperty(paramTag);
				DynamicObject basedatatype =  (DynamicObject)this.getModel().getValue(BASEDATATYPE);
				// Confirm is refused with an error until a basedata type is chosen.
				if(basedatatype == null ) {
					getView().showErrorNotification(ResManager.loadKDString("请选择基础资料类型","ScheduleParamFormPlugin_2",BOS_SCHEDULE_FORMPLUGIN));
					return;
				}

				HashMap<String, Object> basedataTypeMap = new HashMap<String, Object>();
				basedataTypeMap.put(NUMBER, "bos_formmeta");
				basedataTypeMap.put("id", basedatatype.getPkValue());
				//基础资料值
				Object pkId = this.getModel().getValue("basedatavalue_id");
				// The base entity id is whatever getEntityType or propertyChanged last installed
				// on basedatavalue.
				String entityId = basedataProp.getBaseEntityId();
				HashMap<String, Object> basedataValueMap = new HashMap<String, Object>();
				basedataValueMap.put(NUMBER, entityId);
				//判断是否有pkId，或者是0
				if (StringUtils.isNotBlank(pkId) && !StringUtils.equals("0", pkId.toString())) {
					basedataValueMap.put("id", pkId);
					//加载页面基础资料
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, entityId);
					//取出名称字段
					String nameProp = ((BasedataEntityType)dynamicObject.getDataEntityType()).getNameProperty();
					Object nameValue = dynamicObject.get(nameProp);
					String nameStr = "";
					if(nameValue != null) {
						nameStr = nameValue.toString();
					}
					//paramvalue
					basedataInfoMap.put(PARAMVALUE, nameStr);
				}

				String type =  (String)this.getView().getFormShowParameter().getCustomParam(PARAMTYPE);
				// The value sub-map is added only when the dialog was opened with paramtype
				// "paramvalue", the same case in which afterCreateNewData restores a value.
				if(StringUtils.equals(PARAMVALUE, type)) {
					basedataInfoMap.put(BASEDATAVALUE, basedataValueMap);
				}
				//返回为复杂类型
				basedataInfoMap.put(BASEDATATYPE,basedataTypeMap);
				basedataInfoMap.put("type", "basedata");
				returnData.put(RETURNDATA,basedataInfoMap);
				getPageCache().remove(CACHE_KEY_BASE_ENTITY);
				getView().returnDataToParent(returnData);
				getView().close();
				return;
			}
			// A blank value returns only a top-level paramvalue of "", with no returnData entry.
			if(StringUtils.isBlank(this.getModel().getValue(paramTag))){
				returnData.put(PARAMVALUE, "");
			} else {
				Map<String, Object> dataMap = new HashMap<String, Object>(4);
				String paramDefValue = "";
				// Other values are returned as text. Dates use "yyyy-MM-dd" and datetimes
				// "yyyy-MM-dd HH:mm:ss". Times are seconds shown as hh:mm:ss. Booleans become
				// "true" for "1" and "false" otherwise, and anything else goes through
				// String.valueOf.
				switch (paramTag) {
					case "datetype":
						Date date = (Date) getModel().getValue("datetype");
						String pattern = "yyyy-MM-dd";
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
						paramDefValue = simpleDateFormat.format(date);
						break;
					case "datetimetype":
						Date datetimetype = (Date) getModel().getValue("datetimetype");
						String patternTime = "yyyy-MM-dd HH:mm:ss";
						SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat(patternTime);
						paramDefValue = simpleDateFormatTime.format(datetimetype);
						break;
					case "timetype":
						// Example: 3725 seconds becomes "01:02:05".
						Integer timetype = (Integer) getModel().getValue("timetype");// 秒数
						paramDefValue = formatDuration(timetype);
						break;
					case "booleantype":
						paramDefValue = StringUtils.equals("1", ((String) getModel().getValue("booleantype"))) ? "true" : "false";
						break;
					default://text
						paramDefValue = String.valueOf(getModel().getValue(paramTag));
						break;
				}
				dataMap.put("type", "text");
				dataMap.put(PARAMVALUE, paramDefValue);
				returnData.put(RETURNDATA, dataMap);
			}
			getView().returnDataToParent(returnData);
			getView().close();
		} else if (CANCEL.equals(key)) {
			this.getView().close();
		}
	}

	/**
	 * 动态设置实体
	 * @param e
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		// Two sources can retarget basedatavalue. The first is the basedatavalue number inside the
		// opener's basedatainfo. The second, applied afterwards, is the number cached under
		// baseentitynumber.
		super.getEntityType(e);

		//基础资料参数
		String basedataInfo = (String)this.getView().getFormShowParameter().getCustomParam(BASEDATAINFO);
		//判断页面是否有自定义参数，有的话就获取自定义的基础资料参数
		if (StringUtils.isNotBlank(basedataInfo)) {
			//转化为Map
			Map basedataInfoMap = SerializationUtils.fromJsonString(basedataInfo, Map.class);
			//获取自定义参数为basedatavalue的基础资料，转化为Map
			Object basedataDef = basedataInfoMap.get(BASEDATAVALUE);
			if (basedataDef != null) {
				Map basedataDefMap = (Map) basedataDef;
				String str = (String) basedataDefMap.get(NUMBER);
				//查询基础资料实体，给赋值
				setEntityType(e, str);
			}
		}
		//获取页面缓存baseentitynumber为basedatavalue的基础资料
		String baseentity = getPageCache().get(CACHE_KEY_BASE_ENTITY);
		// A blank cached value is ignored by setEntityType, so with nothing cached only the
		// opener's number is applied.
		setEntityType(e, baseentity);
	}

	/**
	 * 给basedatavalue赋值
	 * @param e
	 * @param baseentity
	 */
	private void setEntityType(GetEntityTypeEventArgs e, String baseentity) {
		// Retargeting works on a clone of the original entity type rather than on that type
		// itself.
		if (StringUtils.isNotBlank(baseentity)) {
			//查询基础资料实体
			MainEntityType baseType = EntityMetadataCache.getDataEntityType(baseentity);
			MainEntityType mainType = null;
			try {
				mainType = ((MainEntityType) e.getOriginalEntityType().clone());
			} catch (CloneNotSupportedException ex) {
				log.error(ex.getMessage());
			}

			// Points basedatavalue at the given entity by setting both its complex type and its
			// base entity id.
			BasedataProp baseProp = (BasedataProp) mainType.findProperty(BASEDATAVALUE);
			baseProp.setComplexType(baseType);
			baseProp.setBaseEntityId(baseType.getName());

			DynamicSimpleProperty refIdProp = (DynamicSimpleProperty) mainType
					.findProperty(baseProp.getRefIdProp().getName());

			// The reference-id property of the old target is removed and replaced by one created
			// from the retargeted property. It is renamed basedatavalue_id, which click reads as
			// the selected primary key.
			mainType.getProperties().remove(refIdProp);
			refIdProp = baseProp.createRefIDProp();
			refIdProp.setPrimaryKey(false);
			// Without an alias the id field is excluded from the database. With an alias it takes
			// the alias and table group of the basedata property.
			if (StringUtils.isBlank(baseProp.getAlias())) {
				refIdProp.setDbIgnore(true);
			} else {
				refIdProp.setAlias(baseProp.getAlias());
				refIdProp.setTableGroup(baseProp.getTableGroup());
			}
			refIdProp.setName(baseProp.getName() + "_id");
			mainType.addProperty(refIdProp);

			// The basedata property is linked to the new id property both by name and by instance.
			baseProp.setRefIdPropName(baseProp.getName() + "_id");
			baseProp.setRefIdProp(refIdProp);
			e.setNewEntityType(mainType);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// "visible" is a JSON list of control keys to show. "value" is the initial text given to
		// each non-basedata control in it.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String visibles = (String)parameter.getCustomParam("visible");
		String value = (String)parameter.getCustomParam("value");
		List<String> visibleList = new ArrayList<String>();

		if(StringUtils.isNotBlank(visibles)) {
			visibleList = SerializationUtils.fromJsonString(visibles, List.class);
		}
		//记录当前参数控件标识
		if(visibleList.size() == 1) {
			getPageCache().put(PARAM_TAG,visibleList.get(0));
		} else if(visibleList.size() == 2 && visibleList.contains(BASEDATAVALUE)) {
			getPageCache().put(PARAM_TAG,BASEDATAVALUE);
		}
		// When isSetRunParam is "true", each shown value control's caption is replaced by the
		// localized "parameter value" text.
		Boolean isSetRunParam = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isSetRunParam"));
		for(String visible : visibleList) {
			if(!StringUtils.equals(BASEDATATYPE, visible) && !StringUtils.equals(BASEDATAVALUE, visible) ) {
				this.getModel().setValue(visible, value);
				if (isSetRunParam) {//如果设置了标识，就修改名称
					Map<String, Object> updateDisplayName = new HashMap<>(1);
					updateDisplayName.put("caption",new LocaleString(ResManager.loadKDString("参数值","ScheduleParamFormPlugin_3",BOS_SCHEDULE_FORMPLUGIN)));
					this.getView().updateControlMetadata(visible, updateDisplayName);
				}
			}
			this.getView().setVisible(Boolean.TRUE, new String[]{visible});
		}

		//基础资料参数
		String basedataInfo = (String)parameter.getCustomParam(BASEDATAINFO);
		//如果是basedata还要做下处理
		if(StringUtils.isNotBlank(basedataInfo)) {
			//获取自定义参数basedatatypeEnable，为true时锁定基础资料类型
			boolean basedatatypeEnable =  (Boolean) parameter.getCustomParam("basedatatypeEnable");
			// basedatatypeEnable is unboxed directly, so it must be passed whenever basedatainfo
			// is present. True locks the type field.
			if(basedatatypeEnable) {
				this.getView().setEnable(false, new String[]{BASEDATATYPE});
			}
			String type =  (String)parameter.getCustomParam(PARAMTYPE);
			Map<String, Object> basedataMap = SerializationUtils.fromJsonString(basedataInfo, Map.class);
			//获取自定义参数为basedatatype的基础资料值
			Map<String, Object> basedataTypeMap = (Map<String, Object>)basedataMap.get(BASEDATATYPE);
			Map<String, Object> basedataValueMap = null;
			//值为paramvalue
			if(StringUtils.equals(PARAMVALUE, type)) {
				//获取自定义参数为basedatavalue的基础资料值
				basedataValueMap = (Map<String, Object>)basedataMap.get(BASEDATAVALUE);
				if (basedataValueMap == null){
					basedataValueMap = (Map<String, Object>)basedataMap.get(BASEDATAVALUE);
				}
			}
			// A basedata value is restored only when both sub-maps exist, which requires paramtype
			// "paramvalue".
			if(basedataTypeMap != null && basedataValueMap != null) {
				Object pkId = basedataTypeMap.get("id");
				//加载保存的数据
				DynamicObject basedataTypeDy = BusinessDataServiceHelper.loadSingle(pkId, "bos_formmeta");
				// Set before the value: its propertyChanged clears basedatavalue and caches the type's number.
				this.getModel().setValue(BASEDATATYPE, basedataTypeDy);
				String basedataValueNumber = (String)basedataValueMap.get(NUMBER);
				//存储到页面缓存，给basedatavalue赋值
				getPageCache().put(CACHE_KEY_BASE_ENTITY, basedataValueNumber);
				if (basedataValueMap.get("id") != null){//判断该值是否存在
					// The saved record is loaded only if it still exists; otherwise basedatavalue
					// stays empty after the type change cleared it.
					boolean bool = QueryServiceHelper.exists(basedataValueNumber, basedataValueMap.get("id"));
					if (bool){
						DynamicObject basedataValueDy = BusinessDataServiceHelper.loadSingle(basedataValueMap.get("id"), basedataValueNumber);
						this.getModel().setValue(BASEDATAVALUE, basedataValueDy);
					}
				}

				if(basedataTypeMap != null && basedataValueMap != null) {
					//存储处理
					BasedataEdit basedatavalue = (BasedataEdit)this.getView().getControl(BASEDATAVALUE);
					// The live control's property is retargeted too, not only the rebuilt entity
					// type.
					BasedataProp basedataProp = (BasedataProp)basedatavalue.getProperty();
					if (StringUtils.isNotBlank(basedataValueNumber)) {
						//设置为自定义的值
						basedataProp.setBaseEntityId(basedataValueNumber);
						//查询基础资料元数据
						MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(basedataValueNumber);
						basedataProp.setComplexType(dataEntityType);
					}
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		// Only changes of basedatatype are handled here.
		if (BASEDATATYPE.equals(name)) {
			//基础资料类型变化时清空基础资料值
			this.getModel().setValue(BASEDATAVALUE, null);
			BasedataEdit basedatavalue = (BasedataEdit) this.getView().getControl(BASEDATAVALUE);
			BasedataProp basedataProp = (BasedataProp) basedatavalue.getProperty();
			// 基础资料类型选中的值
			DynamicObject basedatatype = (DynamicObject) getModel().getValue(BASEDATATYPE);
			// When the type is cleared, the value stays empty and the cached entity number is left
			// as it was.
			if(basedatatype == null) return;
			//获取标准基础资料元数据的number
			String fnumber = (String) basedatatype.get(NUMBER);
			getPageCache().put(CACHE_KEY_BASE_ENTITY, fnumber);
			if (StringUtils.isNotBlank(fnumber)) {
				//设置为自定义的值
				basedataProp.setBaseEntityId(fnumber);
				//查询基础资料元数据
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(fnumber);
				basedataProp.setComplexType(dataEntityType);
			}
			//更新所有控件
			this.getView().updateView();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Only a child closed with action id paramCallBack and non-null data is handled. A missing
		// paramvalue sets it to "".
		if(PARAMCALLBACK.equals(actionId) && returnData != null) {
			Map<String, Object> dataMap = (Map<String, Object>)returnData;
			if(dataMap.get(PARAMVALUE) != null) {
				this.getModel().setValue(PARAMVALUE,dataMap.get(PARAMVALUE));
			} else {
				this.getModel().setValue(PARAMVALUE,"");
			}
		}
	}

	/**
	 * Hours are not wrapped at 24; for example, 90000 seconds gives "25:00:00".
	 */
	private String formatDuration(int duration) {
		if(duration == 0) {
			return "00:00:00";
		}
		String time = String.format("%02d:%2$02d:%3$02d", duration / 3600, (duration % 3600) / 60, duration % 60);
		return time;
	}

	/**
	 * 重写处理方法，判断基础资料类型是否已经选了
	 * @param beforeF7SelectEvent
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Cancels the basedatavalue lookup while no type is chosen, since the entity to pick from
		// is not yet known.
		Object basedataType = getModel().getValue(BASEDATATYPE);
		if (basedataType == null){
			beforeF7SelectEvent.setCancel(true);
			getView().showErrorNotification(ResManager.loadKDString("请先选择基础资料类型。",
					"ScheduleParamFormPlugin_0",
					BOS_SCHEDULE_FORMPLUGIN));
		}
	}
}
