package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * Field keys of the field-mapping entry between the target entity and the source entity.
 */
class MATCHENTRY {

    public static final String ENTRYTARGETENTITY = "entrytargetentity";//实体
    public static final String TARGETFIELDNUMBER = "targetfieldnumber";//选择字段
    public static final String TARGETFIELDNAME = "targetfieldname";//选择字段名称
    public static final String CONVERTTYPE = "converttype";//转换方式
    public static final String ENTRYSRCENTITY = "entrysrcentity";//实体
    public static final String SRCFIELDNUMBER = "srcfieldnumber";//选择字段
    public static final String SRCFIELDNAME = "srcfieldname";//选择字段名称
    public static final String CALCULATETEXT = "calculatetext";
    public static final String CALCULATEEXC = "calculateexc";
    /**
     * Calculation expression; the _tag field holds its full text.
     */
    public static final String CALCULATEEXC_TAG = "calculateexc_tag";
    public static final String SEQ = "seq";//排序
}
