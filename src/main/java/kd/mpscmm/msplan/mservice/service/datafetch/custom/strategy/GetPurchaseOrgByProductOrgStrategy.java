/*
 * Binds the name GetPurChaseOrgByOrg to a GetRelationOrgMapFunction over the purchase view ("02").
 * The target field then receives the purchase organization related to the organization in the
 * parameter field.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy;

import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.mpscmm.msplan.mservice.service.datafetch.algo.GetRelationOrgMapFunction;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;

/**
 * GetPurChaseOrgByOrg(orgId)：根据生产组织找到对应的采购组织
 */
public class GetPurchaseOrgByProductOrgStrategy implements ICustomMethodStrategy {

    @Override
    public MapFunction buildAlgoMapFunction(RowMeta rowMeta, String targetField, String[] params) {
        // The parameter columns are searched in order, and the first nonzero one is used.
        return new GetRelationOrgMapFunction(rowMeta, targetField, params, GetRelationOrgMapFunction.PURCHASE_VIEW);
    }

    @Override
    public CustomMethodStruct buildEmptyMethodStruct() {
        // One parameter slot, for the organization field.
        return new CustomMethodStruct("GetPurChaseOrgByOrg", 1);
    }
}
