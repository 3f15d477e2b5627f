/*
 * Carries one execute-rule record in memory as private fields, each with a getter and setter that
 * store and return the value as is, with no checks, defaults or derived values. Every field,
 * including the boxed id and the parameters list, stays null until its setter runs.
 */
package kd.mpscmm.msplan.schedule.model;

import java.util.List;
import java.util.Map;

/**
 * @Description  执行规则表数据实体
 */
public class ExecuteRuleModel {

    /** 标识 */
    private Long id;
    /**
     * 执行规则类
     */
    private String fresolverClass;

    /** 所属应用 */
    private String appid;

    /** 云 */
    private String cloud;

    /** 触发事件 */
    private String triggerevent;

    /** 服务 */
    private String method;

    /** 开始条件 */
    private String startstatus;

    /** 结束 */
    private String finishstatus;

    /** 报错 */
    private String errorstatus;

    /** 算法类型 */
    private String algotype;

    /** 来源 */
    private String src;

    /** 日志实体 */
    private String logentity;

    /** 日志字段 */
    private String logstatus;

    /** 参数 */
    private List<Map<String, Object>> parameters;

    /**
     * Held as plain text like the other string fields; nothing in this class fills it, checks it
     * or relates it to appid, cloud or the status fields.
     */
    private String planentity;

    public String getAlgotype() {
        return algotype;
    }

    public void setAlgotype(String algotype) {
        this.algotype = algotype;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getFinishstatus() {
        return finishstatus;
    }

    public void setFinishstatus(String finishstatus) {
        this.finishstatus = finishstatus;
    }

    public String getErrorstatus() {
        return errorstatus;
    }

    public void setErrorstatus(String errorstatus) {
        this.errorstatus = errorstatus;
    }

    public String getLogentity() {
        return logentity;
    }

    public void setLogentity(String logentity) {
        this.logentity = logentity;
    }

    public String getLogstatus() {
        return logstatus;
    }

    public void setLogstatus(String logstatus) {
        this.logstatus = logstatus;
    }

    /**
     * Returns the same list object that was set, not a copy, so changes made through the returned
     * list are seen by every holder of this model.
     */
    public List<Map<String, Object>> getParameters() {
        return parameters;
    }

    /**
     * Stores the caller's list reference as given; passing null makes getParameters return null.
     */
    public void setParameters(List<Map<String, Object>> parameters) {
        this.parameters = parameters;
    }

    public String getStartstatus() {
        return startstatus;
    }

    public void setStartstatus(String startstatus) {
        this.startstatus = startstatus;
    }

    public String getTriggerevent() {
        return triggerevent;
    }

    public void setTriggerevent(String triggerevent) {
        this.triggerevent = triggerevent;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPlanentity() {
        return planentity;
    }

    public void setPlanentity(String planentity) {
        this.planentity = planentity;
    }

    /**
     * The id is a boxed Long and stays null until set, so unboxing it before setId runs throws
     * NullPointerException.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the resolver class name as a plain string; this model neither loads nor checks that
     * class.
     */
    public String getFresolverClass() {
        return fresolverClass;
    }

    public void setFresolverClass(String fresolverClass) {
        this.fresolverClass = fresolverClass;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }
}
