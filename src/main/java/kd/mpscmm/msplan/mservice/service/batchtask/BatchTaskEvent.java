package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.Map;

import kd.mpscmm.msplan.mservice.service.batchtask.context.CalcContext;

/**
 * Base of the business handlers of a batch task: the consumer of the task's queue creates one per
 * child event, from the class the task registered, and runs it with the child's parameters. An
 * exception fails the child and with it the whole task.
 */
public abstract class BatchTaskEvent {

    /**
     * Set by the consumer before execute is called; a fresh instance is made for every child, so
     * nothing here is shared between children.
     */
    private CalcContext context;

    public CalcContext getContext() {
        return context;
    }

    public void setContext(CalcContext context) {
        this.context = context;
    }

    public abstract void execute(Map<String, Object> params);
}
