package kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy;

import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;

/**
 * 自定义函数策略
 */
public interface ICustomMethodStrategy {

    /**
     * 构造计算函数：把函数值写入数据集的目标字段
     *
     * @param rowMeta 数据集字段（已包含目标字段）
     * @param targetField 目标字段
     * @param params 函数参数
     * @return 计算函数
     */
    MapFunction buildAlgoMapFunction(RowMeta rowMeta, String targetField, String[] params);

    /**
     * 构造空的函数实体：函数名及参数个数
     *
     * @return 函数实体
     */
    CustomMethodStruct buildEmptyMethodStruct();
}
