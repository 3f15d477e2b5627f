/* Stand-in for the host platform's scheduler: a task class a job runs, with its parameters; stop()
 * asks it to stop (isStop tells a running task). */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private volatile boolean stop;

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;

    public void stop() {
        stop = true;
    }

    public boolean isStop() {
        return stop;
    }
}
