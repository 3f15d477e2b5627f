package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * Field keys of a group entry, which lists check rules in display order.
 */
class GROUPENTRY {

    public static final String RESOURCECHECKITEM = "resourcecheckitem"; // 校验规则
    public static final String SEQ = "seq"; // 显示排序
}
