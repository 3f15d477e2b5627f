/*
 * Each method updates the one row of t_msplan_batchtask_log with the recorder's id on the scm
 * route. No method inserts, so an update changes nothing if that row does not exist. Elapsed time
 * is measured from the start time given to the constructor.
 */
package kd.mpscmm.msplan.mservice.service.batchtask.log;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Writes the main log (msplan_batchtask_log) of a started batch task: its control queue, progress
 * and end. Status: A done, B failed, C stopped, D running.
 */
public class BatchTaskMainRecorder {

    private static final DBRoute ROUTE = new DBRoute("scm");

    private final long id;

    private final long startTime;

    public BatchTaskMainRecorder(long id, long startTime) {
        this.id = id;
        this.startTime = startTime;
    }

    public long getId() {
        return id;
    }

    public void setControlQueue(String queueName) {
        DB.execute(ROUTE, "update t_msplan_batchtask_log set fcontrolqueue = ? where fid = ?", new Object[] {queueName, id});
    }

    public void updateResultLog(int progress) {
        DB.execute(ROUTE, "update t_msplan_batchtask_log set fprogress = ? where fid = ?", new Object[] {progress, id});
    }

    /**
     * The end status comes from the caller, B or C per the type comment. End time and duration are
     * stamped, and progress is left as last written.
     */
    public void errResultLog(String status) {
        DB.execute(ROUTE, "update t_msplan_batchtask_log set fstatus = ?, fendtime = ?, ftimelong = ? where fid = ?",
                new Object[] {status, new Date(), System.currentTimeMillis() - startTime, id});
    }

    public void endResultLog() {
        // Marks the task done and forces progress to 100, whatever updateResultLog last wrote.
        DB.execute(ROUTE, "update t_msplan_batchtask_log set fstatus = 'A', fprogress = 100, fendtime = ?, ftimelong = ? where fid = ?",
                new Object[] {new Date(), System.currentTimeMillis() - startTime, id});
    }
}
