package kd.mpscmm.msplan.mservice.service.batchtask.context;

import java.io.Serializable;
import java.util.Map;

/**
 * Context of a batch task (the master's) or of one of its child events, as sent over the task's
 * queue and, once the child has run ({@link #isFinished()}), back over its control queue.
 */
public class CalcContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String calcName;

    private String calcId;

    private String bizClazzName;

    private Long logId;

    /**
     * Set only on the master's context; child contexts are built without it.
     */
    private String traceID;

    /**
     * Runs from 1 to the number of children and keys the master's calEvents.
     */
    private Long childId;

    private Map params;

    /**
     * False when published to a child; the consumer sets it before sending back, and onMessage
     * routes on it.
     */
    private boolean finished;

    public String getCalcName() {
        return calcName;
    }

    public void setCalcName(String calcName) {
        this.calcName = calcName;
    }

    public String getCalcId() {
        return calcId;
    }

    public void setCalcId(String calcId) {
        this.calcId = calcId;
    }

    public String getBizClazzName() {
        return bizClazzName;
    }

    public void setBizClazzName(String bizClazzName) {
        this.bizClazzName = bizClazzName;
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }

    public Long getChildId() {
        return childId;
    }

    public void setChildId(Long childId) {
        this.childId = childId;
    }

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
