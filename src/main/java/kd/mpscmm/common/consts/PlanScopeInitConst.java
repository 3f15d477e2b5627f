package kd.mpscmm.common.consts;

/**
 * 计划范围参数初始化常量
 */
public class PlanScopeInitConst {
    /**
     * 计划范围参数初始化的预置数据ID
     */
    public static final Long PRE_INS_ID = 1L;
}
