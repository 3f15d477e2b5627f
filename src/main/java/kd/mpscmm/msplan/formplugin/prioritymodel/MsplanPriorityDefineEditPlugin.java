/*
 * A form plugin for maintaining priority definition data, where each entry row points to a
 * master-data record whose entity type is chosen per document in "elementobject". getEntityType
 * and refreshEntityType retarget the entry's "dataid" basedata property to that entity. The F7
 * pickers are limited to the entities configured on the priority type. Up to fifteen text columns,
 * name1 to name15, are filled with field values of the picked records. The page cache keys
 * "elementval" (entity id to comma-separated field list) and "currentfields" (the list now shown)
 * carry state from propertyChanged and afterBindData to afterF7Select.
 */
package kd.mpscmm.msplan.formplugin.prioritymodel;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 优先级定义数据维护表单插件
 */
public class MsplanPriorityDefineEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Field key written by setAppIdParam and read in afterBindData to decide whether a default is
     * needed.
     */
    public static final String FIELDTYPE = "fieldtype";

    @Override
    public void registerListener(EventObject e) {
        // Both the element-object and master-data controls report to this plugin. beforeF7Select
        // and afterF7Select tell them apart by property name or control key.
        super.registerListener(e);
        BasedataEdit elementobjectEdit = super.getControl("elementobject");
        elementobjectEdit.addBeforeF7SelectListener(this);
        elementobjectEdit.addAfterF7SelectListener(this);
        BasedataEdit dataIdEdit = super.getControl("dataid");
        dataIdEdit.addAfterF7SelectListener(this);
        dataIdEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Reloading the dataid objects against the current element entity before binding lets rows
        // show records of that entity. updateEntryCache then pushes the reloaded rows to the entry
        // cache the view binds to.
        DynamicObject data = getModel().getDataEntity();
        refreshEntryData(data);
        /* 提交分录缓存数据 */
        getModel().updateEntryCache(data.getDynamicObjectCollection("entryentity"));
    }

    /**
     * 复制数据后事件
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // fieldtype is reset from the app id on every copy, whatever the source document held.
        setAppIdParam( getView().getFormShowParameter().getAppId());
        DynamicObject data = getModel().getDataEntity();
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
        FormShowParameter fp = getView().getFormShowParameter();
        if (entrys != null && (fp instanceof BillShowParameter)) {
            BillShowParameter bp = ((BillShowParameter) fp);
            // 加载源单据，按行号补回未复制过来的主数据ID
            DynamicObject src = BusinessDataServiceHelper.loadSingle(bp.getPkId(), data.getDynamicObjectType().getName(), "id, entryentity.id, entryentity.dataid");
            for(int i = 0; i < entrys.size(); i++) {
                Long old = (Long) entrys.get(i).getLong("dataid_id");
                // Only rows whose id reads as 0 after copying are filled. Rows that kept a value
                // are left alone.
                if (old == 0) {
                    entrys.get(i).set("dataid_id", src.getDynamicObjectCollection("entryentity").get(i).getLong("dataid_id"));
                }
            }
        }
    }

    /**
     * 刷新实体视图，用于初始化、保存单据之前
     * @param data
     */
    private void refreshEntryData(DynamicObject data) {
        MainEntityType mainET = (MainEntityType) data.getDataEntityType();
        /* 刷新客户端代理对实体的类型 */
        refreshEntityType(mainET);
        // With no element object or no entry collection there is nothing to reload, but the type
        // refresh above has already run.
        if (data.get("elementobject") == null || data.get("entryentity") == null) {
            return;
        }
        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
        DynamicObject elementObject = data.getDynamicObject("elementobject");
        /* 按要素对象实体从缓存加载分录主数据 */
        Set<Object> targetIds = new HashSet<>();
        for(DynamicObject entry : entrys) {
            targetIds.add(entry.get("dataid_id"));
        }
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(targetIds.toArray(), elementObject.getString("id"));
        for(DynamicObject entry : entrys) {
            entry.set("dataid", dataMap.get(entry.get("dataid_id")));
        }
    }

    /**
     * 初始化表格列、字段类型及要素值名称下拉
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // All fifteen dynamic columns are hidden first; only the first N used by the current
        // element object are shown again below.
        setVisible(15, false);
        // 初始化优先级类型维护要素
        if(getModel().getValue("prioritytype") != null && getModel().getValue("elementobject") != null) {
            DynamicObject priorityType = (DynamicObject) getModel().getValue("prioritytype");
            DynamicObjectCollection dynamicObjectCollection = priorityType.getDynamicObjectCollection("entryentity") == null ? new DynamicObjectCollection()
                    : priorityType.getDynamicObjectCollection("entryentity");
            String elementObject = "";
            // Maps each element-object entity id to its "elementval" text, taking only
            // priority-type entries of element type "2" that have an element object. A later entry
            // with the same entity id overwrites an earlier one.
            Map<String, String> fieldMap = new HashMap<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String elementtype = dynamicObject.getString("elementtype");
                if ("2".equals(elementtype) && dynamicObject.get("elementobject") != null) {
                    DynamicObject element = dynamicObject.getDynamicObject("elementobject");
                    elementObject = element.getString("id");
                    String fieldValues =  dynamicObject.getString("elementval");
                    fieldMap.put(elementObject, fieldValues);
                }
            }
            getPageCache().put("elementval", JSON.toJSONString(fieldMap));
            DynamicObject elementEntity = (DynamicObject)getModel().getValue("elementobject");
            String entityId = elementEntity.getString("id");
            String fieldValue = fieldMap.get(entityId);
            // For example, "number,name,model,spec" becomes [model, spec], which shows name1 and
            // name2 with those fields' captions.
            List<String> fieldList = getFieldList(fieldValue);
            /* 存储当前填充的表单字段列表 */
            getPageCache().put("currentfields", JSON.toJSONString(fieldList));
            setVisible(fieldList.size(), true);
            setEntryColCaption(entityId, fieldList);
            // Fills the dynamic columns for every loaded row, from index 0 up to the row count.
            fillTable(entityId, fieldList, 0, getModel().getEntryRowCount("entryentity"));
        }
        String fieldType = "";
        if (this.getModel().getValue("fieldtype") != null) {
            fieldType = (String) this.getModel().getValue("fieldtype");
        }
        //字段类型为空时按应用设置
        if (StringUtils.isBlank(fieldType)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String appId = formShowParameter.getAppId();
            setAppIdParam(appId);
        }
        // 动态设置要素值名称字段下拉里面内容
        configElementNameControl();
    }

    /**
     * 获得字段列表,且将number,name及空字段去除
     * @param fieldValue
     * @return List<String>
     */
    private List<String> getFieldList(String fieldValue) {
        // Null is treated as empty, which yields an empty list after the blank entry is removed.
        if (fieldValue==null) {
            fieldValue = "";
        }
        // String.split drops trailing empty pieces, and List.remove(Object) removes only the first
        // match. For example, "number,name,model,,spec" gives [number, name, model, "", spec],
        // then [model, spec].
        String[] fieldValues = fieldValue.split("[,]");
        List<String> fieldLists = Arrays.stream(fieldValues).collect(Collectors.toList());
        fieldLists.remove("number");
        fieldLists.remove("name");
        fieldLists.remove("");
        return fieldLists;
    }

    /**
     * 设值字段是否可见
     * @param length
     * @param flag
     */
    private void setVisible(int length, boolean flag) {
        // Builds the control keys name1 to name{length}. For example, length 3 gives name1, name2
        // and name3.
        String[] fields = new String[length];
        for (int i = 0; i < length; i++) {
            int index = i + 1;
            fields[i] = "name" + index;
        }
        getView().setVisible(flag, fields);
    }

    /**
     * 刷新要素对象与维护要素的映射缓存`elementval`
     *
     * @return 第一个要素对象的实体标识
     */
    private String initFieldMapCache() {
        // Expects prioritytype to be set, since its entry collection is read straight away.
        DynamicObject priorityType = (DynamicObject)getModel().getValue("prioritytype");
        DynamicObjectCollection dynamicObjectCollection = priorityType.getDynamicObjectCollection("entryentity")==null?new DynamicObjectCollection():priorityType.getDynamicObjectCollection("entryentity");
        String elementObject = "";
        String firstElement = "";
        // Same entity-to-fields map as in afterBindData. firstElement additionally records the
        // first qualifying entity id in entry order, or stays empty when none qualifies.
        Map<String, String> fieldMap = new HashMap<>(dynamicObjectCollection.size());
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String elementtype = dynamicObject.getString("elementtype");
            if ("2".equals(elementtype) && dynamicObject.get("elementobject") != null) {
                DynamicObject element = dynamicObject.getDynamicObject("elementobject");
                elementObject = element.getString("id");
                if (StringUtils.isBlank(firstElement)) {
                    firstElement = elementObject;
                }
                /* 取维护要素 */
                String fieldValues =  dynamicObject.getString("elementval");
                fieldMap.put(elementObject, fieldValues);
            }
        }
        getPageCache().put("elementval", JSON.toJSONString(fieldMap));
        return firstElement;
    }

    /**
     * 只负责设置动态列，以及刷新实体缓存，不填充数据
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("prioritytype".equals(name) && getModel().getValue("prioritytype") != null) {
            // A priority type with no element-type "2" entries has nothing to maintain. The user
            // is told, and the element object is not touched.
            String firstElement = initFieldMapCache();
            if(StringUtils.isBlank(firstElement)) {
                getView().showTipNotification(ResManager.loadKDString("当前优先级类型没有维护要素类型=实体的详细信息，无须维护优先级类型定义数据。", "MsplanPriorityDefineEditPlugin_1", "mpscmm-msplan-formplugin"));
                return;
            }
        }else if(StringUtils.equals(name, "elementobject")) {
            // Existing rows reference records of the previous entity, so all entry rows are
            // cleared whenever the element object changes, even to null.
            getModel().deleteEntryData("entryentity");
            if(getModel().getValue("elementobject") != null) {
                // 在维护要素变更时，需要设置name1-name15的列名
                DynamicObject elementObj = (DynamicObject)getModel().getValue("elementobject");
                String entityId = elementObj.getString("id");
                String elementValJson = getPageCache().get("elementval");
                // The cached map can be stale or missing this entity. In that case it is rebuilt
                // from the priority type and checked once more. If still absent, the column
                // captions are left as they were.
                Map<String, String> fieldMap = JSON.parseObject(elementValJson, Map.class);
                if (fieldMap.get(entityId) != null) {
                    setEntryColCaptionByFieldMap(fieldMap, entityId);
                } else {
                    /* 缓存中没有时重新初始化缓存 */
                    initFieldMapCache();
                    elementValJson = getPageCache().get("elementval");
                    fieldMap = JSON.parseObject(elementValJson, Map.class);
                    if (fieldMap.get(entityId) != null) {
                        setEntryColCaptionByFieldMap(fieldMap, entityId);
                    }
                }
            }
            // The element-name combo is rebuilt after every element-object change, including when
            // it is cleared.
            configElementNameControl();
        }
    }

    /**
     * 动态设置要素值名称字段下拉里面内容
     */
    private void configElementNameControl() {
        List<ComboItem> items = new ArrayList<ComboItem>();
        DynamicObject entity = (DynamicObject) this.getModel().getValue("elementobject");//维护要素的实体
        DynamicObject priorityType = (DynamicObject) this.getModel().getValue("prioritytype");//优先级类型
        String selected = (String)this.getModel().getValue("elementname");//已选择的要素名称

        // Offers the element name of each priority-type entry of element type "2" whose element
        // object has the same id as the selected one.
        if (entity != null && priorityType != null) {
            DynamicObjectCollection dynamicObjectCollection = priorityType.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String elementtype = dynamicObject.getString("elementtype");
                if ("2".equals(elementtype) && dynamicObject.get("elementobject") != null) {
                    DynamicObject elementObj = dynamicObject.getDynamicObject("elementobject");
                    if (entity.getString("id").equals(elementObj.getString("id"))) {
                        String itemName = dynamicObject.getString("elementname");
                        items.add(new ComboItem(new LocaleString(itemName), itemName));
                    }
                }
            }
        }
        ComboEdit combo = (ComboEdit) this.getView().getControl("elementname");

        combo.setComboItems(items);//设置选择的value目录值及名称
        // The field is mandatory only when there is something to choose.
        combo.setMustInput(!items.isEmpty());//必录
        // With no items the value is cleared. With items and no prior choice, the first item is
        // taken. An existing choice is kept as is.
        if (items.isEmpty()) {
            this.getModel().setValue("elementname", null);
        } else if (selected == null){//有下拉项且未选择时，把第一项赋值给字段
            this.getModel().setValue("elementname", items.get(0).getValue());
        }
        // The field is disabled whenever the combo has no items.
        this.getView().setEnable(!items.isEmpty(), "elementname");
        this.getView().updateView("elementname");
    }

    /**
     * 根据维护要素设置隐藏字段列名
     *
     * @param fieldMap
     * @param entityId
     */
    private void setEntryColCaptionByFieldMap(Map<String, String> fieldMap, String entityId) {
        String fieldValue = fieldMap.get(entityId);
        List<String> fieldLists = getFieldList(fieldValue);
        // Hides all fifteen columns before showing as many as the new list holds. An empty list
        // therefore leaves every dynamic column hidden.
        setVisible(15, false);
        if (!fieldLists.isEmpty()) {
            setEntryColCaption(entityId, fieldLists);
            setVisible(fieldLists.size(), true);
        }
        /* 存储当前填充的表单字段列表 */
        getPageCache().put("currentfields", JSON.toJSONString(fieldLists));
    }

    /**
     * 设置动态列子分录字段的名称
     *
     * @param entityId
     * @param fieldLists
     */
    private void setEntryColCaption(String entityId, List<String> fieldLists) {
        // Captions come from the element entity's metadata display names. The k-th field in the
        // list labels column name{k}.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        int index = 1;
        for (String field : fieldLists) {
            IDataEntityProperty property = mainEntityType.findProperty(field);
            TextEdit textEdit = this.getControl("name" + index++);
            textEdit.setCaption(property.getDisplayName());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The element-object picker only lists the entity ids configured with element type "2" on
        // the chosen priority type.
        if ("elementobject".equals(name) && getModel().getValue("prioritytype") != null) {
            DynamicObject priorityType = (DynamicObject)getModel().getValue("prioritytype");
            DynamicObjectCollection dynamicObjectCollection = priorityType.getDynamicObjectCollection("entryentity");
            Set<String> entityIds = new HashSet<>(16);
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String elementtype = dynamicObject.getString("elementtype");
                if ("2".equals(elementtype) && dynamicObject.get("elementobject") != null) {
                    DynamicObject elementObj = dynamicObject.getDynamicObject("elementobject");
                    entityIds.add(elementObj.getString("id"));
                }
            }
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", entityIds));
        }else if("elementobject".equals(name)){
            // Without a priority type the filter 1 != 1 never matches, so the picker shows an
            // empty list.
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("1", "!=", 1));
        } else if(StringUtils.equals(name, "dataid")) {
            //将已经选择的主数据ID过滤出来
            DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
            Set<Long> ids = new HashSet<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if(dynamicObject.get("dataid_id")!=null) {
                    ids.add(dynamicObject.getLong("dataid_id"));
                }
            }
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", ids));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Adding a row before an element object is chosen is cancelled, because the row's dataid
        // would have no entity to point at.
        if ("newentry".equals(operateKey) && getModel().getValue("elementobject") == null) {
            getView().showTipNotification(ResManager.loadKDString("要素对象为空，请先维护要素对象。",
                    "MsplanPriorityDefineEditPlugin_4", "mpscmm-msplan-formplugin"));
            args.setCancel(true);

        /* 保存、提交时刷新实体 */
        }else if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            ((FormOperate)args.getSource()).getOption().setVariableValue("verify", "true");
            // The full data entity is fetched, and dataid is reloaded against the current element
            // entity. The operation then works on objects of that type.
            DynamicObject data = getModel().getDataEntity(true);
            refreshEntryData(data);
            /* 提交缓存数据 */
            getModel().updateEntryCache(data.getDynamicObjectCollection("entryentity"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * 按要素对象更新分录主数据字段的实体类型
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The platform asks for the entity type the form model should use. The plugin works on a
        // clone of the original type and returns it through the event.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        }
        catch (CloneNotSupportedException exp) {
            // A clone failure is rethrown as a KDException wrapping the original exception.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        try {
            if(getModel().isDataLoaded()) {
                /* 数据未加载到模型时，沿用原始类型 */
                refreshEntityType(newMainType);
            }
        }finally {
            /** 将新的类型设置回事件 */
            e.setNewEntityType(newMainType);
        }
    }

    /**
     * 刷新客户端代理对实体的类型
     * @param newMainType
     */
    private void refreshEntityType(MainEntityType newMainType) {
        // Reads the element object from the model's current data entity, not from the type passed
        // in.
        DynamicObject data = getModel().getDataEntity();
        /* 将分录主数据字段的基础资料实体替换为要素对象实体 */
        DynamicObject sourceET = data.getDynamicObject("elementobject");
        if(sourceET != null) {
            EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
            BasedataProp bp = (BasedataProp)entryType.getProperty("dataid");
            String number = sourceET.getString("id");
            // The entry's dataid basedata property is pointed at the element entity's id and
            // metadata. With no element object the type is left unchanged.
            bp.setBaseEntityId(number);
            bp.setComplexType(EntityMetadataCache.getDataEntityType(number));
        }
    }

    /**
     * 按分录主数据重新填充动态列字段值
     * @param entity
     * @param fieldLists
     * @param rowIndex
     * @param selectSize
     */
    private void fillTable(String entity, List<String> fieldLists, int rowIndex, int selectSize) {
        // No field list means there are no dynamic columns to fill, so no query is made.
        if (fieldLists == null || fieldLists.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String field : fieldLists) {
            sb.append(field).append(',');
        }
        // Joins the fields and appends id when absent. For example, [model, spec] gives
        // "model,spec,id". The id is needed because query rows are matched back to entry rows by
        // it.
        String selectField = sb.substring(0, sb.length() - 1);
        // 需要id作为行数据映射的键
        if (!fieldLists.contains("id")) {
            selectField += ",id";
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entity);
        Set<Long> idSet = new HashSet<>(selectSize);
        // Collects record ids of rows rowIndex through selectSize inclusive, skipping rows with no
        // dataid.
        for(int i = rowIndex; i <= selectSize; i++) {
            if(getModel().getValue("dataid", i) != null) {
                DynamicObject data = (DynamicObject)getModel().getValue("dataid", i);
                idSet.add(data.getLong("id"));
            }
        }
        Map<Long, Map<String, String>> dataRowMap = new HashMap<>(selectSize);
        QFilter QF_includeProperty = new QFilter("id", "in", idSet);
        // One query fetches all needed records. The DataSet is closed by try-with-resources, and
        // every field is read as a string.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(MsplanPriorityDefineEditPlugin.class.getName(), entity,
            selectField, new QFilter[] {QF_includeProperty}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, String> dataMap = new HashMap<>(16);
                for (String field : fieldLists) {
                    dataMap.put(field, row.getString(field));
                }
                dataRowMap.put(row.getLong("id"), dataMap);
            }
        }
        //刷新已有行
        for(;rowIndex <= selectSize; rowIndex++) {
            if(getModel().getValue("dataid", rowIndex) != null) {
                DynamicObject data = (DynamicObject)getModel().getValue("dataid", rowIndex);
                if(dataRowMap.get(data.getLong("id")) == null) {
                    continue;
                }
                Map<String, String> row = dataRowMap.get(data.getLong("id"));
                int index = 1;
                for (String field : fieldLists) {
                    IDataEntityProperty property = mainEntityType.findProperty(field);
                    // For combo fields the stored value is what comboProp.getItemByName returns
                    // for the queried string. Other fields get the string as queried.
                    if (property instanceof ComboProp) {
                        ComboProp comboProp = (ComboProp)property;
                        getModel().setValue("name" + index++, comboProp.getItemByName(row.get(field)), rowIndex);
                    } else {
                        getModel().setValue("name" + index++, row.get(field), rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 将选择的主数据信息带出并且主数据名称赋值到优先级类型定义分录主数据名称
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Object src = afterF7SelectEvent.getSource();
        // Only basedata edits are handled. Any other control source is ignored.
        if(!(src instanceof BasedataEdit)) {
            return;
        }
        final BasedataEdit bd = (BasedataEdit)src;
        // Dynamic columns are only filled for master-data picks while an element object is set.
        if("dataid".equals(bd.getKey()) && getModel().getValue("elementobject") != null) {
            String fieldJsons = getPageCache().get("currentfields");
            List<String> fieldLists = JSON.parseObject(fieldJsons, List.class);
            DynamicObject entity = (DynamicObject)getModel().getValue("elementobject");
            String entityId = entity.getString("id");
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            // For example, current row 2 with 3 records selected gives selectSize 5, and fillTable
            // then covers rows 2 to 5.
            int selectSize = afterF7SelectEvent.getListSelectedRowCollection().size() + rowIndex;
            fillTable(entityId, fieldLists, rowIndex, selectSize);
            //未设优先级的行，默认赋值
            if(selectSize == rowIndex) {
                int i = 99999 - rowIndex;
                int val = 0;
                if(getModel().getValue("prioritylevel", rowIndex) != null) {
                    val = (int) getModel().getValue("prioritylevel", rowIndex);
                }
                if(val == 0) {
                    getModel().setValue("prioritylevel", i, rowIndex);
                }
            }
            // Each row from rowIndex to selectSize - 1 whose level is null or 0 gets 99999 minus
            // its index. For example, rows 2 and 3 get 99997 and 99996, so earlier rows get larger
            // numbers. Levels already set are kept.
            for(int index = rowIndex; index < selectSize; index++) {
                int m = 99999 - index;
                int val = 0;
                if(getModel().getValue("prioritylevel", index) != null) {
                    val = (int) getModel().getValue("prioritylevel", index);
                }
                if(val == 0) {
                    getModel().setValue("prioritylevel", m, index);
                }
            }
        }
    }

    /**
     * 根据appid设置字段值
     * @param param
     */
    private void setAppIdParam(String param) {
        // Maps app ids to fieldtype codes: mds to A, mrp to B, sfc to C, and msplan or msmpmm to
        // D. Any other id, including null, is stored as fieldtype unchanged.
        if("mds".equals(param)){
            this.getModel().setValue(FIELDTYPE, "A");
        }else if("sfc".equals(param)){
            this.getModel().setValue(FIELDTYPE, "C");
        }else if("mrp".equals(param)){
            this.getModel().setValue(FIELDTYPE, "B");
        }else if("msplan".equals(param)||"msmpmm".equals(param)){
            this.getModel().setValue(FIELDTYPE, "D");
        }else{
            this.getModel().setValue(FIELDTYPE, param);
        }
    }
}
