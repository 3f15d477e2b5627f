/*
 * Edits a definition bill that maps records of a chosen source entity to ranked records of a
 * chosen target entity. Entry rows hold source_bd, and each row owns sub-entry rows that hold
 * target_bd and a priority. getEntityType works on a cloned entity type and repoints both
 * base-data fields at whatever entities are selected. refreshBDRef reloads the referenced records
 * before binding and on each row click, so the grids always match those entities. Picking a source
 * entity clears both grids, and picking a target entity clears the sub-entries; grid editing stays
 * disabled until the matching entity is set. F7 lookups hide records already used, and new
 * sub-rows get their priorities filled in automatically.
 */
package kd.mpscmm.msplan.formplugin.flexmetric;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 柔性维度定义插件
 */
public class MRPFlexMetricDefinePlugin extends AbstractFormPlugin
        implements AfterF7SelectListener, RowClickEventListener, BeforeF7SelectListener {

    private static final String SOURCEENTITY = "sourceentity";
    private static final String TARGETENTITY = "targetentity";
    private static final String CURRENTMENU = "currentmenu";
    private static final String DEMANDBILLFIELD = "demandbillfield";
    private static final String SUPPLYBILLFIELD = "supplybillfield";
    /**
     * The entry grid holds one row per source record; each of its rows owns its own sub-entry
     * collection of target rows.
     */
    private static final String EntryEntity = "entryentity";
    private static final String Sub_EntryEntity = "subentryentity";
    private static final String PRIORITY = "priority";
    /**
     * Base-data fields whose referenced entity is not fixed; refreshEntityType retargets them to
     * the selected source and target entities.
     */
    private static final String SOURCE_BD = "source_bd";
    private static final String TARGET_BD = "target_bd";
    private static final String ID = "id";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The show parameter is read and changed before the form opens, so the caption and the
        // record to load are settled in advance.
        BaseShowParameter formParameter = (BaseShowParameter) e.getSource();
        Map<String, Object> customerParam = formParameter.getCustomParams();

        if (customerParam.get(CURRENTMENU) != null) {
            String currentmenu = (String) customerParam.get(CURRENTMENU);
            // Only the wbs and project menus change the caption; any other menu value keeps the
            // default one.
            if ("wbs".equals(currentmenu)) {
                formParameter.setCaption(ResManager.loadKDString("组合WBS", "MRPFlexMetricDefinePlugin_3", "mpscmm-msplan-formplugin"));
            } else if ("project".equals(currentmenu)) {
                formParameter.setCaption(ResManager.loadKDString("组合项目号", "MRPFlexMetricDefinePlugin_4", "mpscmm-msplan-formplugin"));
            }
        }
        if (customerParam.get(ID) != null) {
            // The id goes through toString, so a string or a number parameter both parse; for
            // example "1001" opens the record with primary key 1001.
            Long id = Long.valueOf(customerParam.get(ID).toString());
            formParameter.setPkId(id);
        }
    }

    /**
     * These are the fields that setDefValue fills for the wbs and project menus. afterBindData
     * hides them whenever a menu is set.
     */
    private List<String> getHideFields() {
        List<String> visibleHideFields = new ArrayList<>();
        visibleHideFields.add(SOURCEENTITY);
        visibleHideFields.add(TARGETENTITY);
        visibleHideFields.add(CURRENTMENU);
        visibleHideFields.add(DEMANDBILLFIELD);
        visibleHideFields.add(SUPPLYBILLFIELD);
        return visibleHideFields;
    }

    @Override
    public void initialize() {
        getView().addCustomControls(new String[]{EntryEntity});                         //添加自定义控件
        getView().addCustomControls(new String[]{Sub_EntryEntity});                         //添加自定义控件

        // The system preset flag is read-only on this form.
        getView().setEnable(false, new String[]{"issys"});        //系统预置标识不可编辑
    }

    @Override
    public void registerListener(EventObject e) {
        // 注册字段监听
        BasedataEdit srcEntity = (BasedataEdit) this.getControl(SOURCEENTITY);
        // After-select handlers react to entity changes and fill priorities; before-select
        // handlers on source_bd and target_bd filter out records already used.
        srcEntity.addAfterF7SelectListener(this);

        BasedataEdit target_bd = (BasedataEdit) this.getControl(TARGET_BD);
        target_bd.addAfterF7SelectListener(this);
        target_bd.addBeforeF7SelectListener(this);

        BasedataEdit source_bd = (BasedataEdit) this.getControl(SOURCE_BD);
        source_bd.addBeforeF7SelectListener(this);

        BasedataEdit targetEntity = (BasedataEdit) this.getControl(TARGETENTITY);
        targetEntity.addAfterF7SelectListener(this);

        EntryGrid eg = this.getControl(EntryEntity);
        eg.addRowClickListener(this);
    }

    // 是否可录入
    private void setEnableByFieldValue(String fieldName) {
        String[] entryField;
        // The source entity gates the entry grid and its add and delete buttons. Any other field
        // name, which in practice is targetentity, gates the sub-entry grid and its buttons.
        if (SOURCEENTITY.equals(fieldName))
            entryField = new String[]{EntryEntity, "addrow", "delrow"}; // entryentity
        else
            entryField = new String[]{Sub_EntryEntity, "addsubrow", "delsubrow"}; // subentryentity

        // An empty field disables the grid and its buttons, so no rows can be added before an
        // entity is chosen.
        if (getModel().getValue(fieldName) != null) {
            getView().setEnable(true, entryField);
        } else {
            getView().setEnable(false, entryField);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Object src = e.getSource();
        if (!(src instanceof BasedataEdit)) {
            return;
        }
        BasedataEdit bd = (BasedataEdit) src;
        // Both grids are cleared because the existing source rows, and the target rows under them,
        // point at records of the entity that was replaced.
        if (SOURCEENTITY.equals(bd.getKey())) {
            // 当源实体改变时，要同步清空组合明细中的源数据。清空目标数据
            getModel().deleteEntryData(EntryEntity);
            getModel().deleteEntryData(Sub_EntryEntity);

            setEnableByFieldValue(SOURCEENTITY);
        } else if (TARGETENTITY.equals(bd.getKey())) {
            // 当目标实体改变时，要同步清空组合明细中目标数据。
            getModel().deleteEntryData(Sub_EntryEntity);
            setEnableByFieldValue(TARGETENTITY);
        } else if (TARGET_BD.equals(bd.getKey())) {
            // The sub-entries under the currently selected entry row are the ones whose priorities
            // get filled in.
            IEntryOperate entryOperate = getModel();
            int parentIndex = entryOperate.getEntryCurrentRowIndex(EntryEntity);
            DynamicObject billObj = getModel().getDataEntity(true);

            DynamicObjectCollection parentObjs = billObj.getDynamicObjectCollection(EntryEntity);
            // When there are no entry rows, the method returns here before get(parentIndex) could
            // fail.
            if (parentObjs.isEmpty())
                return;
            DynamicObject parentObj = parentObjs.get(parentIndex);
            DynamicObjectCollection replaceObjs = parentObj.getDynamicObjectCollection(Sub_EntryEntity);
            //当前行及之后优先级未设置的行，按上一行优先级递减补齐
            int rowIndex = entryOperate.getEntryCurrentRowIndex(Sub_EntryEntity);
            // The loop starts at the current sub-row and skips row 0, which has no previous row. A
            // row whose priority is 0 or less, or still 99, takes the previous row's priority
            // minus one. For example, a previous priority of 5 gives 4.
            for (int i = rowIndex; i < replaceObjs.size(); ++i) {
                if (i > 0) {
                    int priority = (int) getModel().getValue(PRIORITY, i);
                    if (priority <= 0 || priority == 99) {
                        DynamicObject preObj = replaceObjs.get(i - 1);
                        int prePriority = 0;
                        if (preObj.get(PRIORITY) != null) {
                            prePriority = preObj.getInt(PRIORITY);
                        }
                        // The result is floored at 0, so a previous priority of 1 or less gives 0.
                        prePriority = prePriority - 1 <= 0 ? 0 : prePriority - 1;
                        getModel().setValue(PRIORITY, prePriority, i);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        // Enablement is also checked here, so changes that do not come through the F7 dialog still
        // lock or unlock the grids.
        if (SOURCEENTITY.equals(fieldName) || TARGETENTITY.equals(fieldName)) {
            setEnableByFieldValue(fieldName);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // The new bill starts with enable set to 1 and status set to A.
        DynamicObject data = new DynamicObject(getModel().getDataEntityType());
        data.set("enable", 1);
        data.set("status", "A");
        e.setDataEntity(data);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //维度来源
        Object currentmenu = getModel().getValue("currentmenu");
        // When the bill was opened from a menu, the entity and bill-field settings are fixed by
        // that menu and are hidden.
        if (StringUtils.isNotBlank(currentmenu)) {
            List<String> visibleHideFields = getHideFields();
            getView().setVisible(Boolean.FALSE, visibleHideFields.toArray(new String[0]));
        }
        // Both checks run after every bind so that a loaded bill with no entities keeps its grids
        // locked.
        setEnableByFieldValue(SOURCEENTITY);
        setEnableByFieldValue(TARGETENTITY);

        EntryGrid entryGrid = this.getControl(EntryEntity);
        int rowCount = getModel().getEntryRowCount(EntryEntity);
        // Selecting the first row up front lets the sub-entry add and delete operations pass the
        // selection check in beforeDoOperation.
        if (rowCount > 0) {
            entryGrid.selectRows(0);//默认选择第一行
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("creator", RequestContext.get().getCurrUserId());////创建人
        // The org comes as a string from the list plugin's page cache and is parsed to a Long.
        // Without it, the current user's org is used.
        if (getView().getFormShowParameter().getCustomParam("createOrg") != null) {
            String createOrg = (String) getView().getFormShowParameter().getCustomParam("createOrg");
            getModel().setValue("createorg", Long.valueOf(createOrg));
        } else {
            Long orgId = RequestContext.get().getOrgId();
            getModel().setValue("createorg", orgId);
        }
        if (getView().getFormShowParameter().getCustomParam(CURRENTMENU) != null) {
            String currentmenu = (String) getView().getFormShowParameter().getCustomParam(CURRENTMENU);
            getModel().setValue(CURRENTMENU, currentmenu);
            // setDefValue runs only when a menu parameter is present.
            setDefValue(currentmenu);
        }
        // 因上面信息都是模型属性值，视图还未更新，所以需要动态更新视图上属性
        getView().updateView();
    }

    private void setDefValue(String currentmenu) {
        // Only wbs and project have presets; any other menu value leaves the fields as they are.
        switch (currentmenu) {
            case "wbs": {
                getModel().setValue(SOURCEENTITY, "bd_wbs");
                getModel().setValue(TARGETENTITY, "bd_wbs");
                getModel().setValue(DEMANDBILLFIELD, "ENTRYENTITY.WBS");
                getModel().setValue(SUPPLYBILLFIELD, "ENTRYENTITY.WBS");
                break;
            }
            case "project": {
                getModel().setValue(SOURCEENTITY, "bd_project");
                getModel().setValue(TARGETENTITY, "bd_project");
                getModel().setValue(DEMANDBILLFIELD, "ENTRYENTITY.PROJECTNUMBER");
                getModel().setValue(SUPPLYBILLFIELD, "ENTRYENTITY.PROJECTNUMBER");
                break;
            }

            default:
                break;
        }
    }

    // 绑定数据前刷新BaseDataRef
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // References are refreshed before binding so the grids show records of the selected
        // entities. The refreshed entry collection is then pushed into the model's entry cache.
        DynamicObject data = getModel().getDataEntity();
        refreshBDRef(data);
        getModel().updateEntryCache(data.getDynamicObjectCollection(EntryEntity));
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        //点击分录行时刷新基础资料引用
        DynamicObject data = getModel().getDataEntity();
        // Clicking a row reloads the references, so the target rows shown match the entities
        // currently selected.
        refreshBDRef(data);
    }

    // 修改实体，使BaseDataRef字段的map实体可以动态变化
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // The type is cloned so the base-data fields can be retargeted for this form without
            // changing the original type held in e.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()),
                    new Object[0]);
        }

        // The finally block hands over the clone even when data is not loaded yet; in that case
        // the fields keep their designed entities.
        try {
            // check if data loaded
            if (!getModel().isDataLoaded())
                return;

            refreshEntityType(newMainType);
        } finally {
            e.setNewEntityType(newMainType);
        }
    }

    // 刷新实体信息
    private void refreshEntityType(MainEntityType newMainType) {
        DynamicObject data = getModel().getDataEntity();
        // The selected entity record's id is used as an entity number, the same kind of value
        // setDefValue stores, such as bd_wbs.
        DynamicObject sourceET = data.getDynamicObject(SOURCEENTITY);
        if (sourceET != null) {
            EntryType entryType = (EntryType) newMainType
                    .getAllEntities().get(EntryEntity);
            BasedataProp bp = (BasedataProp) entryType
                    .getProperty(SOURCE_BD);
            String number = sourceET.getString(ID);
            // The entity id and the property's complex type are both switched so the field
            // resolves and describes records of the chosen entity.
            bp.setBaseEntityId(number);
            bp.setComplexType(EntityMetadataCache.getDataEntityType(number));
        }

        DynamicObject targetET = data.getDynamicObject(TARGETENTITY);
        if (targetET != null) {
            // target_bd lives one level down, so the code walks from the entry type to the
            // sub-entry property and then to that property's row type.
            EntryType subEntryType = (EntryType) ((SubEntryProp) ((EntryType) newMainType
                    .getAllEntities().get(EntryEntity))
                    .getProperties().get("subentryentity"))
                    .getDynamicCollectionItemPropertyType();

            BasedataProp bp = (BasedataProp) subEntryType
                    .getProperty(TARGET_BD);
            String number = targetET.getString(ID);
            bp.setBaseEntityId(number);
            bp.setComplexType(EntityMetadataCache.getDataEntityType(number));
        }
    }

    // 新增子分录后更新优先级
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the newreplaceentry operation adjusts priorities after it runs.
        if ("newreplaceentry".equals(operateKey)) {
            /*
              若是在源实体下新增子项目，更新优先级
             */
            IEntryOperate entryOperate = getModel();
            int parentIndex = entryOperate.getEntryCurrentRowIndex(EntryEntity);
            DynamicObject billObj = getModel().getDataEntity(true);
            DynamicObjectCollection parentObjs = billObj.getDynamicObjectCollection(EntryEntity);
            if (parentObjs.isEmpty())
                return;
            DynamicObject parentObj = parentObjs.get(parentIndex);
            int currentRePlaceIndex = entryOperate.getEntryCurrentRowIndex(Sub_EntryEntity);
            DynamicObjectCollection replaceObjs = parentObj.getDynamicObjectCollection(Sub_EntryEntity);
            // The minimum starts at 99 and covers every sub-row, including the new one. The
            // current row gets that minimum minus one, floored at 0. For example, with priorities
            // 99 and 98 and a new row at index 2 that is not below 98, the new row gets 97.
            int minPriority = 99;
            for (int index = 0; index < replaceObjs.size(); ++index) {
                DynamicObject dynamicObject = replaceObjs.get(index);
                minPriority = Math.min(minPriority, dynamicObject.getInt("priority"));
            }
            // A row at index 0 keeps whatever priority it already has.
            if (currentRePlaceIndex > 0) {
                int priority = minPriority - 1;
                priority = priority <= 0 ? 0 : priority;
                getModel().setValue("priority", priority, currentRePlaceIndex);
            }
        }
    }

    // 刷新BaseDataRef
    private void refreshBDRef(DynamicObject data) {
        // The data's own entity type is retargeted first, so the loaded records fit the fields
        // they are assigned to.
        refreshEntityType((MainEntityType) data.getDataEntityType());
        Set<Object> sourceIds = new HashSet<>();
        Set<Object> targetIds = new HashSet<>();
        DynamicObjectCollection entrys = data.getDynamicObjectCollection(EntryEntity);
        for (DynamicObject entry : entrys) {
            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection(Sub_EntryEntity);
            // Ids are gathered into sets so that each record is loaded once, even when several
            // rows share it.
            sourceIds.add(entry.get("source_bd_id"));
            for (DynamicObject subEntry : subEntrys) {
                targetIds.add(subEntry.get("target_bd_id"));
            }
        }
        DynamicObject sourceET = data.getDynamicObject(SOURCEENTITY);
        DynamicObject targetET = data.getDynamicObject(TARGETENTITY);
        Map<Object, DynamicObject> sources;
        if (sourceET != null) {
            // Records are loaded from the cache, keyed by id, from the entity named by the
            // selected entity's id. Without a selected entity, the map stays empty.
            sources = BusinessDataServiceHelper.loadFromCache(sourceIds.toArray(), sourceET.getString(ID));
        } else {
            sources = new HashMap<>();
        }

        Map<Object, DynamicObject> targets;
        if (targetET != null) {
            targets = BusinessDataServiceHelper.loadFromCache(targetIds.toArray(), targetET.getString(ID));
        } else {
            targets = new HashMap<>();
        }
        for (DynamicObject entry : entrys) {
            // An id that has no loaded record, including any id when no entity is selected, leaves
            // the reference null.
            entry.set(SOURCE_BD, sources.get(entry.get("source_bd_id")));
            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection(Sub_EntryEntity);
            for (DynamicObject subEntry : subEntrys) {
                subEntry.set("target_bd", targets.get(subEntry.get("target_bd_id")));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        String operate = op.getOperateKey();
        // Adding or deleting a sub-row needs a selected entry row, so the operation is cancelled
        // with a tip when none is selected.
        if ("newreplaceentry".equals(operate)) {
            if (isNotSelectEntryEntity()) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一行源设置分录数据，再进行新增。", "MRPFlexMetricDefinePlugin_1",
                        "mmc-mrp-formplugin"));
            }
        } else if ("deletereplaceentry".equals(operate)) {
            if (isNotSelectEntryEntity()) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择一行源设置分录数据，再进行删除。", "MRPFlexMetricDefinePlugin_2",
                        "mmc-mrp-formplugin"));
            }
        }
    }

    private boolean isNotSelectEntryEntity() {

        EntryGrid entryGrid = this.getControl(EntryEntity);
        int[] rows = entryGrid.getSelectRows();
        // An empty selection counts as no row selected.
        if (rows.length == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if (SOURCE_BD.equals(propertyName)) {
            // The ids already used in any entry row are excluded, so each source record can appear
            // only once. Only positive ids are collected.
            DynamicObjectCollection source_bdColl = this.getModel().getEntryEntity(EntryEntity);
            if (source_bdColl == null || source_bdColl.isEmpty()) {
                return;
            }
            Set<Long> idSet = new HashSet<>(source_bdColl.size());
            for (DynamicObject dynamicObject : source_bdColl) {
                if (dynamicObject.get("source_bd_id") != null && dynamicObject.getLong("source_bd_id") > 0) {
                    idSet.add(dynamicObject.getLong("source_bd_id"));
                }
            }

            beforeF7SelectEvent.addCustomQFilter(new QFilter(ID, "not in", idSet));
            // The list is also limited to records whose number is not null and is not a single
            // space.
            beforeF7SelectEvent.addCustomQFilter(QFilter.isNotNull("number"));
            QFilter numberFilter = new QFilter("number", "!=", " ");
            beforeF7SelectEvent.addCustomQFilter(numberFilter);
        } else if (TARGET_BD.equals(propertyName)) {
            // Only the current entry row's sub-rows are checked, so the same target may appear
            // under different source rows but only once under each.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(EntryEntity);
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(EntryEntity, rowIndex);
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(Sub_EntryEntity);
            if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
                return;
            }
            Set<Long> idSet = new HashSet<>(dynamicObjectCollection.size());
            for (DynamicObject target : dynamicObjectCollection) {
                if (target.get("target_bd_id") != null && target.getLong("target_bd_id") > 0) {
                    idSet.add(target.getLong("target_bd_id"));
                }
            }

            beforeF7SelectEvent.addCustomQFilter(new QFilter(ID, "not in", idSet));
            beforeF7SelectEvent.addCustomQFilter(QFilter.isNotNull("number"));
            QFilter numberFilter = new QFilter("number", "!=", " ");
            beforeF7SelectEvent.addCustomQFilter(numberFilter);
        }
    }
}
