/*
 * Edit-form plugin for a priority model bill. It keeps the model's dimension rows (entryentity) in
 * step with the chosen priority type, and lets the user bind each row to a field or condition of a
 * chosen demand bill. Choosing a priority type rebuilds the rows from that type's entries and
 * looks up a matching priority definition for each row; unsubmitting re-syncs the existing rows
 * against the type. Clicks on fieldflag, conditiondesc and dbfield open modal pickers.
 * closedCallBack then writes each picker's result back into the current row or the header, routed
 * by the callback action ids declared below.
 */
package kd.mpscmm.msplan.formplugin.prioritymodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.colsAssist.DemandSelectStrategy;
import kd.mpscmm.common.colsAssist.IColsSelectStrategy;
import kd.mpscmm.common.colsAssist.MetaHelper;
import kd.mpscmm.common.enums.ElementTypeEnum;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.formplugin.ResourceRigisterConfigEdit;

/**
 * 优先级模型单据插件类
 */
public class MsplanPriorityModelEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Form id of the single-field picker that showBillFieldForm opens with the serialized bill
     * field tree.
     */
    private static final String FORMID_SELECTFIELD = "msplan_billfieldselect";

    /**
     * Custom parameter key under which the serialized field tree JSON is handed to the field
     * picker.
     */
    public static final String CUSTPARAM_TREENODES = "treenodes";
    /**
     * Callback action id for the field picker; closedCallBack uses it to write fieldname and
     * fieldflag into the current row.
     */
    public static final String CALLBACK_TREENODES = "callback_treenodes";
    /**
     * Callback action id for the condition editor; closedCallBack routes its result to
     * closedCallBackByFunction.
     */
    public static final String CALLBACK_CONDITION = "callback_condition";

    /**
     * Header field holding a one-letter code derived from the app id in setAppIdParam, or the raw
     * app id when no code matches.
     */
    public static final String FIELDTYPE="fieldtype";

    /**
     * Callback action id for the date-field dimension picker that fills the header dbfield and
     * dbfieldval.
     */
    private static final String SPSELECTDIMENSION_CALLBACK = "spselectdimension_callback";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("fieldflag", "conditiondesc");
        BasedataEdit demandBill = this.getControl("demandbill");
        //为了过滤出指定分组下的单据
        demandBill.addBeforeF7SelectListener(this);
        demandBill.addAfterF7SelectListener(this);

        TextEdit dbField = this.getControl("dbfield");
        dbField.addButtonClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String name = control.getKey();
        // Read before the branch; it can be negative when no row is selected, and the field and
        // condition branches pass it on unchecked.
        int currentIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if ("fieldflag".equals(name) && this.getModel().getValue("demandbill") != null) {
            //字段选择
            DynamicObject demandBill = (DynamicObject) this.getModel().getValue("demandbill");
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(demandBill.getString("id"));
            //单据树生成参数
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainEntityType);
            parameter.setIncludePKField(true);
            parameter.setOnlyPhysicsField(true);
            String elementType = (String) this.getModel().getValue("elementtype", currentIndex);
            // The row's element type picks the property kind passed to the picker as the match
            // filter: "0" uses an integer property, "1" a date property, and "2" a base data
            // property of the row's element object. For "2" with no element object, and for any
            // other type, no picker opens.
            if ("0".equals(elementType)) {
                this.showFieldForm(parameter, new IntegerProp());
            } else if ("1".equals(elementType)) {
                this.showFieldForm(parameter, new DateProp());
            } else if ("2".equals(elementType)) {
                if (this.getModel().getValue("elementobject", currentIndex) != null) {
                    DynamicObject elementObj = (DynamicObject) this.getModel().getValue("elementobject", currentIndex);
                    BasedataProp basedataProp = new BasedataProp();
                    basedataProp.setBaseEntityId(elementObj.getString("id"));
                    this.showFieldForm(parameter, basedataProp);
                }
            }
        } else if ("fieldflag".equals(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("需求单据为空，请先维护需求单据。", "MsplanPriorityModelEditPlugin_1", "mpscmm-msplan-formplugin"));
        } else if ("conditiondesc".equals(name) && this.getModel().getValue("demandbill") != null){
            DynamicObject entity = (DynamicObject)this.getModel().getValue("demandbill");
            MainEntityType mainType = ControlUtil.getMainEntityType(entity);
            // Starts empty so the condition editor opens blank when the row has no stored
            // condition JSON yet.
            String conditionJson = "";
            if (this.getModel().getValue("pentryfruncondition_tag", currentIndex) != null) {
                conditionJson = (String) this.getModel().getValue("pentryfruncondition_tag", currentIndex);
            }
            if (mainType != null) {
                // Passing an empty element type makes getRequireBillCols use the default demand
                // column strategy, so the editor sees the bill's full column tree.
                TreeNode billTreeNode = this.getRequireBillCols("", mainType);
                String fldNodes = SerializationUtils.toJsonString(billTreeNode);
                showConditionForm(conditionJson, mainType.getName(), false, fldNodes, CALLBACK_CONDITION);
            }
        } else if ("dbfield".equals(name)) {
            if (this.getModel().getValue("demandbill") != null) {
                DynamicObject elementObject = (DynamicObject) this.getModel().getValue("demandbill");
                String billNumber = elementObject.getString("number");
                // The current selection is passed along so the picker can preselect it.
                String selectField = (String) this.getModel().getValue("dbfieldval");
                openSelectDimensionView(billNumber, selectField, SPSELECTDIMENSION_CALLBACK);
            } else {
                String message = String.format(ResManager.loadKDString("需求单据为空，请先维护需求单据。", "MsplanPriorityModelEditPlugin_1", "mpscmm-msplan-formplugin"));
                this.getView().showTipNotification(message);
            }
        }
    }

    /**
     * 字段选择打开视图(单选)
     * @param billNumber
     * @param selectField
     * @param callBackActionId
     */
    private void openSelectDimensionView(String billNumber, String selectField, String callBackActionId) {
        // Opens the dimension picker in single-select mode for the bill with the given number,
        // offering only fields of type java.util.Date. The chosen map comes back through
        // closedCallBack under callBackActionId.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_fielddimension");
        showParameter.getCustomParams().put("entityId", billNumber);
        showParameter.getCustomParams().put("fieldKeyValues", selectField);
        showParameter.getCustomParams().put("isshowall", true);
        showParameter.getCustomParams().put("issingleselect", true);
        showParameter.getCustomParams().put("allowtypes", "java.util.Date");
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();

        if ("unsubmit".equals(operateKey)) {

            Object prioritytype = this.getModel().getValue("prioritytype");
            if (prioritytype != null) {

                // Maps the priority type entry id to its entry. Rows that match an entry are taken
                // out of the map, so whatever remains afterwards is appended as a new row.
                Map<Long, DynamicObject> existEntry = new HashMap<>(16);
                List<DynamicObject> removeIds = new ArrayList<>(16);
                DynamicObject mrp_priority_type = BusinessDataServiceHelper.loadSingle(((DynamicObject) prioritytype).getPkValue(), "mrp_priority_type");
                DynamicObjectCollection entryentity = mrp_priority_type.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : entryentity) {
                    existEntry.put(dynamicObject.getLong("id"), dynamicObject);
                }
                DynamicObjectCollection modelEntries = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject dynamicObject : modelEntries) {
                    // elementid holds the id of the priority type entry that the row was created
                    // from (see the propertyChanged rebuild).
                    Long elementid = dynamicObject.getLong("elementid");
                    //控制优先级类型维度
                    if (existEntry.containsKey(elementid)) {
                        DynamicObject priorityObject = existEntry.get(elementid);
                        String elementtype = dynamicObject.getString("elementtype");
                        String priorityElementType = priorityObject.getString("elementtype");
                        dynamicObject.set("elementname", priorityObject.get("elementname"));
                        dynamicObject.set("elementtype", priorityObject.get("elementtype"));
                        dynamicObject.set("elementobject", priorityObject.get("elementobject"));
                        dynamicObject.set("sort", priorityObject.get("sort"));
                        //优先级类型发生变化，字段和字段标识置空
                        if (!elementtype.equals(priorityElementType)) {
                            dynamicObject.set("fieldflag", "");
                            dynamicObject.set("fieldname", "");
                        }
                    } else {
                        removeIds.add(dynamicObject);
                    }
                    //重复的元素维度
                    existEntry.remove(elementid);
                }
                //删除已经不存在与模型的维度
                for (DynamicObject remove : removeIds) {
                    modelEntries.remove(remove);
                }
                //新增模型中为创建的维度
                for (Map.Entry<Long, DynamicObject> mapEntry : existEntry.entrySet()) {
                    DynamicObject priorityObject = mapEntry.getValue();
                    DynamicObject dynamicObject = modelEntries.addNew();
                    dynamicObject.set("elementname", priorityObject.get("elementname"));
                    dynamicObject.set("elementtype", priorityObject.get("elementtype"));
                    dynamicObject.set("elementobject", priorityObject.get("elementobject"));
                    dynamicObject.set("elementid", priorityObject.get("id"));
                    dynamicObject.set("sort", priorityObject.get("sort"));
                }
            }
            this.getView().updateView();
        }
    }

    private void showConditionForm(String conditionJson, String entityNumber, boolean onlyHeadFields, String fieldNodes, String sourceCtrlKey) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("onlyheadfield", String.valueOf(onlyHeadFields));
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取需求单据列，作为公式编辑器入参
     * @param elementType
     * @param mainEntityType
     * @return
     */
    private TreeNode getRequireBillCols(String elementType, MainEntityType mainEntityType){
        // Returns the column tree of the bill for the formula editor. A blank elementType uses the
        // default demand strategy. The QTY, DATE and ENTITY enum values (compared ignoring case)
        // switch to the matching filtered strategy below, and any other value keeps the default.
        IColsSelectStrategy strategy = new DemandSelectStrategy();
        if(StringUtils.isBlank(elementType)){
            return new MetaHelper(strategy, mainEntityType).buildTree("");
        }

        if(StringUtils.equalsIgnoreCase(ElementTypeEnum.QTY.getValue(), elementType)){
            strategy = new QtyColStrategy();
        }else if(StringUtils.equalsIgnoreCase(ElementTypeEnum.DATE.getValue(), elementType)){
            strategy = new DateColStrategy();
        }else if(StringUtils.equalsIgnoreCase(ElementTypeEnum.ENTITY.getValue(), elementType)){
            strategy = new EntityColStrategy();
        }
        return new MetaHelper(strategy, mainEntityType).buildTree("");
    }

    /**
     * Column strategy that accepts only quantity properties, and returns an empty set from
     * getNeedColsOfBaseData for any base data property.
     */
    private static class QtyColStrategy extends DemandSelectStrategy{
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof QtyProp;
        }

        public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }

    /**
     * Column strategy that accepts date and date-time properties, and returns an empty set from
     * getNeedColsOfBaseData for any base data property.
     */
    private static class DateColStrategy  extends DemandSelectStrategy{
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof DateProp || pro instanceof  DateTimeProp;
        }

        public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }

    /**
     * Column strategy that accepts base data properties, and returns an empty set from
     * getNeedColsOfBaseData for any base data property.
     */
    private static class EntityColStrategy  extends DemandSelectStrategy{
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof BasedataProp;
        }

        public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }

    private void showFieldForm(BillTreeBuildParameter parameter, IDataEntityProperty property) {
        // Builds the bill tree restricted to fields matching property, serializes it to JSON, and
        // opens the picker with the field-picker callback id.
        TreeNode srcBillNode = this.buildBillTreeNodes(parameter, property);
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        this.showBillFieldForm(nodesJson, CALLBACK_TREENODES);
    }

    private void showBillFieldForm(String nodesJson, String custumparam) {
        // The picker receives the tree JSON under CUSTPARAM_TREENODES. Its return value arrives in
        // closedCallBack under the given action id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        showParameter.getCustomParams().put(CUSTPARAM_TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, custumparam));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, IDataEntityProperty property) {
        // This call mutates the caller's parameter, so the same parameter object carries the last
        // matched property afterwards.
        MainEntityType mainType = parameter.getMainType();
        parameter.setMatchedProperty(property);
        // The root node has an empty id, so every top-level field node gets "" as its parent id.
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldTreeNodes(parameter);
        // The first pass indexes all nodes by id, so the second pass can link a child even when it
        // is listed before its parent.
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }
        for (TreeNode node : fldNodes) {
            TreeNode parentNode = nodeMap.get(node.getParentid());
            // Nodes whose parent is not among the returned nodes are attached to the bill root.
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }
        return billNode;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //handle the old data
        String fieldType = "";
        if(this.getModel().getValue(FIELDTYPE) != null) {
            fieldType = (String) this.getModel().getValue(FIELDTYPE);
        }
        if(StringUtils.isBlank(fieldType)) {
            this.setAppIdParam(this.getView().getFormShowParameter().getAppId());
        }

        String status = String.valueOf(this.getModel().getValue("status"));
        if ("A".equals(status) || "B".equals(status)) {
            DynamicObject priorityType = (DynamicObject) this.getModel().getValue("prioritytype");
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
            // Without a priority type or entry collection there is nothing to match, so the rest
            // of the method is skipped.
            if (priorityType == null || dynamicObjectCollection == null) {
                return;
            }

            Set<String> elementIds = new HashSet<>(16);
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject elementObject = dynamicObject.getDynamicObject("elementobject");
                if (elementObject != null) {
                    elementIds.add(elementObject.getString("id"));
                }
            }

            // Key is "<element object id> - <element name>". For example, object 1001 with name
            // "Urgent" gives "1001 - Urgent", mapped to the definition id. If two definitions
            // share a key, the last row read wins.
            Map<String, Long> defineMap = new HashMap<>(16);
            QFilter typeFilter = new QFilter("prioritytype", QCP.equals, priorityType.getLong("id"));
            QFilter entityFilter = new QFilter("elementobject", QCP.in, elementIds);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(MsplanPriorityModelEditPlugin.class.getName(), "msplan_priority_define", "id, elementname, elementobject", new QFilter[] {typeFilter, entityFilter}, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    defineMap.put(row.getString("elementobject") + " - " + row.getString("elementname"), row.getLong("id"));
                }
            }

            // rowIndex advances for every row, including rows without an element object, so it
            // stays aligned with the model's row indexes.
            int rowIndex = 0;
            // Values are set between beginInit and endInit, so they are written as initialization.
            // The entry grid is refreshed explicitly afterwards.
            this.getModel().beginInit();
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject entity = dynamicObject.getDynamicObject("elementobject");
                if (entity != null) {
                    String elementname = dynamicObject.getString("elementname");
                    String elementObject = entity.getString("id");
                    // Rows without a matching definition keep their current prioritydefine value.
                    if(defineMap.get(elementObject + " - " + elementname) != null){
                        this.getModel().setValue("prioritydefine", defineMap.get(elementObject + " - " + elementname), rowIndex);
                    }
                }
                rowIndex++;
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill always gets its fieldtype recomputed from the current app id, overwriting
        // the copied value.
        this.setAppIdParam(this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        if ("prioritytype".equals(propertyName) && this.getModel().getValue("prioritytype") != null) {
            // Existing rows are dropped first, so the rebuilt rows mirror the type's entries one
            // for one, in the type's entry order.
            this.getModel().deleteEntryData("entryentity");
            DynamicObject priorityType = (DynamicObject) this.getModel().getValue("prioritytype");
            DynamicObjectCollection dynamicObjectCollection = priorityType.getDynamicObjectCollection("entryentity");

            Set<String> elementIds = new HashSet<>(16);
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject elementObject = dynamicObject.getDynamicObject("elementobject");
                if (elementObject != null) {
                    elementIds.add(elementObject.getString("id"));
                }
            }

            // Same "<object id> - <name>" lookup as in afterBindData, used here to prefill
            // prioritydefine on the new rows.
            Map<String, Long> defineMap = new HashMap<>(16);
            QFilter typeFilter = new QFilter("prioritytype", QCP.equals, priorityType.getLong("id"));
            QFilter entityFilter = new QFilter("elementobject", QCP.in, elementIds);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(MsplanPriorityModelEditPlugin.class.getName(), "msplan_priority_define", "id, elementname, elementobject", new QFilter[] {typeFilter, entityFilter}, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    defineMap.put(row.getString("elementobject") + " - " + row.getString("elementname"), row.getLong("id"));
                }
            }

            int rowIndex = 0;
            this.getModel().beginInit();
            // All column values are collected into one setter by row index and then created in a
            // single batch. elementid keeps the source entry id, which the unsubmit sync matches
            // on.
            TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                long elementEntryId = dynamicObject.getLong("id");
                tableValueSetter.set("elementid", elementEntryId, rowIndex);
                String elementname = dynamicObject.getString("elementname");
                tableValueSetter.set("elementname", elementname, rowIndex);
                String elementType = dynamicObject.getString("elementtype");
                tableValueSetter.set("elementtype", elementType, rowIndex);
                String sort = dynamicObject.getString("sort");
                tableValueSetter.set("sort", sort, rowIndex);
                // Rows without an element object get neither elementobject nor prioritydefine set.
                String elementObject = "";
                if(dynamicObject.get("elementobject") != null) {
                    DynamicObject entity = dynamicObject.getDynamicObject("elementobject");
                    elementObject = entity.getString("id");
                    tableValueSetter.set("elementobject", elementObject, rowIndex);
                    if(defineMap.get(elementObject + " - " + elementname) != null){
                        tableValueSetter.set("prioritydefine", defineMap.get(elementObject + " - " + elementname), rowIndex);
                    }
                }
                tableValueSetter.set("validfrom", dynamicObject.get("validfrom"), rowIndex);
                tableValueSetter.set("validend", dynamicObject.get("validend"), rowIndex);
                rowIndex++;
            }
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", tableValueSetter);
            this.getModel().endInit();

            this.getView().updateView("entryentity");
        } else if ("prioritytype".equals(propertyName)) {
            //如果优先级类型发生变更，维度条目也跟着修改
            this.getModel().deleteEntryData("entryentity");
        } else if ("demandbill".equals(propertyName)) {
            int rowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < rowCount; i++) {
                this.getModel().setValue("fieldflag", "", i);
                this.getModel().setValue("fieldname", "", i);
            }
        } else if ("fieldflag".equals(propertyName)) {
            // Acts on the current row, which is the row the field picker just wrote to.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            String fieldflag = "";
            if (this.getModel().getValue("fieldflag", rowIndex) != null) {
                fieldflag = (String) this.getModel().getValue("fieldflag", rowIndex);
            }
            if (StringUtils.isBlank(fieldflag)) {
                this.getModel().setValue("fieldflag", "", rowIndex);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (CALLBACK_TREENODES.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            // The returned field id is resolved against the current demand bill's metadata to
            // build the full caption shown in fieldname.
            String fieldId = (String) closedCallBackEvent.getReturnData();
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject demanbill = (DynamicObject) this.getModel().getValue("demandbill");
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(demanbill.getString("id"));
            String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(mainEntityType, fieldId);
            // fieldname is set before fieldflag, so when the fieldflag change event runs the
            // caption is already in place.
            this.getModel().setValue("fieldname", fieldCaption, rowIndex);
            this.getModel().setValue("fieldflag", fieldId, rowIndex);
        } else if (CALLBACK_CONDITION.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            this.closedCallBackByFunction(closedCallBackEvent.getReturnData());
        } else {
            Object returnData = closedCallBackEvent.getReturnData();
            // The dimension picker returns a map from field key to its text. Keys are joined with
            // commas into dbfieldval, and values are joined with a full-width semicolon into
            // dbfield. Example: {"entryentity.billdate": "Date"} gives dbfieldval
            // "entryentity.billdate" and dbfield "Date".
            if (!StringUtils.isBlank(returnData) && returnData instanceof Map && SPSELECTDIMENSION_CALLBACK.equals(actionId)) {
                Map<String, String> data  = (Map<String, String>)returnData;
                String keys = String.join(",", data.keySet());
                String jsonData = String.join("；", data.values());
                this.getModel().setValue("dbfieldval", keys);
                this.getModel().setValue("dbfield", jsonData);
            }
        }
    }

    private void closedCallBackByFunction(Object returnData) {
        // The condition JSON is stored as-is in the hidden tag field, and its expression
        // description is shown in conditiondesc. The condition is parsed even when no row is
        // current, but nothing is written in that case.
        String json = String.valueOf(returnData);
        int row=this.getModel().getEntryCurrentRowIndex("entryentity");
        CRCondition condition = SerializationUtils.fromJsonString(json,CRCondition.class);
        if (row >= 0) {
            this.getModel().setValue("pentryfruncondition_tag", json, row);
            this.getModel().setValue("conditiondesc",condition.getExprDesc() , row);
        }

    }

    /**
     * 单据名称只显示需求单据，所以弹出单据列表的时候，过滤
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Limits the demand bill lookup to entity numbers under the fixed design parent id passed
        // below, plus four named bill numbers.
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("demandbill".equals(propertyName)) {
            //指定分组下的单据，再加上固定的几种单据
            List<String> entityList = this.getEntityList("0P89LIWGDWP7");
            entityList.add("mrp_pls_order");
            entityList.add("mps_pls_order");
            entityList.add("mps_unscheduledorders");
            entityList.add("pfcs_unscheduledorders");
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("number", QCP.in, entityList));
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Fills the header's default date dimension after a demand bill is chosen, or clears it
        // when the bill is emptied.
        Object srcObj = afterF7SelectEvent.getSource();
        if (srcObj instanceof BasedataEdit) {
            BasedataEdit bde=(BasedataEdit)srcObj;
            String propertyName=bde.getKey();
            if ("demandbill".equals(propertyName)) {
                Object db=this.getModel().getValue("demandbill");
                if(db==null){
                    this.getModel().setValue("dbfield", null);
                    this.getModel().setValue("dbfieldval",null);
                }else{
                    DynamicObject obj = (DynamicObject) this.getModel().getValue("demandbill");
                    MainEntityType mt = MetadataServiceHelper.getDataEntityType(obj.getString("id"));
                    // The default applies only to bills with an entryentity. If that entity has no
                    // billdate property, both fields are set to empty strings. If there is no
                    // entryentity, dbfield and dbfieldval keep their previous values.
                    EntityType et= mt.getAllEntities().get("entryentity");
                    if(et != null){
                        String txt="", val="";
                        if(et.getProperty("billdate") != null){
                            DynamicProperty dp = et.getProperty("billdate");
                            txt= dp.getDisplayName().getLocaleValue();
                            // The stored value uses the "entryentity.<field>" form, matching the
                            // keys the dimension picker returns.
                            val = "entryentity." + dp.getName();
                        }
                        this.getModel().setValue("dbfield", txt);
                        this.getModel().setValue("dbfieldval", val);
                    }
                }
                this.getView().updateView("dbfield");
            }
        }
    }

    /**
     * 获取分类下面的实体
     * @param typeId
     * @return
     */
    private List<String> getEntityList(String typeId) {
        // Reads entity numbers from the metadata design table for the given parent id. The list is
        // a mutable ArrayList, so beforeF7Select can append its fixed numbers.
        String oql = "select fnumber from T_META_ENTITYDESIGN where fparentid = '" + typeId + "'";
        try (DataSet dataSet = DB.queryDataSet(ResourceRigisterConfigEdit.class.getName(), DBRoute.meta,  oql)) {

            List<String> list = new ArrayList<>(16);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fid = (String) row.get("fnumber");
                list.add(fid);
            }
            return list;
        }
    }

    /**
     * Maps the app id to a fieldtype code: "mds" to A, "mrp" to B, "sfc" to C, and "msplan" or
     * "msmpmm" to D. Any other value, including null, is stored as given.
     */
    private void setAppIdParam(String param) {
        if("mds".equals(param)) {
            this.getModel().setValue(FIELDTYPE, "A");
        }else if("sfc".equals(param)) {
            this.getModel().setValue(FIELDTYPE, "C");
        }else if("mrp".equals(param)) {
            this.getModel().setValue(FIELDTYPE, "B");
        }else if("msplan".equals(param) || "msmpmm".equals(param)) {
            this.getModel().setValue(FIELDTYPE, "D");
        }else{
            this.getModel().setValue(FIELDTYPE,param);
        }
    }
}
