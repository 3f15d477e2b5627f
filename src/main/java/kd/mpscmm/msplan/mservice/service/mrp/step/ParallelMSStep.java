/*
 * Schedules inner steps over a dependency graph using a cached thread pool and a completion
 * service. Each vertex keeps a count of its unfinished source vertices that are themselves keys of
 * the step map, and it is submitted once that count reaches zero. The first failure stops new
 * submissions, but tasks already running are still collected before the pool is shut down and the
 * error is rethrown after marking this step's row. Inner step numbers come from one counter shared
 * by the pool threads.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * Runs the steps of a business plan whose flow fans out: a step starts once every step before it
 * (its edge sources) has finished, and steps that are ready at the same time run together. The
 * inner steps get their own step rows, numbered on after this step's row.
 */
public class ParallelMSStep extends MSStep {
    /**
     * Empty defaults let execute run with nothing to do when initialize was never called.
     */
    private Map<String, Set<String>> targets = Collections.emptyMap();
    private Map<String, Set<String>> sources = Collections.emptyMap();
    private Map<String, MSStep> steps = Collections.emptyMap();
    /**
     * Progress value copied from this step's own row and given to every inner step's row.
     */
    private int percent;
    /**
     * Next free step number; starts right after this step's row and is advanced under the object's
     * lock by each inner step that has an algorithm.
     */
    private int nextStepIdx;

    public ParallelMSStep(ExecutionEnv ctx) {
        super(ctx, null, ResManager.loadKDString("并行计算", "ParallelMSStep_0", "mpscmm-msplan-mservice"), null);
    }

    /**
     * targets: vertex id to the vertices its edges lead to; sources: vertex id to the vertices
     * leading to it; steps: vertex id to its step (null for a vertex without an algorithm).
     */
    public ParallelMSStep initialize(Map<String, Set<String>> targets, Map<String, Set<String>> sources, Map<String, MSStep> steps) {
        this.targets = targets;
        this.sources = sources;
        this.steps = steps;
        return this;
    }

    @Override
    public void createStepLog(int stepIdx, int percent) {
        super.createStepLog(stepIdx, percent);
        this.percent = percent;
        // Inner rows follow this one, e.g. stepIdx 3 gives inner rows 4, 5 and so on.
        this.nextStepIdx = stepIdx + 1;
    }

    /**
     * The step number that follows the last inner step's row.
     */
    public int getInnerStepCount() {
        // After inner steps ran from stepIdx s, this is s + 1 + their count, e.g. s = 3 with two
        // inner steps gives 6; it stays 0 before createStepLog.
        return nextStepIdx;
    }

    @Override
    public void execute() {
        // Captured on the calling thread and set at the start of each task, so pool threads run
        // under the caller's request context.
        RequestContext rc = RequestContext.get();
        ExecutorService pool = Executors.newCachedThreadPool();
        CompletionService<String> done = new ExecutorCompletionService<>(pool);
        Map<String, Integer> waiting = new HashMap<>(steps.size());
        int running = 0;
        // Only sources that are keys of the step map are counted, since no other vertex is ever
        // run here; e.g. C with sources A (in the map) and X (not in it) starts with count 1.
        for (String id : steps.keySet()) {
            int count = 0;
            for (String source : sources.getOrDefault(id, Collections.emptySet())) {
                count += steps.containsKey(source) ? 1 : 0;
            }
            waiting.put(id, count);
        }
        // Vertices without a counted source start at once; if every vertex has one, running stays
        // 0 and no step runs.
        for (Map.Entry<String, Integer> e : waiting.entrySet()) {
            if (e.getValue() == 0) {
                submit(done, rc, e.getKey());
                running++;
            }
        }
        Throwable error = null;
        try {
            while (running > 0) {
                String finished;
                try {
                    // Blocks until any submitted task finishes, so results arrive in completion
                    // order, not submission order.
                    finished = done.take().get();
                } catch (ExecutionException e) {
                    // Only the first failure is kept; later ones are dropped.
                    error = error == null ? e.getCause() : error;
                    continue;
                } finally {
                    // Decremented for both success and failure, so the loop ends once every
                    // submitted task has been collected.
                    running--;
                }
                // After a failure the remaining tasks are still drained, but no new targets are
                // released.
                if (error != null) {
                    continue;
                }
                for (String target : targets.getOrDefault(finished, Collections.emptySet())) {
                    // Targets outside the step map are ignored; merge decrements the count, so a
                    // vertex with two sources is submitted only when the second one finishes.
                    if (waiting.containsKey(target) && waiting.merge(target, -1, Integer::sum) == 0) {
                        submit(done, rc, target);
                        running++;
                    }
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the error is reported below.
            Thread.currentThread().interrupt();
            error = e;
        } finally {
            // Interrupts whatever is still running; without an interrupt the loop has already
            // collected every task.
            pool.shutdownNow();
        }
        IExecuteLogRecorder lr = ctx.createLogRecorder();
        if (error != null) {
            lr.updateStepLog("entryresult", (ctx.isManuStopped() ? ExecuteStatus.MANU_STOP : ExecuteStatus.ERROR_STOP).getAlias());
            lr.saveStepLog(false);
            // Runtime exceptions are rethrown as they are, anything else (checked exceptions,
            // errors, interrupts) is wrapped.
            throw error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
        }
        // Counts only vertices that took a number, e.g. stepIdx 3 and nextStepIdx 6 give 2;
        // vertices without an algorithm are not counted.
        lr.updateStepLog("entrydetailmsg", String.format(ResManager.loadKDString("并行执行步骤%s个。", "ParallelMSStep_1", "mpscmm-msplan-mservice"), nextStepIdx - stepIdx - 1));
        lr.saveStepLog(false);
    }

    private void submit(CompletionService<String> done, RequestContext rc, String id) {
        done.submit(() -> {
            RequestContext.set(rc);
            // A vertex without an algorithm still returns its id, so its targets are released.
            MSStep step = steps.get(id);
            if (step != null) {
                runInner(step);
            }
            return id;
        });
    }

    /** One inner step, logged as the runner logs its steps: running, executed, finished with its minutes. */
    private void runInner(MSStep step) {
        int idx;
        // Several pool threads take numbers at once; numbers follow start order, not graph order.
        synchronized (this) {
            idx = nextStepIdx++;
        }
        ctx.testEnvStatus();
        long start = System.currentTimeMillis();
        IExecuteLogRecorder lr = ctx.createLogRecorder();
        step.createStepLog(idx, percent);
        lr.updateStepLog("entryresult", ExecuteStatus.RUNNING.getAlias());
        lr.saveStepLog(false);
        ExecuteStatus status = ExecuteStatus.FINISHED;
        try {
            step.execute();
            // A throw from this second check is handled like a throw from the step itself.
            ctx.testEnvStatus();
        } catch (Throwable t) {
            // Rethrown so the completion service reports the task as failed and the scheduler
            // stops releasing targets.
            status = ctx.isManuStopped() ? ExecuteStatus.MANU_STOP : ExecuteStatus.ERROR_STOP;
            throw t;
        } finally {
            lr.updateStepLog("entryresult", status.getAlias());
            // Elapsed minutes rounded up to four decimals, e.g. 90000 ms gives 1.5000 and 1 ms
            // gives 0.0001.
            lr.updateStepLog("entryoperatmin", BigDecimal.valueOf(System.currentTimeMillis() - start).divide(BigDecimal.valueOf(60000L), 4, RoundingMode.CEILING));
            lr.saveStepLog(true);
        }
    }
}
