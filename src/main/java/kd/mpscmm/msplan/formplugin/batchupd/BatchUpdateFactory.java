/*
 * Returns the progress plugin class name for a bill. Every entity number gets
 * BatchUpdateProgressPlugin.
 */
package kd.mpscmm.msplan.formplugin.batchupd;

/**
 * 批量编辑进度插件工厂：按单据标识给出批量编辑进度页面（msplan_batchupd）的插件
 */
public class BatchUpdateFactory {

    private BatchUpdateFactory() {
    }

    /**
     * 批量编辑进度插件类名；各单据（如计划订单 mrp_planorder）都按所选字段逐单更新并保存，使用同一插件
     */
    public static String getProgressPlugin(String entityNumber) {
        return BatchUpdateProgressPlugin.class.getName();
    }
}
