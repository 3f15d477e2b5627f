package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * Header field keys of a check result bill.
 */
class RESULT {

    public static final String BILLNO = "billno";//单据编号
    public static final String BILLSTATUS = "billstatus";//单据状态
    public static final String RESOURCECHECK = "resourcecheck";//校验主规则记录
    public static final String REMARK = "remark";//校验说明
    public static final String COST = "cost";//校验消耗时长
    /**
     * ID of the SQL table in the temporary database that this run used.
     */
    public static final String TAGID = "tagid";//SQL表（临时数据库）ID
    public static final String CHECKSTATUS = "checkstatus";//校验状态
    public static final String EXECDATAS = "execdatas";//执行SQL组
    public static final String EXECDATAS_TAG = "execdatas_tag";//执行SQL组标签
    public static final String ERRORMSG = "errormsg";//错误信息
    public static final String ERRORMSG_TAG = "errormsg_tag";//错误信息标签
    public static final String ID = "id";
    public static final String CREATOR = "creator";
    public static final String CREATETIME = "createtime";
    /**
     * Count of check errors, which the header's errcountlimit can cap.
     */
    public static final String ERRORCOUNT = "errorcount";//校验错误个数
}
