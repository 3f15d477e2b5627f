/* Stand-in for the host platform's scheduler server: creates and deletes jobs (sch_job) and plans
 * (sch_schedule), stops runs (sch_task), through kd.bos.standin.Scheduler. */
package kd.bos.schedule.server;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.standin.Scheduler;

public class JobDispatcherProxy {
    public String createJob(JobInfo jobInfo) {
        return Scheduler.get().createJob(jobInfo);
    }

    public String createPlan(PlanInfo planInfo) {
        return Scheduler.get().createPlan(planInfo);
    }

    public void deleteJob(String jobId) {
        Scheduler.get().deleteJob(jobId);
    }

    public void deletePlan(String planId) {
        Scheduler.get().deletePlan(planId);
    }

    public void stopTask(String taskId) {
        Scheduler.get().stopTask(taskId);
    }
}
