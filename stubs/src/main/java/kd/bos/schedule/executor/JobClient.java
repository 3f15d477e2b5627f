/* Stand-in for the host platform's scheduler: runs a job's task class in this process, in the
 * caller's thread, as the job's user, with the job's parameters; a failure of the task is thrown to
 * the caller. Returns the id of the task run. */
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    public static String dispatch(JobInfo jobInfo) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("任务类 " + jobInfo.getTaskClassname() + " 无法创建", e);
        }
        RequestContext caller = RequestContext.get();
        RequestContext ctx = caller.copy();
        if (jobInfo.getRunByUserId() != 0L) {
            ctx.setCurrUserId(jobInfo.getRunByUserId());
        }
        RequestContext.set(ctx);
        try {
            task.execute(ctx, jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams());
        } finally {
            RequestContext.set(caller);
        }
        return UUID.randomUUID().toString();
    }
}
