package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * Field keys that map result fields to their source fields, or to a calculated expression.
 */
class RESULTFIELDENTRY {

    public static final String RESULTENTITYFLAG = "resultentityflag";
    public static final String RESULTFIELDFLAG = "resultfieldflag";
    /**
     * The constant name does not match its key: the key is "resultdatatype".
     */
    public static final String RESULTFIELDDATATYPE = "resultdatatype";//对应字段数据类型
    public static final String RESULTFIELDNAME = "resultfieldname";//对应字段名称
    public static final String RESULTCONVERTTYPE = "resultconverttype";
    public static final String RESULTSRCENTITYFLAG = "resultsrcentityflag";//实体
    public static final String RESULTSRCFIELDFLAG = "resultsrcfieldflag";//选择字段
    public static final String RESULTSRCFIELDNAME = "resultsrcfieldname";//选择字段名称
    public static final String RESULTCALCULATEEXC = "resultcalculateexc";
    public static final String RESULTCALCULATEEXC_TAG = "resultcalculateexc_tag";
    public static final String RESULTCALCULATETEXT = "resultcalculatetext";
    public static final String SEQ = "seq";//排序
}
