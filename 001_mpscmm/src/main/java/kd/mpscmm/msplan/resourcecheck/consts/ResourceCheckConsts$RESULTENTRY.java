package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * Field keys of a result detail row that points to a checked business bill and its entry.
 */
class RESULTENTRY {

    public static final String BIZBILLID = "bizbillid";//校验单据内码
    public static final String BIZBILLENTRYID = "bizbillentryid";//校验单据分录ID
    public static final String BIZBILLNO = "bizbillno";//校验单据编号
    public static final String BIZORG = "bizorg";//业务组织
    public static final String BIZMATERIAL = "bizmaterial";//业务物料
    public static final String BIZOTHERINFO = "bizotherinfo";//其他业务信息
    public static final String SEQ = "seq";//排序
}
