/*
 * Deletes the non-preset extension columns of one report whose field numbers clash with the field
 * numbers of system-preset columns. Before the upgrade SQL runs, the work is handed to a
 * background task in a new transaction, and the caller gets a fresh UpgradeResult without waiting.
 * The task calls exec, which runs execSql. That method first collects the preset field numbers
 * from five report ids, then deletes the clashing rows that are flagged '0' under a single report
 * id.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;

/**
 * 描述：扩展栏位历史数据处理
 * 删除 t_msplan_reportextcolumn 中与系统预置栏位编号重复的非预置扩展栏位数据
 *
 */
public class ReportExtHisDataUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(ReportExtHisDataUpgradeService.class);
    public static final DBRoute scmDBRoute = new DBRoute("scm");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult ( String ver, String iteration, String dbKey, String sqlFileName ) {
        ThreadPools.executeOnce("ReportExtHisDataUpgradeService",new Runnable() {
            @Override
            public void run() {
                try(TXHandle h1 = TX.requiresNew()) {
                    UpgradeResult result = new UpgradeResult();
                    try {
                        result = exec();
                    } finally {
                        // If exec throws, result stays the fresh instance made above, so whether
                        // the work rolls back depends on that instance's default success flag.
                        if (!result.isSuccess()){
                            h1.markRollback();
                        }
                    }
                }
            }
        });

        // The returned result is built before the background task finishes and does not carry its
        // outcome.
        return new UpgradeResult();
    }

    public UpgradeResult exec() {
        logger.info("begin exec ReportExtHisDataUpgradeService data ...");
        execSql();
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog("update sql successful");
        return result;
    }

    public void execSql() {
        StringBuilder sb = new StringBuilder();

        //查询系统预置的扩展栏位编号
        sb.append(" select a.FFIELDNUMBER from t_msplan_reportextcolumn a ");
        sb.append(" where a.fid in (1754286130653578240,1879823060438136832,1754285651630507008,1759389934193566720,1759389678651401216) and a.FISSYSSETFIELD = '1' ");
        DataSet ds =  DB.queryDataSet(ReportExtHisDataUpgradeService.class.getName() + "_01",scmDBRoute, sb.toString());
        try(ds) {
            StringBuilder existFieldNumbers = new StringBuilder();
            // The placeholder literal keeps the IN list valid when no preset rows exist. For
            // example, presets A and B give 'testxxx','A','B'.
            existFieldNumbers.append("'testxxx'");

            while (ds.hasNext()) {
                Row arow = ds.next();
                // Quotes are doubled so that a field number containing a quote stays one SQL
                // literal, and String.valueOf turns a null number into the text null.
                existFieldNumbers.append(",'").append(String.valueOf(arow.getString("FFIELDNUMBER")).replace("'", "''")).append("'");
            }

            sb.setLength(0);
            //删除与系统预置栏位编号重复的非预置扩展栏位数据
            String sql = String.format("DELETE FROM t_msplan_reportextcolumn where fid = 1754286130653578240 and FISSYSSETFIELD = '0' and  FFIELDNUMBER in ( %s ) ",
                            existFieldNumbers.toString());

            // The delete is limited to one report id and to non-preset rows, so the preset columns
            // themselves stay.
            DB.execute(scmDBRoute, sql);
        }
    }
}
