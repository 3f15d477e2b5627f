/* Stand-in for the host platform's scheduler: one run of a job, read from its sch_task row. */
package kd.bos.schedule.api;

public class TaskInfo {
    private String id;
    private String jobId;
    private String status;

    public TaskInfo() {
    }

    public TaskInfo(String id, String jobId, String status) {
        this.id = id;
        this.jobId = jobId;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }
}
