/*
 * Holds one run-log object and its step rows in memory, and writes the whole run log through the
 * ORM on init and on each save. createStepLog adds a row and remembers it both per thread and as
 * the most recently created row. Parallel steps that each create a row on their own thread then
 * update only that row, while a thread that never created one falls back to the latest row. Every
 * mutating method is synchronized on the recorder, so rows are added, changed and saved one at a
 * time.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;

/**
 * 运行日志的步骤分录（entryentity）记录。并行步骤在各自线程中记录，每个线程更新自己创建的分录行。
 */
public class StepLogRecorder implements IExecuteLogRecorder {
    private static final String STEP_ENTRY = "entryentity";

    private final ORM orm;
    private final DynamicObject runLog;
    /**
     * Row created by the current thread; currentStep reads it before falling back to lastStep.
     */
    private final ThreadLocal<DynamicObject> threadStep = new ThreadLocal<>();
    private DynamicObject lastStep;

    public StepLogRecorder(ORM orm, DynamicObject runLog) {
        this.orm = orm;
        this.runLog = runLog;
    }

    @Override
    public synchronized void initMRPRunLog() {
        runLog.set("calculatestatus", ExecuteStatus.RUNNING.getValue());
        runLog.set("calculatepro", 0);
        // A start date already on the log is kept, so initialising again does not move the run's
        // start.
        if (runLog.getDate("startdate") == null) {
            runLog.set("startdate", new Date());
        }
        orm.update(new DynamicObject[]{runLog});
    }

    @Override
    public synchronized void createStepLog(int stepIdx, String stepDesc) {
        DynamicObjectCollection steps = runLog.getDynamicObjectCollection(STEP_ENTRY);
        DynamicObject step = new DynamicObject(steps.getDynamicObjectType());
        steps.add(step);
        step.set("entrystepno", stepIdx);
        step.set("entrystep", stepDesc);
        step.set("entrystarttime", new Date());
        threadStep.set(step);
        lastStep = step;
    }

    @Override
    public synchronized void updateStepLog(String field, Object value) {
        currentStep().set(field, value);
    }

    @Override
    public synchronized void updateRunLog(String field, Object value) {
        runLog.set(field, value);
    }

    /**
     * Saves the run log with its step rows; at the end of a step its end time is stamped first.
     */
    @Override
    public synchronized void saveStepLog(boolean stepEnd) {
        if (stepEnd) {
            currentStep().set("entryendtime", new Date());
        }
        orm.update(new DynamicObject[]{runLog});
    }

    @Override
    public Date getLogStartDate() {
        return runLog.getDate("startdate");
    }

    private DynamicObject currentStep() {
        DynamicObject step = threadStep.get();
        // Null only when no thread has created a row yet, in which case the caller gets null back.
        return step == null ? lastStep : step;
    }
}
