/* Stand-in for the host platform's scheduler: the stored runs (sch_task), see kd.bos.standin.Scheduler. */
package kd.bos.schedule.api;

public interface TaskDao {
    void deleteTaskByScheduleId(String planId);
}
