/*
 * Drives the edit form of a report extension model. Choosing a report entity fills the data-set
 * column entry (entryentitydscolumn) from the report's list-entry fields, and initColumnEntry then
 * brings the display column entry (columnentryentity) in line with it. Each row of the data-source
 * entry (entryentity) gets a generated DS_nnn number; the display rows and match rows
 * (fieldmatchentry) refer to that number, and a row cannot be deleted while it is referenced.
 * Clicks and F7 lookups open modal child forms (field picker, formula editor, condition editor,
 * field parameter editor), each tagged with an action id, and closedCallBack uses that id to write
 * the returned data into the right row. propertyChanged clears fields that depend on the changed
 * one, unless the page cache holds "true" under isIgnoreChangeListener.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.common.util.ReportExtUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mrp.business.helper.ResourceFieldHelper;
import kd.mpscmm.msplan.mservice.service.reportext.ReportUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * registerListener adds this one instance as the F7, click, cell-click and hyperlink listener, so
 * every handler below runs on the same plugin. Apart from the function list, nothing is kept in
 * Java fields: all working state lives in the form model and the page cache.
 */
public class ReportExtModelFormPlugin extends AbstractBillPlugIn
		implements BeforeF7SelectListener, ItemClickListener, CellClickListener, HyperLinkClickListener {

	public static final String APPNUMBER = "mpscmm-msplan-formplugin";
	/**
	 * The click handlers and closedCallBack compare converttype and matchconverttype against the
	 * literals "1", "4", "5" and "6". These equal BY_CAL, BY_OTHER, BY_FLEXMETRIC and
	 * BY_COLUMNCOMPUTE by value. A change here does not change those comparisons.
	 */
	public static final String BY_CAL = "1";
	public static final String BY_CONDITION = "2";
	public static final String BY_NUMBER = "3";
	public static final String BY_OTHER = "4";
	public static final String BY_FLEXMETRIC = "5";
	public static final String BY_COLUMNCOMPUTE = "6";

	/**
	 * Key prefix for the per-source field tree cache. openCalBillFieldView appends "_" and the
	 * source entity's primary key, so each source entity has its own cached tree JSON in the page
	 * cache.
	 */
	private static final String CACHE_SRCBILL_CAL = "cache_srcbilltree_cal";

	/**
	 * Form id and custom parameter keys read by showFormulaForm and showBillFieldForm when they
	 * fill in the child form's parameters.
	 */
	public static final String FormId_Formula = "botp_formula";
	public static final String CustParamKey_Formula = "formula";
	public static final String CustParamKey_TreeNodes = "treenodes";
	public static final String CustParamKey_EntityNumber = "entitynumber";
	public static final String CustParamKey_FunctionTypes = "functiontypes";

	/**
	 * Whitelist handed to ResourceFieldHelper.getFuncsXML every time the formula editor opens. A
	 * name added here becomes available in both the display-column and the match formula editors.
	 */
	private String[] supportMethodReport = new String[] { "ROUND", // 四舍五入
			"ABS", "INT", // 取整函数

			"STRING", "LEFT", "RIGHT", "LOWER", "UPPER", "CONCAT", "REPLACE", "LEN", // 文本函数

			"NOW", "TO_DATE", "DATE", "YMDDATE", "YEAR", "MONTH", "DAY", "QUARTER", "DATEDIF", "DATEADD", "TO_CHAR", // 日期函数
			
			"GetInwareOrgByOrg","GetPurChaseOrgByOrg"
	};

	/**
	 * Listens on extentity and datasourceentity, which registerListener hooks up, and also on
	 * reportentity. A reportentity lookup matches neither branch, so it opens with no added
	 * filter.
	 */
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control con = (Control) evt.getSource();
		String source = con.getKey();
		if ("extentity".equals(source)) {
			// Passing true makes the method show a tip when no report is chosen; the lookup is
			// then cancelled, so a data-source entity is never picked before a report.
			DynamicObject reportEntity = this.getReportEntity(true);
			if (reportEntity == null) {
				evt.setCancel(true);
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// Keeps the report entity itself out of the data-source list; its primary key is what
			// getReportEntity returns.
			QFilter qfilter = new QFilter("id", "<>", reportEntity.getPkValue());
			listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
		} else if ("datasourceentity".equals(source)) {
			// The set holds the report entity plus every extentity already in entryentity, so the
			// datasourceentity lookup offers only entities not yet used there.
			Set<Object> allEntityIdSet = getAllEntityIdSet();
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// An empty set is not passed to "not in": with nothing to exclude, no filter is added.
			if (!allEntityIdSet.isEmpty()) {
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", allEntityIdSet));
			}
		}

	}

	/**
	 * 获取所有的数据源实体ID
	 * 
	 * @return
	 */
	private Set<Object> getAllEntityIdSet() {
		// 获取报表实体ID
		DynamicObject reportEntity = this.getReportEntity(false);
		// Starts empty. It stays empty only when there is no report and no data-source row has an
		// entity, and in that case beforeF7Select adds no filter.
		Set<Object> entityIdSet = new HashSet<>(16);
		if (reportEntity != null) {
			entityIdSet.add(reportEntity.getPkValue());
		}
		Set<Object> dsEntityIdSet = getDataSourceEntryEntityIdSet();
		if (!dsEntityIdSet.isEmpty()) {
			entityIdSet.addAll(dsEntityIdSet);
		}
		return entityIdSet;
	}

	/**
	 * 获取分录里面的数据源实体ID
	 * 
	 * @return
	 */
	private Set<Object> getDataSourceEntryEntityIdSet() {
		Set<Object> entityIdSet = new HashSet<>(16);
		// Rows whose extentity is still empty are skipped, so only chosen entities are collected.
		// Repeated entities collapse because the result is a set.
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
		if (coll == null || coll.isEmpty()) {
			return entityIdSet;
		}
		for (DynamicObject dy : coll) {
			DynamicObject dsSource = dy.getDynamicObject("extentity");
			if (dsSource != null) {
				entityIdSet.add(dsSource.getPkValue());
			}
		}
		return entityIdSet;
	}

	/**
	 * 删除分录数据
	 * 
	 * @param entitys
	 */
	private void deleteEntrys(String[] entitys) {
		for (String entity : entitys) {
			this.getModel().deleteEntryData(entity);
			this.getView().updateView(entity);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// While the page cache holds "true" under this key, every property change is ignored, so
		// none of the clears below run.
		if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}
		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change record is read. rowIndex is the entry row for entry fields and is
		// used as-is for the row-scoped setValue calls below.
		Object oldValue = changeData[0].getOldValue();
		Object newValue = changeData[0].getNewValue();
		int rowIndex = changeData[0].getRowIndex();
		// When old and new values are equal, including both null, nothing is cleared.
		if (Objects.equals(oldValue, newValue)) {
			return;
		}
		// A new report invalidates everything built from the old one. All four entries are wiped.
		// The data-set columns are reloaded from the new report, and only after that does
		// initColumnEntry rebuild the display columns, because it reads entryentitydscolumn. The
		// report range field is reset because it named a field of the old report.
		if ("reportentity".equals(name)) {// 报表对象
			deleteEntrys(new String[] { "entryentity", "entryentitydscolumn", "fieldmatchentry", "columnentryentity" });// 清除分录数据
			if (newValue != null) {
				loadReportFieldToDsColumn((DynamicObject) newValue);
			}
			this.initColumnEntry();
			this.getModel().setValue("reportrangefieldnumber", null);
			this.getView().updateView("reportrangefieldnumber");
		} else if ("extentity".equals(name)) {// 数据源对象
			this.getModel().setValue("matchdimensions", null, rowIndex);// 匹配维度清空
			this.getModel().setValue("filterrule", null, rowIndex);// 过滤规则清空
			this.getModel().setValue("filterrulevalue_tag", null, rowIndex);// 过滤规则JSON
			this.getView().updateView("matchdimensions", rowIndex);
			this.getView().updateView("filterrule", rowIndex);
			this.getModel().getEntryEntity("fieldmatchentry").clear();
			this.getView().updateView("fieldmatchentry");
		} else if ("srcdsnumber".equals(name)) {// 数据源编码
			this.getModel().setValue("calculateexc", null, rowIndex);
			this.getModel().setValue("calculatetext", null, rowIndex);
			this.getModel().setValue("datasourceentity", null, rowIndex);// 数据源实体清空
			if (newValue != null) {
				this.getModel().setValue("datasourceentity", getExtEntity((String) newValue), rowIndex);
			}
			this.getView().updateView("calculatetext", rowIndex);
			this.getView().updateView("calculatetext", rowIndex);
			this.getView().updateView("datasourceentity", rowIndex);
		} else if ("reportrangefieldnumber".equals(name)) {// 报表范围字段
			boolean isNullValue = ReportUtils.isNullObject(newValue);
			if (isNullValue) {
				this.getModel().setValue("reportrangefieldname", null);
				this.getModel().setValue("reportrangefieldvalue", "");
				this.getView().updateView("reportrangefieldname");
				this.getView().updateView("reportrangefieldvalue");
			}
			getView().setEnable((!isNullValue), new String[] { "reportrangefieldvalue" });
		} else if ("targetfieldnumber".equals(name)) {// 数据集实体字段
			if (newValue == null || "".equals(newValue.toString())) {
				getModel().setValue("targetfieldname", "", rowIndex);
				clearMatchEntryCalculteValue(rowIndex);
			}
		} else if ("srcfieldnumber".equals(name)) {// 匹配分录的字段编码
			if (newValue == null || "".equals(newValue.toString())) {
				clearMatchEntryBySrcFieldNumber(rowIndex);
			}
		}
	}

	/**
	 * 清空匹配分录的来源字段相关数据
	 * 
	 * @param rowIndex
	 */
	private void clearMatchEntryBySrcFieldNumber(int rowIndex) {
		getModel().setValue("srcfieldname", "", rowIndex);
		// "0" is written as the row's reset convert type.
		getModel().setValue("matchconverttype", "0", rowIndex);
		clearMatchEntryCalculteValue(rowIndex);
	}

	/**
	 * 获取扩展实体
	 * 
	 * @param srcDsNumber 数据源编码
	 * @return 扩展实体
	 */
	public DynamicObject getExtEntity(String srcDsNumber) {
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
		if (coll == null || coll.isEmpty()) {
			return null;
		}
		for (DynamicObject dy : coll) {
			DynamicObject dsSource = dy.getDynamicObject("extentity");
			String dsNumber = dy.getString("dsnumber");
			if (dsNumber != null && dsNumber.equals(srcDsNumber)) {
				return dsSource;
			}
		}
		return null;
	}

	// 初始化显示列的字段分录，根据数据包，补充一些
	public void initColumnEntry() {
		// 数据包的字段
		Map<String, DynamicObject> dsMap = buildDsColumnParamMap();
		Set<String> dsFieldSet = dsMap.keySet();
		Set<String> existsFieldNumberSet = new HashSet<>(16);
		DynamicObjectCollection coll = this.getModel().getEntryEntity("columnentryentity");
		if (!coll.isEmpty()) { // 已经有的字段
			// Rows to drop are collected first and removed after the loop, because removing from
			// the collection inside the for-each would disturb the iteration.
			Set<DynamicObject> removeSet = new HashSet<>(16);
			for (DynamicObject dy : coll) {
				String fieldNumber = dy.getString("fieldnumber");
				boolean isdynamicfield = dy.getBoolean("isdynamicfield");
				boolean isSysSetField = dy.getBoolean("issyssetfield");
				// Only system-preset, non-dynamic rows whose field left the data set are removed.
				// Rows added by users and dynamic rows are kept even when the data set no longer
				// has their field.
				if (!isdynamicfield && isSysSetField && !dsFieldSet.contains(fieldNumber)) {
					removeSet.add(dy);
				} else {
					existsFieldNumberSet.add(fieldNumber);
					DynamicObject dsEntry = dsMap.get(fieldNumber);
					if (dsEntry != null) {
						dy.set("fieldname", dsEntry.get("dsfieldname"));
						dy.set("fieldparam", dsEntry.get("dsfieldparam"));
						dy.set("fieldparam_tag", dsEntry.get("dsfieldparam_tag"));
						dy.set("datatype", dsEntry.get("dsdatatype"));
						// A dynamic row that now matches a data-set field becomes an ordinary row
						// that follows the data set.
						dy.set("isdynamicfield", false);// 字段有变动的话，将动态字段设置为false
					}
				}
			}
			if (!removeSet.isEmpty()) {
				for (DynamicObject dy : removeSet) {
					coll.remove(dy);
				}
			}
		}
		List<DynamicObject> addFields = getAddFieldNumberSet(existsFieldNumberSet); // 已经有的不需要添加
		if (!addFields.isEmpty()) {
			// The insertion index is taken after the removals, and buildRow fills the new rows in
			// addFields order starting there. In the example above, with rows a and y left, b goes
			// to index 2 and c to index 3.
			int rowIndex = coll.size();
			this.getModel().batchCreateNewEntryRow("columnentryentity", addFields.size());
			for (DynamicObject field : addFields) {
				buildRow(rowIndex, field);
				rowIndex++;
			}
		}
		this.getView().updateView("columnentryentity");
	}

	/**
	 * Returns the data-set rows whose numbers are not yet in the display entry, in entry order.
	 * Rows with a blank number are skipped.
	 */
	private List<DynamicObject> getAddFieldNumberSet(Set<String> existsFieldNumberSet) {
		List<DynamicObject> addList = new ArrayList<>(64);
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentitydscolumn");
		if (coll.isEmpty()) {
			return addList;
		}
		for (DynamicObject dy : coll) {
			String fieldNumber = dy.getString("dsfieldnumber");
			if (StringUtils.isEmpty(fieldNumber)) {
				continue;
			}
			if (!existsFieldNumberSet.contains(fieldNumber)) {
				addList.add(dy);
			}
		}
		return addList;
	}

	/**
	 * 构造数据包的字段对应关系，key为数据集字段编码
	 * 
	 * @return
	 */
	private Map<String, DynamicObject> buildDsColumnParamMap() {
		// Map from data-set field number to its row. Rows with blank numbers are left out, and
		// when two rows share a number the later row wins.
		Map<String, DynamicObject> map = new HashMap<>(64);
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentitydscolumn");
		if (coll.isEmpty()) {
			return map;
		}
		for (DynamicObject dy : coll) {
			String fieldNumber = dy.getString("dsfieldnumber");
			if (!StringUtils.isEmpty(fieldNumber)) {
				map.put(fieldNumber, dy);
			}
		}
		return map;
	}

	/**
	 * 构造字段的行数据
	 * 
	 * @param rowIndex
	 */
	private void buildRow(int rowIndex, DynamicObject dsEntry) {
		this.getModel().setValue("fieldnumber", dsEntry.get("dsfieldnumber"), rowIndex);
		this.getModel().setValue("fieldname", dsEntry.get("dsfieldname"), rowIndex);
		this.getModel().setValue("fieldparam", dsEntry.get("dsfieldparam"), rowIndex);
		this.getModel().setValue("fieldparam_tag", dsEntry.get("dsfieldparam_tag"), rowIndex);
		this.getModel().setValue("datatype", dsEntry.get("dsdatatype"), rowIndex);
		this.getModel().setValue("isdynamicfield", false, rowIndex);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on these fields are handled in click(), which opens a picker or formula editor
		// depending on the key.
		this.addClickListeners(new String[] { "calculatetext", "matchcalculatetext", "srcdsnumber" });
		if (this.getControl("extentity") != null) {
			// The extentity and datasourceentity controls are optional on the form. Their F7
			// listener is added only when the control exists.
			BasedataEdit billfieldtransferds = (BasedataEdit) this.getControl("extentity");
			billfieldtransferds.addBeforeF7SelectListener(this);
		}
		if (this.getControl("datasourceentity") != null) {
			BasedataEdit billfieldtransferds = (BasedataEdit) this.getControl("datasourceentity");
			billfieldtransferds.addBeforeF7SelectListener(this);
		}
		// 报表对象监听
		BasedataEdit reportEntityBaseData = (BasedataEdit) this.getControl("reportentity");
		reportEntityBaseData.addBeforeF7SelectListener(this);
		// 增加单元格点击事件
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		if (entryGrid != null) {
			entryGrid.addCellClickListener(this);
		}
		// 给字段名增加事件
		EntryGrid columnEntryGrid = (EntryGrid) this.getView().getControl("columnentryentity");
		if (columnEntryGrid != null) {
			columnEntryGrid.addHyperClickListener(this);
		}
		EntryGrid dsColEntryGrid = (EntryGrid) this.getView().getControl("entryentitydscolumn");
		if (dsColEntryGrid != null) {
			dsColEntryGrid.addHyperClickListener(this);
		}
		this.addClickListeners(new String[] { "reportrangefieldnumber" });
		// 数据集实体字段
		this.addClickListeners(new String[] { "targetfieldnumber" });
		// 匹配来源字段
		this.addClickListeners(new String[] { "srcfieldnumber" });
	}

	/**
	 * The two checks below are independent ifs. A field number link opens the parameter editor in
	 * edit mode, on columnentryentity for fieldnumber and on entryentitydscolumn for
	 * dsfieldnumber.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		if (e == null || e.getFieldName() == null) {
			return;
		}
		String fieldName = e.getFieldName();
		if ("fieldnumber".equals(fieldName) || "dsfieldnumber".equals(fieldName)) { // 维度字段
			openDynamicObjectField(e.getRowIndex(), "edit",
					("fieldnumber".equals(fieldName) ? "columnentryentity" : "entryentitydscolumn"));
		}
		if ("entrymatchdimensions".equals(fieldName)) { // 匹配维度
			// The match dimension holds a record of mrp_billfieldtransfer. Its link opens that
			// record for editing in a new main tab, and does nothing when the cell is empty.
			DynamicObject obj = (DynamicObject) this.getModel().getValue("entrymatchdimensions", e.getRowIndex());
			if (obj != null) {
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId("mrp_billfieldtransfer");
				showParameter.setPkId(obj.getPkValue());
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.EDIT);
				this.getView().showForm(showParameter);
			}

		}

	}

	/**
	 * Editing a filter rule needs the row's source entity, because the condition form is built on
	 * that entity's number.
	 */
	@Override
	public void cellClick(CellClickEvent e) {
		String fieldKey = e.getFieldKey();
		int row = e.getRow();
		if ("filterrule".equals(fieldKey)) {
			DynamicObject bill = (DynamicObject) this.getModel().getValue("extentity", row);
			if (bill == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先填写来源对象实体。", "ReportExtModelFormPlugin_02",
						"mpscmm-msplan-formplugin", new Object[0]));
				return;
			}
			openConditionSet(row);
		}
	}

	/**
	 * Returns null when either argument is blank. Otherwise the stored filter JSON is
	 * deserialized, and the readable text comes from convertFilterCondition using the entity's
	 * metadata. The FilterBuilder built afterwards runs on the condition as convertFilterCondition
	 * left it.
	 */
	protected String translateJsonString(String filters, String number) {
		if (StringUtils.isBlank(filters) || StringUtils.isBlank(number)) {
			return null;
		}
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filters,
				FilterCondition.class);
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(number);
		String filterStr = convertFilterCondition(filterCondition, mainType);
		FilterBuilder fb = new FilterBuilder(mainType, filterCondition, false);
		UserService userService = new UserService();
		fb.setUserService(userService);
		fb.buildFilter(false);
		return filterStr;
	}

	/**
	 * Builds one readable string from the condition's rows. Each row is rendered alone and
	 * followed by its own logic word, except the last row. Example with rows A (logic "0"), B
	 * (logic "1") and C: "A-text and B-text or C-text", using the localized words. The rows of the
	 * passed condition are changed in place: formula rows get a stripped field name, compare type
	 * "37" and an empty value list.
	 */
	protected String convertFilterCondition(FilterCondition filterCondition, MainEntityType mainType) {
		List<SimpleFilterRow> simpleFilterRows = filterCondition.getFilterRow();
		Iterator<SimpleFilterRow> simpleFilterRowIterator = simpleFilterRows.iterator();
		StringBuilder filterStr = new StringBuilder();
		List<SimpleFilterRow> filterRow = new ArrayList<>(16);
		FilterCondition fc = new FilterCondition();
		int row = 1;
		int size = simpleFilterRows.size();
		 while(simpleFilterRowIterator.hasNext()){
			SimpleFilterRow simpleFilterRow = simpleFilterRowIterator.next();
			String leftBracket = simpleFilterRow.getLeftBracket();
			String rightBracket = simpleFilterRow.getRightBracket();
			// The brackets are taken off during rendering so that FilterBuilder describes the bare
			// condition. They are added as text around it here, and put back on the row at the end
			// of the loop.
			simpleFilterRow.setLeftBracket("");
			simpleFilterRow.setRightBracket("");
			String logicDesc = "";
			String logic = simpleFilterRow.getLogic();
			// Logic "1" gives the localized "or"; any other value, including null, gives "and".
			if ("1".equals(logic)) {
				logicDesc = ResManager.loadKDString("或者", "ReportExtModelFormPlugin_03", "mpscmm-msplan-formplugin",
						new Object[0]);
			} else {
				logicDesc = ResManager.loadKDString("并且", "ReportExtModelFormPlugin_04", "mpscmm-msplan-formplugin",
						new Object[0]);
			}
			String fieldName = simpleFilterRow.getFieldName();
			List<FilterValue> filterValues = simpleFilterRow.getValue();
			UserService userService = new UserService();
			//计算公式
			if(fieldName.endsWith("_mmc_formula") && filterValues != null && !filterValues.isEmpty()){
				String value = filterValues.get(0).getValue() == null ? "" : (String)filterValues.get(0).getValue();
				fieldName = fieldName.replaceAll("_mmc_formula", "");
				if(value.contains("@this")){
					value =	 value.replaceAll("\"@this\"", fieldName);
				}
				//格式化，把空格全部变成一个空格;
				value = value.replaceAll("\\s+", " ");	
				value = fieldName.concat(" ").concat(ResManager.loadKDString("计算公式", "ReportExtModelFormPlugin_05", "mpscmm-msplan-formplugin", new Object[0])).concat(" ").concat(value);
	               filterStr.append(leftBracket);
				if (value.length() > 0) {
				   String[] strlen = value.split(" ");
				   for (String str : strlen) {
					   DynamicProperty dynamicProperty = mainType.getProperty(str);
					   if(dynamicProperty != null && dynamicProperty.getDisplayName() != null){
						   String displayName = dynamicProperty.getDisplayName().toString();
						   filterStr.append(displayName).append(' ');
					   }else{
						   filterStr.append(str).append(' ');
					   }
					}
			       }
				// The last row gets only its closing bracket. Every other row is followed by its
				// logic word.
				if (size == row) {
				   filterStr.append(rightBracket).append(' ');
			     } else {
			       filterStr.append(rightBracket).append(' ').append(logicDesc).append(' ');
			     }
		        //赋值 compareType fieldName，并清空过滤值
				simpleFilterRow.setCompareType("37");
				simpleFilterRow.setFieldName(fieldName);
				simpleFilterRow.setValue(new ArrayList<>(0));
				
			}else {
               // Each non-formula row is rendered through a one-row FilterCondition. The shared
               // list is cleared after each use, so fc never builds up rows.
               filterRow.add(simpleFilterRow);
               fc.setFilterRow(filterRow);
               FilterBuilder fb = new FilterBuilder(mainType, fc, false);
               fb.setUserService(userService);
               fb.buildFilter(false);
               filterRow.clear();
               if (size == row) {
            	   filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(' ');
               }  else {
            	   filterStr.append(leftBracket).append(fb.getFilterString().trim()).append(rightBracket).append(logicDesc).append(' ');
               }
			}
			// The row's original brackets are restored, so the caller's condition keeps its
			// grouping.
			simpleFilterRow.setLeftBracket(leftBracket);
			simpleFilterRow.setRightBracket(rightBracket);
			row++;
		}
		return filterStr.toString();
	}

	/**
	 * The caller has already checked that extentity is set for this row. The row index is sent
	 * with the parameters and returned by the condition form, and conditiondatacallback writes the
	 * result back into that row.
	 */
	private void openConditionSet(int row) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("mpdm_datacondition");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(this, "conditiondatacallback"));
		Map<String, Object> params = new HashMap<>(16);
		String status = (String) this.getModel().getValue("status");
		DynamicObject objectentity = (DynamicObject) this.getModel().getValue("extentity", row);
		Object filterds = this.getModel().getValue("filterrulevalue_tag", row);
		params.put("filter", filterds);
		params.put("number", objectentity.get("number"));
		params.put("row", row);
		params.put("status", status);
		fsp.setCustomParams(params);
		this.getView().showForm(fsp);
	}

	/**
	 * 获取报表对象
	 * 
	 * @return
	 */
	public DynamicObject getReportEntity(boolean isThrowMsg) {
		Object obj = this.getModel().getValue("reportentity");
		if (obj == null && isThrowMsg) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入报表对象。", "ReportExtModelFormPlugin_01",
					"mpscmm-msplan-formplugin", new Object[0]));
		}
		return obj == null ? null : (DynamicObject) obj;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		// Rebuilding the columns and adding match rows both need a report entity. Without one the
		// operation is cancelled. A successful updatecolumn continues in afterDoOperation.
		if ("updatecolumn".equalsIgnoreCase(operateKey) || "newmatchentry".equalsIgnoreCase(operateKey)) {
			if (this.getReportEntity(true) == null) {
				e.setCancel(true);
			}
		} else if ("adddynamicfield".equalsIgnoreCase(operateKey)) {// 添加动态字段
			// Row index -1 tells the editor and the callback that a new display row is to be
			// created.
			openDynamicObjectField(-1, "addnew", "columnentryentity");
		} else if ("adddynamicfield_dscolumn".equalsIgnoreCase(operateKey)) {// 数据集自定义
			openDynamicObjectField(-1, "addnew", "entryentitydscolumn");
		} else if ("deletecolumnentry".equalsIgnoreCase(operateKey)) {// 删除固定字段
			// The whole deletion is cancelled as soon as one selected row is system-preset, so no
			// row of that selection is deleted.
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("columnentryentity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows != null && selectRows.length > 0) {
				for (int i = 0; i < selectRows.length; i++) {
					int rowIndex = selectRows[i];
					boolean isSysSetField = (boolean) getModel().getValue("issyssetfield", rowIndex);
					if (isSysSetField) {
						this.getView().showTipNotification(
								ResManager.loadKDString("您所选择的数据包含系统预设字段，不允许进行删除。", "ReportExtModelFormPlugin_07",
										"mpscmm-msplan-formplugin", new Object[0]));
						e.setCancel(true);
						return;
					}
				}
			}
		} else if ("newentry_match".equalsIgnoreCase(operateKey) || "insertentry_match".equalsIgnoreCase(operateKey)) {
			// A new match row takes its source from the current data-source row, or row 0 when
			// none is selected. Without that row's extentity the operation is cancelled.
			int entrySelectRowIndex = this.getEntrySelectRowIndex();
			DynamicObject extEntity = (DynamicObject) this.getModel().getValue("extentity", entrySelectRowIndex);
			if (extEntity == null) {
				this.getView().showTipNotification(ResManager.loadKDString("未录入“扩展对象实体”。",
						"ReportExtModelFormPlugin_20", "mpscmm-msplan-formplugin", new Object[0]));
				e.setCancel(true);
			}
		} else if ("btnsettop".equalsIgnoreCase(operateKey)) { // 置顶
			// Moves the selected display column rows to the top or bottom. Display order follows
			// row order.
			SetEntryTop setEntryTop = new SetEntryTop("columnentryentity", this.getView());
			setEntryTop.invokeOperation();
		} else if ("btnsetbottom".equalsIgnoreCase(operateKey)) {// 置底
			SetEntryBottom setEntryBottom = new SetEntryBottom("columnentryentity", this.getView());
			setEntryBottom.invokeOperation();
		}
	}

	/**
	 * Turns a row value into text. Multilingual values give their current-locale text, Booleans
	 * give "true" or "false", and null gives "". Any other value must already be a String, because
	 * it is cast directly.
	 */
	public String getColumnFieldStr(int rowIndex, String fieldNumber) {
		Object data = getModel().getValue(fieldNumber, rowIndex);
		if (data != null) {
			if (data instanceof OrmLocaleValue) {
				return ((OrmLocaleValue) data).getLocaleValue();

			} else if (data instanceof Boolean) {
				return ((Boolean) data).booleanValue() ? "true" : "false";
			} else {
				return (String) data;
			}
		} else {
			return "";
		}
	}

	private String isEnable() {
		DynamicObject dy = this.getModel().getDataEntity(true);
		// Returns "true" only when the bill status is "A". It is passed to the field editor as its
		// "status" parameter.
		return "A".equals(dy.getString("status")) ? "true" : "false";
	}

	public boolean getIsDynamicField(int rowIndex, String entryEntity) {
		boolean isDsCol = isDsColumnEntry(entryEntity);
		// Data-set rows always count as dynamic. Display rows read their isdynamicfield flag,
		// which must not be null because it is unboxed.
		return isDsCol ? true : (Boolean) getModel().getValue("isdynamicfield", rowIndex);
	}

	private boolean isDsColumnEntry(String entryEntity) {

		return "entryentitydscolumn".equals(entryEntity);

	}

	private boolean isColumnEntry(String entryEntity) {

		return "columnentryentity".equals(entryEntity);

	}

	/**
	 * These helpers map an entry name to its field keys. entryentitydscolumn uses the ds-prefixed
	 * keys, and any other entry name gets the display entry's keys.
	 */
	private String getFieldNumber(String entryEntity) {
		return isDsColumnEntry(entryEntity) ? "dsfieldnumber" : "fieldnumber";
	}

	private String getFieldName(String entryEntity) {
		return isDsColumnEntry(entryEntity) ? "dsfieldname" : "fieldname";
	}

	private String getFieldParam(String entryEntity) {
		return isDsColumnEntry(entryEntity) ? "dsfieldparam_tag" : "fieldparam_tag";
	}

	private String getFieldParamB(String entryEntity) {
		return isDsColumnEntry(entryEntity) ? "dsfieldparam" : "fieldparam";
	}

	private String getFieldType(String entryEntity) {
		return isDsColumnEntry(entryEntity) ? "dsdatatype" : "datatype";
	}

	private String getFieldIsSys(String entryEntity) {
		return isDsColumnEntry(entryEntity) ? "dsissyssetfield" : "issyssetfield";
	}

	private String findFieldParamFromDs(String fieldNumber) {
		return getDsDynamicFieldParamJson(fieldNumber);
	}

	/**
	 * In addnew mode the editor opens empty with isdynamicfield true. In edit mode the row's
	 * number, name, parameters and system flag are read. A row whose parameter JSON is empty or
	 * "{}" borrows the JSON of the data-set field with the same number. If it is still empty, the
	 * row is treated as dynamic and non-system.
	 */
	private void openDynamicObjectField(int rowIndex, String openType, String entryEntity) {

		String fieldParam = "";
		String fieldNumber = "";
		String fieldName = "";
		String issys = "false";
		boolean isDynamicObject = true;
		DynamicObject reportEntity = this.getReportEntity(true);
		if (reportEntity == null) {
			return;
		}
		if (!"addnew".equals(openType)) {
			isDynamicObject = getIsDynamicField(rowIndex, entryEntity);
			fieldNumber = this.getColumnFieldStr(rowIndex, getFieldNumber(entryEntity));
			fieldName = this.getColumnFieldStr(rowIndex, getFieldName(entryEntity));
			fieldParam = this.getColumnFieldStr(rowIndex, getFieldParam(entryEntity));
			// Fallback: the parameter is looked up in the data-set entry with a case-insensitive
			// match on the field number.
			if (!isDsColumnEntry("entry") && (kd.bos.util.StringUtils.isEmpty(fieldParam) || "{}".equals(fieldParam))) { // 非数据包类型
				fieldParam = findFieldParamFromDs(fieldNumber);
			}
			issys = this.getColumnFieldStr(rowIndex, getFieldIsSys(entryEntity));
			if (kd.bos.util.StringUtils.isEmpty(fieldParam)) {
				isDynamicObject = true;
				issys = "false";
			}
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msplan_fieldparamset");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setStatus(OperationStatus.ADDNEW);
		showParameter.setCustomParam("fieldparam", fieldParam);
		showParameter.setCustomParam("isdynamicfield", isDynamicObject);
		showParameter.setCustomParam("fieldnumer", fieldNumber);
		showParameter.setCustomParam("fieldname", fieldName);
		showParameter.setCustomParam("opentype", openType);
		showParameter.setCustomParam("reportEntityNumber", reportEntity.getPkValue());
		// Sends the other dynamic fields of the same entry, leaving out the edited row. For the
		// display entry it also sends every dynamic data-set field, because index -1 skips no row.
		showParameter.setCustomParam("dynamicfields",
				getDynamicFieldJsonArray(rowIndex, entryEntity).toJSONString());
		showParameter.setCustomParam("ds_dynamicfields",
				isDsColumnEntry(entryEntity) ? "" : getDynamicFieldJsonArray(-1, "entryentitydscolumn").toJSONString());
		showParameter.setCustomParam("status", isEnable());
		showParameter.setCustomParam("issys", issys);
		showParameter.setCustomParam("isshowdynamicfield", isDsColumnEntry(entryEntity) ? "false" : "true");
		// rowIndex and entry go out as parameters. The openDynamicObjectField callback reads both
		// back from the returned map to find the target row.
		showParameter.setCustomParam("rowIndex", rowIndex);
		showParameter.setCustomParam("entry", entryEntity);
		showParameter.setCloseCallBack(new CloseCallBack(this, "openDynamicObjectField"));
		if ("addnew".equals(openType)) {
			showParameter.setCaption(ResManager.loadKDString("新增字段", "ReportExtModelFormPlugin_10",
					"mpscmm-msplan-formplugin", new Object[0]));
		}
		this.getView().showForm(showParameter);

	}

	/**
	 * Lists the entry's dynamic rows as JSON objects with the keys fieldnumer, fieldname and
	 * fieldparam_tag. The row at unRowIndex is skipped, and -1 skips none. Multilingual names are
	 * reduced to their current-locale text.
	 */
	private JSONArray getDynamicFieldJsonArray(int unRowIndex, String entryEntity) {
		JSONArray js = new JSONArray(16);
		DynamicObjectCollection coll = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryEntity);
		String fieldNumber = getFieldNumber(entryEntity);
		String fieldName = getFieldName(entryEntity);
		String fieldParam = getFieldParam(entryEntity);
		for (int i = 0; i < coll.size(); i++) {
			if (i == unRowIndex || !getIsDynamicField(i, entryEntity)) { // 非动态字段不做处理
				continue;
			}
			JSONObject dataObject = new JSONObject();
			dataObject.put("fieldnumer", coll.get(i).get(fieldNumber));
			Object fieldNameValue = coll.get(i).get(fieldName);
			if (fieldNameValue instanceof OrmLocaleValue) {
				fieldNameValue = ((OrmLocaleValue) fieldNameValue).getLocaleValue();
			}
			dataObject.put("fieldname", fieldNameValue);
			dataObject.put("fieldparam_tag", coll.get(i).get(fieldParam));
			js.add(dataObject);
		}
		return js;
	}

	/**
	 * 获取数据包的字段JSON
	 * 
	 * @param fieldNumber
	 * @return
	 */
	private String getDsDynamicFieldParamJson(String fieldNumber) {
		// Returns the stored parameter JSON of the data-set field with this number. It is null
		// when no such field exists or the number is empty.
		DynamicObject dy = getDsDynamicField(fieldNumber);
		return dy == null ? null : dy.getString("dsfieldparam_tag");
	}

	/**
	 * 获取数据包的字段对象
	 * 
	 * @param fieldNumber
	 * @return
	 */
	private DynamicObject getDsDynamicField(String fieldNumber) {
		// Returns the first data-set row whose number matches, ignoring case, or null for an empty
		// number or no match.
		if (kd.bos.util.StringUtils.isEmpty(fieldNumber)) {
			return null;
		}
		DynamicObjectCollection coll = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentitydscolumn");
		for (int i = 0; i < coll.size(); i++) {
			String dsFieldNumber = coll.get(i).getString("dsfieldnumber");
			if (fieldNumber.equalsIgnoreCase(dsFieldNumber)) {
				return coll.get(i);
			}
		}
		return null;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key is lower-cased, so the lowercase cases below match whatever case the control key
		// uses.
		String key = c.getKey().toLowerCase();
		switch (key) {
		case "matchcalculatetext":
			// 匹配分录打开计算公式
			List<Map<String, Object>> fieldList = getDataSetEntryFieldList();
			// The match formula editor builds its tree from the data-set fields, so it does not
			// open while that entry has no numbered field.
			if (fieldList.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("未设置数据集字段分录数据。",
						"ReportExtModelFormPlugin_19", "mpscmm-msplan-formplugin", new Object[0]));
				return;
			}
			String matchConvertType = (String) this.getModel().getValue("matchconverttype",
					this.getModel().getEntryCurrentRowIndex("fieldmatchentry"));
			// 匹配数据集匹配计算公式
			if ("1".equals(matchConvertType) || "4".equals(matchConvertType) || "6".equals(matchConvertType)) {
				this.openCalBillFieldViewByDsColumn("fieldmatchentry");
			}
			break;
		case "calculatetext":
			// Works on the current display row. openCalBillFieldView chooses the source tree from
			// that row's datasourceentity.
			int row = this.getModel().getEntryCurrentRowIndex("columnentryentity");
			String convertType = (String) this.getModel().getValue("converttype", row);
			if ("1".equals(convertType) || "4".equals(convertType) || "6".equals(convertType)) {
				openCalBillFieldView(row);
			}
			break;
		case "srcdsnumber":
			// A null list means a repeated data-source number was found and a tip is already
			// shown, so no picker opens. An empty list still opens it. The callback id is the key,
			// "srcdsnumber".
			List<Map<String, Object>> list = this.getExtEntityList();
			if (list != null) {
				Map<String, Object> params = new HashMap<>();
				params.put("list", list);
				params.put("formId", "msplan_select_reportds");
				FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setCloseCallBack(new CloseCallBack(this, key));
				this.getView().showForm(showParameter);
			}
			break;
		case "targetfieldnumber":// 数据集实体字段选择
			openDataSetEntryFieldSelect(key);
			break;
		case "reportrangefieldnumber":// 报表范围字段
			openReportFilterSelect();
			break;
		case "srcfieldnumber":// 匹配分录的字段编码
			// The source-field picker works on the current match row and needs its entrysrcentity,
			// which afterAddRow copied from the data-source row.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("fieldmatchentry");
			openSrcFieldNumber(key, rowIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * 打开数据集的计算公式编写界面
	 *
	 * @param entryEntity
	 */
	private void openCalBillFieldViewByDsColumn(String entryEntity) {

		boolean isColEntry = isColumnEntry(entryEntity);
		int rowIndex = this.getModel().getEntryCurrentRowIndex(isColEntry ? entryEntity : "fieldmatchentry");
		MainEntityType mainType = getMainEntityType("msplan_reportdsfield");
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
		parameter.setIncludePKField(true);
		TreeNode billTreeNode = buildCalTreeNodesByDs(parameter, !isColumnEntry(entryEntity));
		String nodesJson = SerializationUtils.toJsonString(billTreeNode);
		String formula = (String) getModel()
				.getValue((isColEntry ? "calculateexc_tag" : "matchcalculateexc_tag"), rowIndex);
		if (StringUtils.isBlank(formula)) {
			CRFormula crFormula = new CRFormula();
			formula = SerializationUtils.toJsonString(crFormula);
		}
		showFormulaForm(formula, mainType.getName(), nodesJson, (isColEntry ? "calculatetext" : "matchcalculatetext"));
	}

	/**
	 * Returns a root node for the entity with one child per data-set field. Fields with a blank
	 * number, an empty or "{}" parameter, or a base-data-property parameter are skipped. When
	 * includeChild is true, a base-data field also gets children for its referenced sub-fields.
	 */
	public TreeNode buildCalTreeNodesByDs(BillTreeBuildParameter parameter, boolean includeChild) {
		MainEntityType mainType = parameter.getMainType();
		TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
		billNode.setIsOpened(true);
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentitydscolumn");
		if (coll == null || coll.isEmpty()) {
			return billNode;
		}
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject dy = coll.get(i);
			String fieldNumber = dy.getString("dsfieldnumber");
			String fieldName = dy.getString("dsfieldname");
			if (StringUtils.isEmpty(fieldNumber)) {
				continue;
			}
			String fieldParam = dy.getString("dsfieldparam_tag");
			if (fieldParam == null || "".equals(fieldParam) || "{}".equals(fieldParam)) {
				continue;
			}
			JSONObject fieldParamJs = JSON.parseObject(fieldParam);
			if (ReportExtBuildTreeHelper.isBaseDataProp(fieldParamJs)) {
				continue; // 基础资料的字段，只能匹配
			}
			TreeNode fieldNode = new TreeNode(billNode.getId(), fieldNumber, fieldName);
			billNode.addChild(fieldNode);
			// 构造子列
			if (includeChild && ReportExtBuildTreeHelper.isBaseData(fieldParamJs)) {
				List<Map<String, Object>> childList = ReportExtBuildTreeHelper.getBaseDataChilfRefField(fieldParamJs);
				for (Map<String, Object> map : childList) {
					String childFieldNumber = (String) map.get("fieldnumber");
					String childFieldName = (String) map.get("fieldname");
					TreeNode childNode = new TreeNode(fieldNode.getId(), childFieldNumber, childFieldName);
					fieldNode.addChild(childNode);
				}
			}
		}
		return billNode;
	}

	/**
	 * 打开扩展实体的字段
	 * 
	 * @param opKey
	 * @param rowIndex
	 */
	private void openSrcFieldNumber(String opKey, int rowIndex) {
		DynamicObject entityExt = getExtEntityByMatchField(rowIndex);
		if (entityExt == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先录入“数据源编码”。",
					"ReportExtModelFormPlugin_18", "mpscmm-msplan-formplugin", new Object[0]));
			return;
		}
		MainEntityType billMainType = ResourceCheckUtils.getMainEntityType((String) entityExt.getPkValue());
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
		parameter.setIncludePKField(true);
		parameter.setOnlyPhysicsField(true);
		TreeNode srcBillNode = ReportExtBuildTreeHelper.buildBillTreeNodes(parameter, "", true);
		String nodesJson = SerializationUtils.toJsonString(srcBillNode);
		showBillFieldForm(nodesJson, opKey);
	}

	private void showBillFieldForm(String nodesJson, String custumparam) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msplan_billfieldselect");
		showParameter.getCustomParams().put(CustParamKey_TreeNodes, nodesJson);
		// custumparam becomes the callback action id, so the caller decides which closedCallBack
		// branch handles the selection.
		showParameter.setCloseCallBack(new CloseCallBack(this, custumparam));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 打开数据集实体字段选择
	 * 
	 * @param opKey
	 */
	private void openDataSetEntryFieldSelect(String opKey) {
		List<Map<String, Object>> fieldList = getDataSetEntryFieldList();
		Map<String, Object> params = new HashMap<>();
		params.put("list", fieldList);
		params.put("formId", "msplan_select_repfields");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, opKey));
		showParameter.setCaption(ResManager.loadKDString("数据集字段选择", "ReportExtModelFormPlugin_15",
				"mpscmm-msplan-formplugin", new Object[0]));
		this.getView().showForm(showParameter);
	}

	/**
	 * Each map has the keys fieldnumber, fieldname and fieldtype, the shape the
	 * msplan_select_repfields picker receives. Rows with blank numbers are left out.
	 */
	private List<Map<String, Object>> getDataSetEntryFieldList() {
		List<Map<String, Object>> fieldList = new ArrayList<>(16);
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentitydscolumn");
		if (coll == null || coll.isEmpty()) {
			return fieldList;
		}
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject dy = coll.get(i);
			String fieldNumber = dy.getString("dsfieldnumber");
			if (StringUtils.isEmpty(fieldNumber)) {
				continue;
			}
			Map<String, Object> map = new HashMap<>(16);
			map.put("fieldnumber", fieldNumber);
			map.put("fieldname", dy.getString("dsfieldname"));
			map.put("fieldtype", dy.getString("dsdatatype"));
			fieldList.add(map);
		}
		return fieldList;
	}

	/**
	 * 打开报表范围的过滤字段选择
	 */
	private void openReportFilterSelect() {
		DynamicObject reportEntity = getReportEntity(true);
		if (reportEntity == null) {
			return;
		}
		List<Map<String, Object>> fieldList = ReportUtils.getReportFilterBomboField((String) reportEntity.getPkValue());
		if (fieldList == null || fieldList.isEmpty()) {// 没有可选字段时，提示
			this.getView()
					.showTipNotification(ResManager.loadKDString("报表对象没有“枚举、布尔型”过滤条件字段，无法进行选择。",
							"ReportExtModelFormPlugin_11", "mpscmm-msplan-formplugin", new Object[0]));
			return;
		}
		Map<String, Object> params = new HashMap<>();
		params.put("list", fieldList);
		params.put("formId", "msplan_select_repfields");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "reportrangefieldnumber"));
		showParameter.setCaption(ResManager.loadKDString("报表字段选择", "ReportExtModelFormPlugin_12",
				"mpscmm-msplan-formplugin", new Object[0]));
		this.getView().showForm(showParameter);
	}

	private String getPageCache(String cache) {
		return this.getPageCache().get(cache);
	}

	private MainEntityType getMainEntityType(String entityname) {
		return MetadataServiceHelper.getDataEntityType(entityname);
	}

	private DynamicObject getCalDataSource(int row) {
		return (DynamicObject) this.getModel().getValue("datasourceentity", row);
	}

	/**
	 * The field tree of each source entity is built once per page and reused from the page cache.
	 * Both branches load the row's formula JSON, or an empty CRFormula, in the same way. With no
	 * datasourceentity, because srcdsnumber is blank or matches no data-source row, the data-set
	 * field tree is used instead.
	 */
	private void openCalBillFieldView(int row) {
		DynamicObject srcEntity = getCalDataSource(row);

		if (srcEntity != null) {
			MainEntityType sourceMainType = getMainEntityType((String) srcEntity.getPkValue());
			String cacheJs = CACHE_SRCBILL_CAL + "_" + srcEntity.getPkValue();
			String nodesJson = getPageCache(cacheJs);
			if (StringUtils.isBlank(nodesJson)) {
				BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceMainType);
				parameter.setIncludePKField(true);// 包含主键字段
				TreeNode billTreeNode = ResourceFieldHelper.buildCalTreeNodes(parameter);
				nodesJson = SerializationUtils.toJsonString(billTreeNode);
				this.getPageCache().put(cacheJs, nodesJson);
				String formula = (String) getModel().getValue("calculateexc_tag", row);
				if (StringUtils.isBlank(formula)) {
					CRFormula crFormula = new CRFormula();
					formula = SerializationUtils.toJsonString(crFormula);
				}
				showFormulaForm(formula, sourceMainType.getName(), nodesJson, "calculatetext");
			} else {
				String formula = (String) getModel().getValue("calculateexc_tag", row);
				if (StringUtils.isBlank(formula)) {
					CRFormula crFormula = new CRFormula();
					formula = SerializationUtils.toJsonString(crFormula);
				}
				showFormulaForm(formula, sourceMainType.getName(), nodesJson, "calculatetext");
			}
		} else {// 如果未设置来源对象，则默认使用数据集的字段，支持自定义
			openCalBillFieldViewByDsColumn("columnentryentity");
		}
	}

	/**
	 * Every formula editor gets the same function list. The sourceCtrlKey doubles as the callback
	 * id, which closedCallBack uses to choose the display or the match entry.
	 */
	private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FormId_Formula);
		showParameter.getCustomParams().put(CustParamKey_Formula, formulaJson);
		showParameter.getCustomParams().put(CustParamKey_EntityNumber, entityNumber);
		showParameter.getCustomParams().put(CustParamKey_TreeNodes, fieldNodes);
		String funcsXML = ResourceFieldHelper.getFuncsXML(supportMethodReport);
		showParameter.getCustomParams().put(CustParamKey_FunctionTypes, funcsXML);
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = e.getOperateKey();
		// Runs after beforeDoOperation has let updatecolumn through, so a report entity is known
		// to be set.
		if ("updatecolumn".equalsIgnoreCase(operateKey)) {// 更新转换项
			this.initColumnEntry();
		}
	}

	/**
	 * Double clicks are ignored; only single clicks on filterrule are acted on.
	 */
	public void cellDoubleClick(CellClickEvent e) {

	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		EntryProp prop = e.getEntryProp();
		String key = prop.getName();
		// Each added data-source row gets the next free DS_ number. The set is updated after each
		// row, so rows added together get different numbers. Example: with DS_001 and DS_002 in
		// use, two new rows get DS_003 and DS_004.
		if ("entryentity".equals(key)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			Set<String> dsNumberSet = getDsNumberSet();
			for (RowDataEntity rowData : rowDataEntities) {
				int row = rowData.getRowIndex();
				String dsNumber = genNewDsNumber(dsNumberSet);
				dsNumberSet.add(dsNumber);
				this.getModel().setValue("dsnumber", dsNumber, row);
				this.getView().updateView("dsnumber", row);
			}
		} else if ("fieldmatchentry".equals(key)) {// 匹配维度，需要将匹配数据源编码和匹配实体进行赋值
			// New match rows, including copied ones, take their data-source number and source
			// entity from the current data-source row, or row 0 when none is selected.
			int entrySelectRowIndex = this.getEntrySelectRowIndex();
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			for (RowDataEntity rowData : rowDataEntities) { // 支持多行复制功能
				int row = rowData.getRowIndex();
				this.getModel().setValue("matchdsnumber", this.getModel().getValue("dsnumber", entrySelectRowIndex),
						row);
				this.getModel().setValue("entrysrcentity", this.getModel().getValue("extentity", entrySelectRowIndex),
						row);
				this.getView().updateView("matchdsnumber", row);
			}
		}
	}

	/**
	 * Returns the lowest unused number from DS_001 to DS_099. Example: with {DS_001, DS_003} in
	 * use it returns DS_002. When all 99 are taken it returns an empty string.
	 */
	private String genNewDsNumber(Set<String> dsNumberSet) {
		String formatMask = "%03d";// 三位
		for (int i = 1; i < 100; i++) {
			String dsNumber = "DS_" + String.format(formatMask, i);
			if (!dsNumberSet.contains(dsNumber)) {
				return dsNumber;
			}
		}
		return "";
	}

	/**
	 * Collects the dsnumber of every data-source row, so genNewDsNumber skips numbers already
	 * assigned.
	 */
	private Set<String> getDsNumberSet() {
		Set<String> set = new HashSet<>(16);
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
		if (coll == null || coll.isEmpty()) {
			return set;
		}
		for (DynamicObject dy : coll) {
			String dsNumber = dy.getString("dsnumber");
			set.add(dsNumber);
		}
		return set;
	}

	private int getEntrySelectRowIndex() {
		int entrySelectRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		// Defaults to row 0 when the data-source entry has no current row.
		if (entrySelectRowIndex < 0) {
			entrySelectRowIndex = 0;
		}
		return entrySelectRowIndex;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		switch (actionId) {
		// The condition form returns the filter JSON, the entity number and the original row. The
		// readable description and the raw JSON are written to that row, and nothing changes when
		// the form returns no data.
		case "conditiondatacallback":
			Map<String, Object> data = (Map<String, Object>) e.getReturnData();
			if (data != null) {
				String filter = (String) data.get("filter");
				String number = (String) data.get("number");
				int returnRow = (int) data.get("row");
				String filterDesc = translateJsonString(filter, number);
				getModel().setValue("filterrule", filterDesc, returnRow);
				getModel().setValue("filterrulevalue_tag", filter, returnRow);
			}
			break;
		case "srcdsnumber": // 数据源编码回调
			if (returnData != null) {
				Map<String, Object> result = (Map<String, Object>) returnData;
				String dsNumber = (String) result.get("dsnumber");
				// 如果是匹配维度分录的字段
				int rowIndex = getModel().getEntryCurrentRowIndex(getEntryEntityByDsNumber(actionId));
				getModel().setValue(actionId, dsNumber, rowIndex);
				if ("matchdsnumber".equals(actionId)) {
					DynamicObject entry = getEntryByDsNumber(dsNumber);
					if (entry != null) {// 存在数据源编码才设置源实体
						getModel().setValue("entrysrcentity", entry.get("extentity"), rowIndex);
					}
					getModel().setValue("srcfieldnumber", "", rowIndex); // 清空来源字段编码
					getModel().setValue("srcfieldname", "", rowIndex); // 清空来源字段名称
					getModel().setValue("matchcalculatetext", "", rowIndex); // 清空计算公式
					getModel().setValue("matchcalculateexc", "", rowIndex); // 清空计算公式
					getModel().setValue("matchcalculateexc_tag", "", rowIndex); // 清空计算公式
				}
			}
			break;
		case "calculatetext":// 计算公式字段分录或匹配维度分录
		case "matchcalculatetext": {
			String entryEntity = "matchcalculatetext".equals(actionId) ? "fieldmatchentry" : "columnentryentity";
			int row = this.getModel().getEntryCurrentRowIndex(entryEntity);
			// Only a non-blank returned string is applied, so closing the editor without
			// confirming leaves the row as it was. The convert types accepted here are "1", "4",
			// "5" and "6".
			if (returnData instanceof String && StringUtils.isNotBlank(returnData)) {
				String formulaJson = (String) returnData;
				String convertType = (String) this.getModel().getValue(getConvertType(entryEntity), row);
				if ("1".equals(convertType) || "4".equals(convertType) || "5".equals(convertType)
						|| "6".equals(convertType)) {
					setCurrentRowForCRFormula(formulaJson, row, entryEntity);
				}

			}
			break;
		}
		case "openDynamicObjectField":
			if (returnData != null) {
				Map<String, Object> result = (Map<String, Object>) returnData;
				String fieldparam = (String) result.get("fieldparam");
				String entryEntity = (String) result.get("entry");
				if (fieldparam != null && !"".equals(fieldparam)) {
					// A negative row index means addnew. One row is appended, and its index, the
					// last in the entry, becomes the target.
					int rowIndex = Integer.parseInt(result.get("rowIndex").toString());
					if (rowIndex < 0) {
						getModel().batchCreateNewEntryRow(entryEntity, 1);
						rowIndex = getModel().getEntryEntity(entryEntity).size() - 1;
					}
					setDataByFieldParam(fieldparam, rowIndex, result);
				}
			}
			break;
		case "reportrangefieldnumber":// 报表范围的回调
			if (returnData != null) {
				Map<String, Object> result = (Map<String, Object>) returnData;
				String fieldNumber = (String) result.get("fieldnumber");
				// Stores the chosen field and its name, then rebuilds the value combo. A null
				// fieldValue makes it fall back to the first option.
				getModel().setValue("reportrangefieldnumber", fieldNumber);
				getModel().setValue("reportrangefieldname", (String) result.get("fieldname")); // 缓存名称
				// 下拉选项
				initReportRangeFieldCombStatus(fieldNumber, null);
			}
			break;
		case "targetfieldnumber":// 数据集实体字段编码
			if (returnData != null) {
				Map<String, Object> result = (Map<String, Object>) returnData;
				String fieldNumber = (String) result.get("fieldnumber");
				int rowIndex = getModel().getEntryCurrentRowIndex("fieldmatchentry");
				getModel().setValue("targetfieldnumber", fieldNumber);
				getModel().setValue("targetfieldname", (String) result.get("fieldname"));// 缓存名称
				// A new target field also invalidates the current match row's formula.
				clearMatchEntryCalculteValue(rowIndex);
			}
			break;
		case "srcfieldnumber":// 匹配来源对象字段编码
			if (returnData != null) {
				int rowIndex = getModel().getEntryCurrentRowIndex("fieldmatchentry");
				// The field picker returns the bare field number. Its caption is looked up on the
				// row's source entity before both are stored.
				String fieldNumber = (String) returnData;
				DynamicObject entityExt = getExtEntityByMatchField(rowIndex);
				String entityNumber = (String) entityExt.getPkValue();
				String fieldCaption = ResourceCheckUtils.getFieldName(entityNumber, fieldNumber);
				getModel().setValue("srcfieldnumber", fieldNumber, rowIndex);
				getModel().setValue("srcfieldname", fieldCaption, rowIndex);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 清空匹配计算公式
	 * 
	 * @param rowIndex
	 */
	private void clearMatchEntryCalculteValue(int rowIndex) {
		getModel().setValue("matchcalculatetext", "", rowIndex);
		getModel().setValue("matchcalculateexc", "", rowIndex);
		getModel().setValue("matchcalculateexc_tag", "", rowIndex);
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// Only the first offending row is reported, and the whole deletion is cancelled. Row
		// numbers in the messages are 1-based.
		super.beforeDeleteRow(e);
		int[] rows = e.getRowIndexs();
		String entityName = e.getEntryProp().getName();
		if ("entryentitydscolumn".equalsIgnoreCase(entityName)) {// 数据集字段
			for (int row : rows) {
				// A data-set field cannot be deleted if it is system-preset. It also cannot be
				// deleted while a display row uses it, either directly or through refbasedataprop.
				if ((boolean) this.getModel().getValue("dsissyssetfield", row)) {
					String message = String.format(
							ResManager.loadKDString("第“%1$s”行，系统预设字段不允许删除。", "ReportExtModelFormPlugin_13",
									"mpscmm-msplan-formplugin", new Object[0]),
							(row + 1));
					this.getView().showTipNotification(message);
					e.setCancel(true);
					return;
				}
				String fieldNumber = (String) this.getModel().getValue("dsfieldnumber", row);
				String useFieldNumber = getDsFieldIsUsedField(fieldNumber);
				if (!kd.bos.util.StringUtils.isEmpty(useFieldNumber)) {// 此字段已经使用
					String message = String.format(ResManager.loadKDString(
							"第“%1$s”行，字段编码“%2$s”已经被显示分录字段“%3$s”使用。", "ReportExtModelFormPlugin_14",
							"mpscmm-msplan-formplugin", new Object[0]), (row + 1), fieldNumber, useFieldNumber);
					this.getView().showTipNotification(message);
					e.setCancel(true);
					return;
				}
			}
		}
		if ("entryentity".equalsIgnoreCase(entityName)) {// 扩展实体
			for (int row : rows) {
				// A data-source row cannot be deleted while a match row or a display row refers to
				// its number.
				String dsNumber = (String) this.getModel().getValue("dsnumber", row);
				String chkMsg = getDsNumerIsUsed(dsNumber);
				if (!kd.bos.util.StringUtils.isEmpty(chkMsg)) {// 已经被使用
					this.getView().showTipNotification(chkMsg);
					e.setCancel(true);
					return;
				}

			}
		}
	}

	/**
	 * Checks the match entry first and then the display entry. It returns the message for the
	 * first row found, or null when the number is empty or unused.
	 */
	private String getDsNumerIsUsed(String dsNumber) {
		if (kd.bos.util.StringUtils.isEmpty(dsNumber)) {
			return null;
		}
		DynamicObjectCollection coll = this.getModel().getEntryEntity("fieldmatchentry");
		if (coll != null && !coll.isEmpty()) {
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject dy = coll.get(i);
				String matchDsNumber = dy.getString("matchdsnumber");
				if (StringUtils.equals(dsNumber, matchDsNumber)) {
					return String.format(
							ResManager.loadKDString("数据源编码“%1$s”，已被匹配维度设置分录的第“%2$s”行使用，请先删除匹配维度分录数据。",
									"ReportExtModelFormPlugin_16", "mpscmm-msplan-formplugin", new Object[0]),
							dsNumber, (i + 1));
				}
			}
		}
		coll = this.getModel().getEntryEntity("columnentryentity");
		if (coll != null && !coll.isEmpty()) {
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject dy = coll.get(i);
				String matchDsNumber = dy.getString("srcdsnumber");
				if (StringUtils.equals(dsNumber, matchDsNumber)) {
					return String.format(
							ResManager.loadKDString("数据源编码“%1$s”，已被报表显示字段配置分录的第“%2$s”行使用，请先删除字段配置分录数据。",
									"ReportExtModelFormPlugin_17", "mpscmm-msplan-formplugin", new Object[0]),
							dsNumber, (i + 1));
				}
			}
		}
		return null;
	}

	/**
	 * 判断数据集字段是否已被显示分录字段使用，返回使用该字段的字段编码
	 * 
	 * @param srcFieldNumber
	 * @return
	 */
	private String getDsFieldIsUsedField(String srcFieldNumber) {
		// Returns the number of the first display row that uses the data-set field. A display row
		// uses it by having the same number, or through a base-data-property parameter whose
		// refbasedataprop names it. Rows with an empty or "{}" parameter are checked only by
		// number.
		if (kd.bos.util.StringUtils.isEmpty(srcFieldNumber)) {
			return null;
		}
		DynamicObjectCollection coll = this.getModel().getEntryEntity("columnentryentity");
		if (coll != null && !coll.isEmpty()) {
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject dy = coll.get(i);
				String fieldNumber = dy.getString("fieldnumber");
				if (StringUtils.equals(fieldNumber, srcFieldNumber)) {
					return fieldNumber;
				}
				// 如果是基础资料字段
				String fieldParam = dy.getString("fieldparam_tag");
				if (fieldParam == null || "".equals(fieldParam) || "{}".equals(fieldParam)) {
					continue;
				}
				JSONObject fieldParamJs = JSON.parseObject(fieldParam);
				if (ReportExtBuildTreeHelper.isBaseDataProp(fieldParamJs)) { // 如果是基础资料类型
					String baseDataField = fieldParamJs.getString("refbasedataprop");
					if (StringUtils.equals(baseDataField, srcFieldNumber)) {
						return fieldNumber;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 初始化枚举的下拉数据
	 * 
	 * @param fieldNumber
	 */
	private void initReportRangeFieldCombStatus(String fieldNumber, String fieldValue) {
		DynamicObject reportEntity = getReportEntity(false);
		String entityNumber = reportEntity == null ? "" : (String) reportEntity.getPkValue();
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
		String defValue = "";
		DynamicProperty prop = mainType.getProperty(fieldNumber);
		MulComboEdit combField = (MulComboEdit) this.getControl("reportrangefieldvalue");
		if (prop instanceof BooleanProp) { // 布尔枚举 是 或否
			List<ComboItem> list = new ArrayList<>(16);
			list.add(genCombItemData("0", ResManager.loadKDString("否", "ReportExtModelFormPlugin_21",
					"mpscmm-msplan-formplugin", new Object[0])));
			list.add(genCombItemData("1", ResManager.loadKDString("是", "ReportExtModelFormPlugin_22",
					"mpscmm-msplan-formplugin", new Object[0])));
			// 枚举的第一个默认值
			defValue = "0";
			combField.setComboItems(list);

		} else if (prop instanceof ComboProp) { // 下拉枚举
			List<ComboItem> list = new ArrayList<>(16);
			List<ValueMapItem> itemList = ((ComboProp) prop).getComboItems();
			Set<String> valueSet = new HashSet<>(16);
			for (ValueMapItem vi : itemList) {
				// add returns false for a value already seen, so later duplicates are dropped.
				// Example: values A, B, A give the options A and B, with default A.
				if (vi != null && valueSet.add(vi.getValue())) {
					list.add(genCombItemData(vi.getValue(), vi.getName().getLocaleValue()));
					if (StringUtils.isEmpty(defValue)) {
						defValue = vi.getValue();
					}
				}
			}
			combField.setComboItems(list);
		}
		this.getModel().setValue("reportrangefieldvalue", (fieldValue == null ? defValue : fieldValue));
		this.getView().updateView("reportrangefieldvalue");
	}

	private ComboItem genCombItemData(String keyString, String displayName) {
		ComboItem comboItem = new ComboItem();
		comboItem.setCaption(new LocaleString(displayName));
		comboItem.setValue(keyString);
		return comboItem;
	}

	/**
	 * The returned JSON carries fieldnumer and fieldname next to the parameters. These two go to
	 * their own columns and are removed before the rest is stored, as readable text in the plain
	 * column and as JSON in the _tag column. A new display row is marked dynamic unless the data
	 * set has a field with the same number.
	 */
	private void setDataByFieldParam(String fieldparam, int rowIndex, Map<String, Object> result) {
		String entryEntity = (String) result.get("entry");
		JSONObject fieldJsonObject = JSON.parseObject(fieldparam);
		this.getModel().setValue(getFieldNumber(entryEntity), fieldJsonObject.getString("fieldnumer"), rowIndex);
		this.getModel().setValue(getFieldName(entryEntity), fieldJsonObject.getString("fieldname"), rowIndex);
		this.getModel().setValue(getFieldType(entryEntity),
				(result.get("fieldtypedesc") == null ? "" : result.get("fieldtypedesc").toString()), rowIndex);
		fieldJsonObject.remove("fieldnumer");
		fieldJsonObject.remove("fieldname");
		String paramString = fieldJsonObject.toJSONString();
		this.getModel().setValue(getFieldParamB(entryEntity), ReportExtUtils.getSimpleText(paramString), rowIndex);
		this.getModel().setValue(getFieldParam(entryEntity), paramString, rowIndex);
		if ("addnew".equals(result.get("opentype").toString()) && !isDsColumnEntry(entryEntity)) {
			DynamicObject dsEntry = getDsDynamicField(this.getColumnFieldStr(rowIndex, getFieldNumber(entryEntity)));
			this.getModel().setValue("isdynamicfield", dsEntry == null ? true : false, rowIndex);
		}
	}

	/**
	 * Stores the full formula JSON, its expression and its description, then refreshes the text
	 * cell so the description shows at once.
	 */
	private void setCurrentRowForCRFormula(String formulaJson, int row, String entityNumber) {
		CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
		this.getModel().setValue(getCalcalateExcTag(entityNumber), formulaJson, row);
		this.getModel().setValue(getCalcalateExc(entityNumber), formula.getExpression(), row);
		String textField = getCalcalateText(entityNumber);
		this.getModel().setValue(textField, formula.getExprDesc(), row);
		this.getView().updateView(textField, row);
	}

	/**
	 * 获取件保存计算公式JSON的字段
	 * 
	 * @param entityNumber
	 * @return
	 */
	private String getCalcalateExcTag(String entityNumber) {
		// These four helpers map columnentryentity to the display entry's formula and convert-type
		// keys, and any other entry name to the match entry's keys.
		return isColumnEntry(entityNumber) ? "calculateexc_tag" : "matchcalculateexc_tag";
	}

	/**
	 * 获取件保存计算公式的字段
	 * 
	 * @param entityNumber
	 * @return
	 */
	private String getCalcalateExc(String entityNumber) {
		return isColumnEntry(entityNumber) ? "calculateexc" : "matchcalculateexc";
	}

	/**
	 * 获取计算公式文本
	 * 
	 * @param entityNumber
	 * @return
	 */
	private String getCalcalateText(String entityNumber) {
		return isColumnEntry(entityNumber) ? "calculatetext" : "matchcalculatetext";
	}

	/**
	 * 获取计算类型
	 * 
	 * @param entityNumber
	 * @return
	 */
	private String getConvertType(String entityNumber) {
		return isColumnEntry(entityNumber) ? "converttype" : "matchconverttype";
	}

	/**
	 * 获取扩展实体ListMap（数据源编码，数据源实体）
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getExtEntityList() {
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
		List<Map<String, Object>> list = new ArrayList<>(16);
		Set<String> dsNumberSet = new HashSet<>(16);
		if (coll == null || coll.isEmpty()) {
			return list;
		}
		for (DynamicObject dy : coll) {
			DynamicObject extentity = dy.getDynamicObject("extentity");
			String dsNumber = dy.getString("dsnumber");
			if (extentity == null || kd.bos.util.StringUtils.isEmpty(dsNumber)) {
				continue;
			}
			if (!dsNumberSet.add(dsNumber)) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("数据源编码“%1$s”存在重复项，请先处理。",
								"ReportExtModelFormPlugin_25", "mpscmm-msplan-formplugin", new Object[0]), dsNumber));
				return null;
			}
			Map<String, Object> map = new HashMap<>(16);
			map.put("number", dsNumber);
			map.put("extentity", extentity.getPkValue());
			map.put("extentityname", extentity.getString("name"));
			list.add(map);
		}
		return list;
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 给字段方案赋默认值
		String fieldType = "";
		// A blank fieldappid gets the app id of the form that opened this one. Its changed flag is
		// reset so that this default alone does not mark the record as modified.
		if (this.getModel().getValue("fieldappid") != null) {
			fieldType = (String) this.getModel().getValue("fieldappid");
		}
		if (StringUtils.isBlank(fieldType)) {
			this.getModel().setValue("fieldappid", this.getView().getFormShowParameter().getAppId());
			DynamicObject dy = this.getModel().getDataEntity(true);
			dy.getDataEntityState().setBizChanged(
					dy.getDataEntityType().getProperties().get("fieldappid").getOrdinal(),
					false);
		}
		// Combo options are set on the control at run time, so each bind rebuilds them and passes
		// the stored value so it is kept.
		initCombStatus();
	}

	private void initCombStatus() {
		DynamicObject reportEntity = getReportEntity(false);
		String fieldNumber = (String) this.getModel().getValue("reportrangefieldnumber");
		if (reportEntity != null && !kd.bos.util.StringUtils.isEmpty(fieldNumber)) {
			initReportRangeFieldCombStatus(fieldNumber, (String) this.getModel().getValue("reportrangefieldvalue"));
		}
	}

	private String getEntryEntityByDsNumber(String dsFieldNumber) {
		// Maps the data-source number field to its entry: srcdsnumber belongs to the display
		// entry, and any other key to the match entry.
		return "srcdsnumber".equals(dsFieldNumber) ? "columnentryentity" : "fieldmatchentry";
	}

	/**
	 * Returns the first data-source row with this number, or null. StringUtils.equals matches two
	 * nulls as well.
	 */
	private DynamicObject getEntryByDsNumber(String srcDsNumber) {
		DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
		if (coll == null || coll.isEmpty()) {
			return null;
		}
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject dy = coll.get(i);
			String dsNumber = dy.getString("dsnumber");
			if (StringUtils.equals(dsNumber, srcDsNumber)) {
				return dy;
			}
		}
		return null;
	}

	private DynamicObject getExtEntityByMatchField(int rowIndex) {
		return (DynamicObject) this.getModel().getValue("entrysrcentity", rowIndex);
	}

	/**
	 * 加载所有字段到数据集字段分录
	 * 
	 * @param reportEntity
	 */
	private void loadReportFieldToDsColumn(DynamicObject reportEntity) {
		MainEntityType mainType = MetadataServiceHelper.getDataEntityType((String) reportEntity.getPkValue());
		String formId = MetadataDao.getIdByNumber((String) reportEntity.getPkValue(), MetaCategory.Form);
		FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
		List<ControlAp<?>> controlAps = formMetadata.getItems();
		for (ControlAp<?> control : controlAps) {
			if (control instanceof EntryFieldAp) {
				EntryFieldAp ap = (EntryFieldAp) control;
				// 检测是否是表格字段
				if (!isEntryField(reportEntity, formMetadata, ap.getParentId())) {
					continue;
				}
				String fieldKey = ap.getKey();
				IDataEntityProperty prop = mainType.getProperties().get(fieldKey);
				if (prop == null) {
					continue;
				}
				addToDsColumn(prop);
			}
		}
		addOrgFieldByBomExt(reportEntity);
	}

	/**
	 * Each row stores the field's number, its current-locale display name, its metadata type, and
	 * its parameter JSON both as readable text and as the raw JSON that the other methods parse.
	 */
	private void addToDsColumn(IDataEntityProperty prop) {
		String fieldNumber = prop.getName();
		String fieldName = prop.getDisplayName().getLocaleValue();
		String jsonParam = ReportExtUtils.buildJsonByProp(prop, false);
		int rowIndex = this.getModel().createNewEntryRow("entryentitydscolumn");
		this.getModel().setValue("dsfieldnumber", fieldNumber, rowIndex);
		this.getModel().setValue("dsfieldname", fieldName, rowIndex);
		this.getModel().setValue("dsdatatype", BillFieldEntityHelper.getMetaDataFieldType((DynamicProperty) prop),
				rowIndex);
		this.getModel().setValue("dsfieldparam", ReportExtUtils.getSimpleText(jsonParam), rowIndex);
		this.getModel().setValue("dsfieldparam_tag", jsonParam, rowIndex);
	}

	/**
	 * 检测是否是分录字段
	 * 
	 * @param reportEntity
	 * @param formMetadata
	 * @param parentId
	 * @return
	 */
	private boolean isEntryField(DynamicObject reportEntity, FormMetadata formMetadata, String parentId) {
		// True only when the parent control exists and its key equals the report's list entry key,
		// ignoring case.
		String entryAp = getReportEntryEntity(reportEntity);
		ControlAp<?> cap = formMetadata.getItem(parentId);
		return cap != null && entryAp.equalsIgnoreCase(cap.getKey());
	}

	/**
	 * 获取报表对象的分录key
	 * 
	 * @param reportEntity
	 * @return
	 */
	public String getReportEntryEntity(DynamicObject reportEntity) {
		// Returns the same key for every report entity; the argument is not read.
		return "reportlistap";
	}

	/**
	 * 增加组织字段到字段列
	 * 
	 * @param reportEntity
	 */
	private void addOrgFieldByBomExt(DynamicObject reportEntity) {
		// Only pdm_batchbomforwardsearch and pdm_batchbombacksearch get the extra org data-set
		// field; for any other report this returns at once.
		String reportEntityNumber = (String) reportEntity.getPkValue();
		if (!(("pdm_batchbomforwardsearch".equals(reportEntityNumber))
				|| ("pdm_batchbombacksearch".equals(reportEntityNumber)))) {
			return;
		}
		// Fixed parameter JSON for a base-data field on bos_org, in the same shape that
		// addToDsColumn stores in dsfieldparam_tag.
		String jsonParam = "{\"refprop\":\"number,name\",\"fieldtype\":\"G\",\"entityobject\":\"bos_org\",\"displayprop\":\"name\"}";
		int rowIndex = this.getModel().createNewEntryRow("entryentitydscolumn");
		this.getModel().setValue("dsfieldnumber", "org", rowIndex);
		this.getModel().setValue("dsfieldname", ResManager.loadKDString("生产组织", "ReportExtModelFormPlugin_23",
				"mpscmm-msplan-formplugin", new Object[0]), rowIndex);
		this.getModel().setValue("dsdatatype", ResManager.loadKDString("基础资料", "ReportExtModelFormPlugin_24",
				"mpscmm-msplan-formplugin", new Object[0]), rowIndex);
		this.getModel().setValue("dsfieldparam", ReportExtUtils.getSimpleText(jsonParam), rowIndex);
		this.getModel().setValue("dsfieldparam_tag", jsonParam, rowIndex);

	}

	
}
