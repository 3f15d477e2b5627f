/*
 * Binds the name GetMulBasedata to a GetMulBasedataMapFunction. The first parameter is resolved to
 * an entity type, and the other two are passed on unchanged.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy;

import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.algo.GetMulBasedataMapFunction;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;

/**
 * GetMulBasedata(sourceentity, id, mulbasedatafield)：多选基础资料字段值（所选基础资料id以逗号拼接）
 */
public class GetMulBasedataStrategy implements ICustomMethodStrategy {

    @Override
    public MapFunction buildAlgoMapFunction(RowMeta rowMeta, String targetField, String[] params) {
        // params must hold at least three entries; with fewer, the array access throws
        // ArrayIndexOutOfBoundsException. params[0] is read as an entity number.
        return new GetMulBasedataMapFunction(rowMeta, targetField, MetadataServiceHelper.getDataEntityType(params[0]),
                params[1], params[2]);
    }

    @Override
    public CustomMethodStruct buildEmptyMethodStruct() {
        // Three slots, in the order entity, id field and multi-select field.
        return new CustomMethodStruct("GetMulBasedata", 3);
    }
}
