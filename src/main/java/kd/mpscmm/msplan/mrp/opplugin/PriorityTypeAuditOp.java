/*
 * Registers the save and unsubmit validators for the priority type operation and asks the
 * framework to load the element object and entry fields those checks read. After a submit
 * operation's transaction ends, it rebuilds each submitted record's tables through
 * DemandPriorityTableUtils, using the database route of the mrp_priority_type entity.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.common.util.DemandPriorityTableUtils;

/**
 * 优先级类型参数 操作插件
 */
public class PriorityTypeAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only the submit key rebuilds tables; every other operation leaves them untouched.
        String key = e.getOperationKey();
        if ("submit".equals(key)) {
            DynamicObject[] objs = e.getDataEntities();
            // mrp_priority_type 是单据
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("mrp_priority_type");
            // The route key is read once before the loop, so every record in the batch uses the
            // same route.
            String routekey = dataEntityType.getDBRouteKey();
            // A null or empty batch does nothing.
            if (objs != null && objs.length > 0) {
                for (int i = 0; i < objs.length; i++) {
                    DynamicObject obj = objs[i];
                    // 先删除原来已创建的表，再重新创建。
                    DemandPriorityTableUtils.dropTables(obj, routekey);
                    DemandPriorityTableUtils.createTables(obj, routekey);
                }
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys cover the entry fields PriorityTypeSaveValidator reads from each row, along
        // with the element object and its id.
        e.getFieldKeys().add("elementobject");
        e.getFieldKeys().add("elementobject.id");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("entryentity.elementname");
        e.getFieldKeys().add("entryentity.elementtype");
        e.getFieldKeys().add("entryentity.prioritydefine");
        e.getFieldKeys().add("entryentity.sort");
        e.getFieldKeys().add("entryentity.validfrom");
        e.getFieldKeys().add("entryentity.validend");
        e.getFieldKeys().add("entryentity.elementfield");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PriorityTypeSaveValidator());
        e.addValidator(new PriorityTypeUnSubmitValidator());
    }

}
