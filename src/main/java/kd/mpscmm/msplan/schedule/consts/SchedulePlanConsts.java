/*
 * Collects string constants that name data fields, such as "planid", "runseq" and "pvalue"; the
 * class has no state or logic, so changing a value changes the key that every user of that
 * constant reads or writes.
 */
package kd.mpscmm.msplan.schedule.consts;

/**
 * @Description  通用常量
 */
public class SchedulePlanConsts {

    /**
     * Key "number", the same text as CalSetingUtils.CO_BASENUMBER.
     */
    public static final String NUMBER = "number";

    /** 名称 */
    public static final String NAME = "name";

    /** 调度计划标识 */
    public static final String SCHEDULEPLANID = "planid";
    /**
     * Key "jobid", the job counterpart of the plan key "planid" above.
     */
    public static final String SCHEDULEJOBID = "jobid";

    /** 调度方案 */
    public static final String PLANSELECTOR = "planselector";

    /** 日志编码 */
    public static final String LOGNUMBER = "lognumber";
    /**
     * Key "logid", the identifier beside the "lognumber" code above.
     */
    public static final String LOGID = "logid";

    /** 日志状态 */
    public static final String FLOGSTATUSTXT = "logstatustxt";

    /** 日志状态 */
    public static final String FLOGSTATUS = "flogstatus";

    /** 执行顺序 */
    public static final String RUNSEQ = "runseq";

    /** 详细信息 id */
    public static final String ID = "id";

    /** 是否忽略错误 */
    public static final String ISIGNOREERROR = "isignoreerror";

    /**
     * 执行规则
     */
    public static final String EXECUTETRULE = "executetrule";

    /**
     * 参数
     */
    public static final String PVALUE_TXT = "pvalue_txt";

    /**
     * 参数
     */
    public static final String PVALUE = "pvalue";

    /**
     * 是否发布
     */
    public static final String ISPUBLISHED = "ispublished";

    /**
     * 类型
     */
    public static final String PTYPE = "ptype";

    /**
     * 实体
     */
    public static final String PENTITY = "pentity";

}
