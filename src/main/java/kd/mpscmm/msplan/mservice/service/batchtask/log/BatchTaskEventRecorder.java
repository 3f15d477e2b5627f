package kd.mpscmm.msplan.mservice.service.batchtask.log;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;

/**
 * Writes the child log of one child event: a row of the main log's entry, created by the master
 * when it publishes the child (status D), then started, ended (A) or failed (B) by the node that
 * runs it.
 */
public class BatchTaskEventRecorder {

    private static final DBRoute ROUTE = new DBRoute("scm");

    private final Long logId;

    private final Long childId;

    /**
     * Taken at construction; startLog stores it as fstarttime and ftimelong counts milliseconds
     * from it.
     */
    private final long startTime;

    public BatchTaskEventRecorder(Long logId, Long childId, long startTime) {
        this.logId = logId;
        this.childId = childId;
        this.startTime = startTime;
    }

    public void mainInitLog(String params) {
        long entryId = ORM.create().genLongId("msplan_batchtask_log.entryentity");
        // fseq and fchildid both take the child id, so rows sort in child id order.
        DB.execute(ROUTE, "insert into t_msplan_batchtask_logentry(fentryid,fid,fseq,fchildid,fparams,fstatus) values(?,?,?,?,?,'D')",
                new Object[] {entryId, logId, childId, childId, params});
    }

    public void startLog(String instanceId) {
        // Leaves the status at D; only endLog or errLog change it. If the row is missing, these
        // updates change nothing.
        DB.execute(ROUTE, "update t_msplan_batchtask_logentry set finstanceid = ?, fstarttime = ? where fid = ? and fchildid = ?",
                new Object[] {instanceId, new Date(startTime), logId, childId});
    }

    public void endLog() {
        DB.execute(ROUTE, "update t_msplan_batchtask_logentry set fstatus = 'A', fendtime = ?, ftimelong = ? where fid = ? and fchildid = ?",
                new Object[] {new Date(), System.currentTimeMillis() - startTime, logId, childId});
    }

    public void errLog(String errMsg) {
        DB.execute(ROUTE, "update t_msplan_batchtask_logentry set fstatus = 'B', ferrmsg = ?, fendtime = ?, ftimelong = ? where fid = ? and fchildid = ?",
                new Object[] {errMsg, new Date(), System.currentTimeMillis() - startTime, logId, childId});
    }
}
