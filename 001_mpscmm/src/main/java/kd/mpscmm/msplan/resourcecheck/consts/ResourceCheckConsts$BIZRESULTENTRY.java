package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * Field keys of the result-record entry that links a check rule record to its result bill; each
 * value must match the entity's field key exactly.
 */
class BIZRESULTENTRY {

    public static final String ENTRYRESOURCECHECK = "entryresourcecheck"; // 校验主规则记录
    public static final String ENTRYCHECKRESULT = "entrycheckresult"; // 校验结果详情
    public static final String ENTRYRESULTBILLID = "entryresultbillid"; // 校验结果
    public static final String ENTRYRESULTBILLNO = "entryresultbillno"; // 校验结果单据编号
    public static final String SEQ = "seq";//排序
}
