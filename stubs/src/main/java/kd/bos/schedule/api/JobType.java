/* Stand-in for the host platform's scheduler: the kinds of jobs (a real-time job runs at once; kept on its sch_job row). */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
