package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * Field keys of a filter entry row: entity type, entity, and the rule value with its tag.
 */
class FILTERENTRY {

    public static final String ENTITYTYPE = "entitytype";//类型
    public static final String FILTERENTITY = "filterentity";//实体
    public static final String FILTERRULE = "filterrule";//筛选规则
    public static final String FILTERRULEVALUE = "filterrulevalue";//筛选值
    public static final String FILTERRULEVALUE_TAG = "filterrulevalue_tag";//筛选值标签
    public static final String SEQ = "seq";//排序
}
