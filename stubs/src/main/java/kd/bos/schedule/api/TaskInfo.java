/* Stand-in for the host platform's scheduler: one run of a job, read from its sch_task row (its
 * status, and the data the task fed back, as JSON). */
package kd.bos.schedule.api;

import java.util.Set;

public class TaskInfo {
    private String id;
    private String jobId;
    private String status;
    private String data;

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

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** The data the task fed back (AbstractTask.feedbackCustomdata) as JSON, or null. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** The run has ended: completed, failed or stopped. */
    public boolean isTaskEnd() {
        return Set.of("COMPLETED", "FAILED", "STOPPED").contains(status);
    }
}
