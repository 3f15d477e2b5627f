package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * 校验结果记录
 */
class BIZRESULT {

    /**
     * 校验结果记录编码
     */
    public static final String BILLNO = "billno";
    /**
     * 单据状态
     */
    public static final String BILLSTATUS = "billstatus";
    /**
     * 创建人
     */
    public static final String CREATOR = "creator";
    /**
     * 创建时间
     */
    public static final String CREATETIME = "createtime";
    /**
     * 修改人
     */
    public static final String MODIFIER = "modifier";
    /**
     * 修改时间
     */
    public static final String MODIFYTIME = "modifytime";
    /**
     * 校验单据内码
     */
    public static final String BIZBILLID = "bizbillid";
    /**
     * 校验单据编号
     */
    public static final String BIZBILLNO = "bizbillno";
    /**
     * 业务组织
     */
    public static final String BIZORG = "bizorg";
    /**
     * 业务物料
     */
    public static final String BIZMATERIAL = "bizmaterial";
    /**
     * 校验分组标识
     */
    public static final String BIZIDTAG = "bizidtag";
    /**
     * 校验实体
     */
    public static final String BIZENTRY = "bizentity";
    /**
     * SQL表（临时数据库）ID
     */
    public static final String TAGID = "tagid";
    /**
     * 校验状态
     */
    public static final String CHECKRESULT = "checkresult";
    /**
     * id
     */
    public static final String ID = "id";
    /**
     * 校验备注
     */
    public static final String CHECKREMARK = "checkremark";
    /**
     * 来源校验主规则记录
     */
    public static final String SRCRESOURCECHECK = "srcresourcecheck";
}
