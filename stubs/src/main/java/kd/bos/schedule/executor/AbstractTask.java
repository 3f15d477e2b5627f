/* Stand-in for the host platform's scheduler: the base of a task class; the scheduler
 * (kd.bos.standin.Scheduler) creates it, runs execute in this JVM and stops it through stop; the data
 * it feeds back is kept on its run. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private volatile boolean stopped;
    private volatile Map<String, Object> customData;

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    /** Marks the task stopped (by the user, or by the task when it sees it was stopped). */
    public void stop() {
        stopped = true;
    }

    public boolean isStop() {
        return stopped;
    }

    /** Feeds data back to whom started the run (kept on the run, see TaskInfo.getData). */
    public void feedbackCustomdata(Map<String, Object> data) {
        customData = data;
    }

    /** Stand-in: the data last fed back, or null. */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
