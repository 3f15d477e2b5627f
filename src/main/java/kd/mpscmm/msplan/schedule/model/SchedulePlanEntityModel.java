/*
 * Holds one step of a schedule plan: its run order, the execute rule it runs, two further
 * ExecuteRuleModel references kept in their own fields, a log number and id, and whether errors
 * are ignored. All members are plain accessors with no logic, and the nested models are stored by
 * reference, not copied.
 */
package kd.mpscmm.msplan.schedule.model;

/**
 * @Description  调度方案分录表数据实体
 */
public class SchedulePlanEntityModel {

    /** 标识 */
    private Long id;

    /** 执行顺序 */
    private Integer runseq;

    /** 执行规则 */
    private ExecuteRuleModel executeRuleModel;

    /** 状态决议器 */
    private ExecuteRuleModel fresolverstatusModel;

    /** 停用操作 */
    private ExecuteRuleModel fresolverstopModel;

    /** 日志编码 */
    private String lognumber;

    /** 日志标识 */
    private Long logid;

    /** 是否忽略 */
    private Boolean isignoreerror;


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLognumber() {
        return lognumber;
    }

    public void setLognumber(String lognumber) {
        this.lognumber = lognumber;
    }

    public Long getLogid() {
        return logid;
    }

    public void setLogid(Long logid) {
        this.logid = logid;
    }

    public ExecuteRuleModel getFresolverstatusModel() {
        return fresolverstatusModel;
    }

    public void setFresolverstatusModel(ExecuteRuleModel fresolverstatusModel) {
        this.fresolverstatusModel = fresolverstatusModel;
    }

    public ExecuteRuleModel getFresolverstopModel() {
        return fresolverstopModel;
    }

    public void setFresolverstopModel(ExecuteRuleModel fresolverstopModel) {
        this.fresolverstopModel = fresolverstopModel;
    }

    /**
     * runseq is a boxed Integer, so ordering steps by it must handle null for an entry whose order
     * was never set.
     */
    public Integer getRunseq() {
        return runseq;
    }

    public void setRunseq(Integer runseq) {
        this.runseq = runseq;
    }

    public ExecuteRuleModel getExecuteRuleModel() {
        return executeRuleModel;
    }

    public void setExecuteRuleModel(ExecuteRuleModel executeRuleModel) {
        this.executeRuleModel = executeRuleModel;
    }

    /**
     * Returns the boxed flag as stored, possibly null; unboxing it directly into a boolean then
     * throws NullPointerException.
     */
    public Boolean getIsignoreerror() {
        return isignoreerror;
    }

    public void setIsignoreerror(Boolean isignoreerror) {
        this.isignoreerror = isignoreerror;
    }
}
