package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * Field keys of the per-rule error summary entry.
 */
class RESULTSUMENTRY {

    public static final String DETIALITEM = "detialitem";//校验规则详情
    public static final String DETIALITEMERRCOUNT = "detialitemerrcount";//错误个数
    public static final String DETIALITEMREMARK = "detialitemremark";//校验说明
    public static final String SEQ = "seq";//排序
}
