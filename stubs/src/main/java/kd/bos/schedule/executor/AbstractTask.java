/* Stand-in for the host platform's scheduler: the base of a scheduled task; the scheduler creates the
 * task class named by the job and calls execute with the job's parameters. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
