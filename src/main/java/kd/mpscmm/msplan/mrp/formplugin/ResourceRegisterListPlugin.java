/*
 * Customizes the resource registration list in three ways. When the list is opened from the MRP
 * app home, it limits rows to a fixed set of business type codes. It passes the list's type
 * parameter, and for copies the source key, on to the bill it opens. Before a delete, it checks
 * the resource data configurations whose cgnumber matches the selected rows: any reference to them
 * cancels the delete with a message naming the referencing bill and field, otherwise those
 * configurations are deleted first.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 资源注册-单据列表插件
 *
 */
public class ResourceRegisterListPlugin extends AbstractListPlugin {

    private final static Log log = LogFactory.getLog(ResourceRegisterListPlugin.class);

    private static final String BTN_EXPORT = "btnexport";
    private static final String KINGDEEDOWNLOAD = "KINGDEEDOWNLOAD";
    private static final String REFRESH = "refresh";
    private static final String TITLE = "title";
    private static final String FORMID = "msplan_verify_tips";
    private static final String ERRORMESSAGE = "errorMsg";
    private static final String MRP_RESOURCE_DATACONFIG = "mrp_resource_dataconfig";
    private static final String BUSINESSTYPE = "businesstype";
    private static final String MRP_APPHOME = "mrp_apphome";


    /**
     * 列表过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);

        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // The business type filter applies only when the parent form is mrp_apphome, compared
        // case-insensitively. From any other parent, this method adds no filter.
        if(MRP_APPHOME.equalsIgnoreCase(parentFormId)){
            List<QFilter> qFilters = event.getCustomQFilters();
            // If the event supplies no custom filter list, nothing is added.
            if (qFilters != null) {
                List<String> list = new ArrayList<>(4);
                list.add("01");
                list.add("04");
                list.add("12");
                list.add("13");
                // The empty string is part of the allowed set, so rows with a blank business type
                // also pass the filter.
                list.add("");
                qFilters.add(new QFilter(BUSINESSTYPE, "in", list));
            }
        }
    }

    /**
     * 打开单据时传入类型参数，复制时传入源单主键
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
        BillShowParameter billShowParameter = event.getParameter();
        // The list's type parameter is copied to every bill it opens, even when that parameter is
        // null.
        billShowParameter.getCustomParams().put("type", type);

        // copyId is set only when iscopy is explicitly true; a missing or false flag leaves it
        // out.
        Boolean iscopy = (Boolean) billShowParameter.getCustomParam("iscopy");
        if (iscopy != null){
            if (iscopy){
                billShowParameter.getCustomParams().put("copyId", event.getParameter().getPkId());
            }

        }
    }

    /**
     * 操作前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);

        //判断删除引用信息
        if (event.getSource() instanceof Delete) {
            // 获取选中的行
            ListSelectedRowCollection listSelect = event.getListSelectedData();
            // Selected primary keys are collected into a set and matched against the cgnumber of
            // the data configurations.
            Set<Object> pkValueSet = listSelect.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());

            QFilter cgnumberfilter = new QFilter("cgnumber", "in", pkValueSet);
            DynamicObjectCollection resourceDataconfigs = QueryServiceHelper.query(MRP_RESOURCE_DATACONFIG, "id,number", new QFilter[]{cgnumberfilter});
            // When no configuration points at the selection, the delete continues without any
            // reference check.
            if (resourceDataconfigs==null || resourceDataconfigs.isEmpty()){
                return;
            }
            // Configurations are keyed by id, and their number is kept for the message.
            Map<Object, String> mapObj = resourceDataconfigs.stream().collect(Collectors.toMap(p->p.getLong("id"), p->p.getString("number")));
            String message = baseDataCheckRefrence(mapObj);
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                event.setCancel(true);
            } else {
                // Configurations are deleted here, before the list's own delete runs. If any of
                // them is referenced, nothing is deleted and the whole operation is cancelled.
                DeleteServiceHelper.delete(MRP_RESOURCE_DATACONFIG, new QFilter[]{cgnumberfilter});
            }
        }
    }
    /**
     * Builds one message line for each referenced configuration id, using the referencing entity's
     * display name and field caption. Returns null for a null or empty map.
     */
    protected String baseDataCheckRefrence(Map<Object, String> objmap) {

        if (objmap==null || objmap.isEmpty()){
            return null;
        }

        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        checker.setDraftValidReference(true);
        BasedataEntityType entityType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(MRP_RESOURCE_DATACONFIG);
        Map<Object, BaseDataCheckRefrenceResult> map = checker.checkRef(entityType, objmap.keySet().toArray());
        StringBuilder message = new StringBuilder();
        for (Map.Entry<Object, BaseDataCheckRefrenceResult> entry : map.entrySet()) {
            BaseDataCheckRefrenceResult refrenceResult = entry.getValue();
            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
            String billName = refMainType.getDisplayName().toString();
            // The raw column name is the fallback caption when no field below matches.
            String fieldName = refrenceResult.getRefenceKey().getRefCol();
            for (IDataEntityProperty property : refMainType.getAllFields().values()) {
                // A field matches when its alias equals the referencing column. A multi-basedata
                // property matches when the column is fbasedataid and its alias equals the
                // referencing table. The first match ends the search.
                if (property instanceof IFieldHandle && StringUtils.equalsIgnoreCase(property.getAlias(), refrenceResult.getRefenceKey().getRefCol())) {
                    fieldName = ((IFieldHandle)property).getDisplayName().toString();
                    break;
                }

                if (property instanceof MulBasedataProp && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefCol(), "fbasedataid")
                        && StringUtils.equalsIgnoreCase(refrenceResult.getRefenceKey().getRefTable(), property.getAlias())) {

                    fieldName = property.getDisplayName().toString();
                    break;
                }
            }

            //存在引用不能被删除，“%2$s”的字段“%3$s”引用了此数据。
            String entryMessage = String.format(ResManager.loadKDString("%1$s：存在引用不能被删除，“%2$s”的字段“%3$s”引用了此数据。\n", "ResourceRigisterConfigEdit_19", "mmc-mrp-formplugin"),  objmap.get(entry.getKey()), billName,
                    fieldName);
            message.append(entryMessage);
        }

        return message.toString();
    }

}
