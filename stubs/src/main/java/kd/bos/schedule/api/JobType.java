/* Stand-in for the host platform's scheduler: the kind of a job (kept on its sch_job row). */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
