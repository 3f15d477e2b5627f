/*
 * Runs a prepared step list in order and records progress in the run's log. Each step gets a log
 * entry with its index and a running percentage. It is marked running, executed, then marked
 * finished with its duration and the run's total minutes. Any throwable stops the loop and is
 * recorded through an EndStep with a manual-stop or error-stop status. The CalcStateManager master
 * check thread starts first and is shut down in finally.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.NetAddressUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.EndStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.MSStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.ParallelMSStep;

public class StepRunner implements Runnable {
    /**
     * Local IP, resolved on the first getIP call and then cached.
     */
    private String ipAddress;
    private ExecutionEnv ctx;
    private List<MSStep> steps;
    private static final Log logger = LogFactory.getLog(StepRunner.class);
    private CalcStateManager stateManager;

    public StepRunner(ExecutionEnv ctx, List<MSStep> steps) {
        this.ctx = ctx;
        this.steps = steps;
        this.stateManager = new CalcStateManager(ctx);
    }

    public CalcStateManager getStateManager() {
        return this.stateManager;
    }

    /**
     * Each executed step is removed from the list passed in, which the caller also holds. After
     * success it is empty; after a failure it holds the failing step and those after it.
     */
    public void run() {
        int percent = 0;
        int i = 0;
        IExecuteLogRecorder lr = this.ctx.createLogRecorder();
        logger.warn(String.format("ctxid: %s, mrprunner-main-inst, ip: %s", this.ctx.getCtxId(), this.getIP()));

        try {
            this.stateManager.startMasterCheckThread();
            // 100 divided by the step count, rounded up. Example: 3 steps give 34, so progress
            // reads 34, 68, then 102 capped to 100. A single step would give 100, which is lowered
            // to 90.
            int n = (new BigDecimal("100")).divide(new BigDecimal(this.steps.size()), 0, RoundingMode.UP).intValue();
            if (n >= 100) {
                n = 90;
            }

            lr.initMRPRunLog();
            int stepSize = this.steps.size();

            Iterator<MSStep> iter = this.steps.iterator();
            while (iter.hasNext()) {
                ++i;
                percent += n;
                MSStep step = iter.next();
                if (percent > 100) {
                    percent = 100;
                }

                // only the last step may report 100 percent
                if (percent == 100 && i != stepSize) {
                    percent = 99;
                }

                long stepStartTime = System.currentTimeMillis();
                step.createStepLog(i, percent);
                lr.updateStepLog("entryresult", ExecuteStatus.RUNNING.getAlias());
                lr.saveStepLog(false);
                this.ctx.testEnvStatus();
                step.execute();
                if (step instanceof ParallelMSStep) {
                    // Numbering continues after the parallel step's inner steps. Example: for
                    // Start, Parallel, End with 4 inner steps at i = 2, innerCount is 3, stepSize
                    // becomes 3 - 2 + 3 = 4 and i becomes 3. End is then step 4, equal to
                    // stepSize, and may report 100.
                    int innerCount = ((ParallelMSStep)step).getInnerStepCount() - 1;
                    stepSize = stepSize - i + innerCount;
                    i = innerCount;
                }

                iter.remove();
                this.ctx.testEnvStatus();
                this.curStepEnd(stepStartTime);
            }
        } catch (Throwable e) {
            logger.error("MRPRunner:", e);
            ExecuteStatus status;
            if (this.ctx.isManuStopped()) {
                status = ExecuteStatus.MANU_STOP;
            } else {
                status = ExecuteStatus.ERROR_STOP;
            }

            EndStep step = new EndStep(this.ctx, e, status);

            try {
                // the step that was running ends with the run's status and its end time
                if (i > 0) {
                    lr.updateStepLog("entryresult", status.getAlias());
                    lr.saveStepLog(true);
                }
                // The end step is logged one past the last started index at 100 percent; any
                // failure while recording it is only logged.
                step.createStepLog(i + 1, 100);
                step.execute();
                lr.saveStepLog(true);
                return;
            } catch (Throwable t) {
                logger.error("MRPRunner", t);
                return;
            }
        } finally {
            this.onTerminated();
        }

    }

    /**
     * Step minutes are elapsed milliseconds divided by 60000, rounded up to 4 places, so 90000 ms
     * gives 1.5000. Total minutes since the log's start date use 2 places.
     */
    private void curStepEnd(long stepStartTime) {
        IExecuteLogRecorder lr = this.ctx.createLogRecorder();
        ExecuteStatus status = ExecuteStatus.FINISHED;
        lr.updateStepLog("entryresult", status.getAlias());
        long endTime = System.currentTimeMillis();
        BigDecimal stepTime = BigDecimal.valueOf(endTime - stepStartTime).divide(BigDecimal.valueOf(60000L), 4, RoundingMode.CEILING);
        lr.updateStepLog("entryoperatmin", stepTime);
        Date startDate = lr.getLogStartDate();
        BigDecimal time = BigDecimal.valueOf(endTime - startDate.getTime()).divide(BigDecimal.valueOf(60000L), 2, RoundingMode.CEILING);
        lr.updateRunLog("summin", time);
        lr.saveStepLog(true);
    }

    /**
     * Pairs with startMasterCheckThread in run and is reached through finally after success, after
     * failure, and after a failed end step.
     */
    private void onTerminated() {
        this.stateManager.setMasterTerminated();
        this.stateManager.stopMasterWorker();
        logger.info("MRPRunner (ctxId=" + this.ctx.getCtxId() + ") terminated");
    }

    public String getIP() {
        if (this.ipAddress != null) {
            return this.ipAddress;
        } else {
            this.ipAddress = NetAddressUtils.getLocalIpAddress();
            return this.ipAddress;
        }
    }
}
