/*
 * Four run states, each with a one-letter code and a multilingual display name.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 运算执行状态：value 为运行日志的计算状态（calculatestatus），alias 为步骤分录的执行结果（entryresult）
 */
public enum ExecuteStatus {
    FINISHED("A", new MultiLangEnumBridge("计算完成", "ExecuteStatus_0", "mpscmm-msplan-mservice")),
    ERROR_STOP("B", new MultiLangEnumBridge("异常终止", "ExecuteStatus_1", "mpscmm-msplan-mservice")),
    MANU_STOP("C", new MultiLangEnumBridge("手动终止", "ExecuteStatus_2", "mpscmm-msplan-mservice")),
    RUNNING("D", new MultiLangEnumBridge("运行中", "ExecuteStatus_3", "mpscmm-msplan-mservice"));

    /**
     * One of "A" to "D", as passed to each constant.
     */
    private final String value;
    private final MultiLangEnumBridge alias;

    ExecuteStatus(String value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }

    public String getAlias() {
        // Loads the text in the current language at each call instead of caching it.
        return alias.loadKDString();
    }
}
