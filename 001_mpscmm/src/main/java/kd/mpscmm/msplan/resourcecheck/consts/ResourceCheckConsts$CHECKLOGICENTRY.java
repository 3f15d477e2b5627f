package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * Field keys of one check-logic row; buildFilter reads the rows in their stored order and joins
 * them into a single filter expression.
 */
class CHECKLOGICENTRY {

    public static final String LEFTCHAR = "leftchar";//左括号
    public static final String ENTRYFILTERTYPE = "entryfiltertype";//类型
    /**
     * Holds "A" for the main entity, which leaves the field name unchanged; any other value gets
     * the AFTERCHAR suffix.
     */
    public static final String ENTRYLEFTENTITYTYPE = "entryleftentitytype";//实体层级
    public static final String ENTRYLEFTENTITY = "entryleftentity";//实体
    public static final String ENTRYLEFTFIELDNUMBER = "entryleftfieldnumber";//左侧字段
    public static final String ENTRYLEFTFIELDNAME = "entryleftfieldname";//左字段名称
    public static final String CONDITION = "condition";//条件
    public static final String ENTRYRIGHTENTITYTYPE = "entryrightentitytype";//实体层级
    public static final String ENTRYRIGHTENTITY = "entryrightentity";//实体
    public static final String ENTRYRIGHTFIELDNUMBER = "entryrightfieldnumber";//右侧字段
    public static final String ENTRYRIGHTFIELDNAME = "entryrightfieldname";//右字段名称
    public static final String RIGHTCHAR = "rightchar";//右括号
    public static final String ENTRYFILTERRULE = "entryfilterrule";//筛选规则
    public static final String ENTRYFILTERVALUE = "entryfiltervalue";//筛选值
    /**
     * The _tag field carries the serialized filter JSON that buildFilter passes to getQFilter; the
     * plain field is not read there.
     */
    public static final String ENTRYFILTERVALUE_TAG = "entryfiltervalue_tag";//筛选值
    /**
     * "A" joins this row to the next with "and", and any other value with "or"; the last row's
     * value is ignored.
     */
    public static final String ORAND = "orand";//与或
    public static final String SEQ = "seq";//排序
}
