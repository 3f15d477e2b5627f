/* Stand-in for the host platform's scheduler client: dispatching a job runs its task class at once
 * in this JVM (kd.bos.standin.Scheduler), as a new sch_task row; returns the task id. */
package kd.bos.schedule.executor;

import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.Scheduler;

public class JobClient {
    public static String dispatch(JobInfo jobInfo) {
        return Scheduler.get().dispatch(jobInfo);
    }
}
