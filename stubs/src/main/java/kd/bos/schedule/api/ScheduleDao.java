/* Stand-in for the host platform's scheduler: the stored plans (sch_schedule), see kd.bos.standin.Scheduler. */
package kd.bos.schedule.api;

public interface ScheduleDao {
    void disableSchedule(String planId);

    boolean existed(String planId);
}
