/*
 * Binds the name GetRelationOrg to a GetRelationOrgMapFunction over the inventory view. This is
 * the same view as GetInwareOrgByOrg, but the source organization is taken from the first nonzero
 * of three fields.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy;

import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.mpscmm.msplan.mservice.service.datafetch.algo.GetRelationOrgMapFunction;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;

/**
 * GetRelationOrg(ownerid, entryrecorgid, entryreqorgid)：取受源组织委托的收货（库存）组织，
 * 源组织依次取货主、收货组织、需求组织中第一个有值的
 */
public class GetRelationOrgStrategy implements ICustomMethodStrategy {

    @Override
    public MapFunction buildAlgoMapFunction(RowMeta rowMeta, String targetField, String[] params) {
        // A "0" parameter leaves that position empty, and the next field is tried.
        return new GetRelationOrgMapFunction(rowMeta, targetField, params, GetRelationOrgMapFunction.INVENTORY_VIEW);
    }

    @Override
    public CustomMethodStruct buildEmptyMethodStruct() {
        // Three slots, searched in order: owner, receiving organization, requesting organization.
        return new CustomMethodStruct("GetRelationOrg", 3);
    }
}
