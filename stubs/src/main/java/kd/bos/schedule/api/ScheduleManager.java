/* Stand-in for the host platform's scheduler service (kd.bos.service.ServiceFactory gives
 * kd.bos.standin.Scheduler): turns a plan's timer and a job on. */
package kd.bos.schedule.api;

public interface ScheduleManager {
    void enableSchedule(String planId);

    void enableJob(String jobId);
}
