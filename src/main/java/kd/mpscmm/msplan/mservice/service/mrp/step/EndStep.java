/*
 * Final step of a calculation run, which records how the run ended instead of running a step
 * class. The constructor gives the base class a null class name, and execute is overridden. It
 * clears the environment cache and writes the status alias into the step log. It then stores the
 * root-cause error text, or, when no throwable was given, moves the latest flag to this run. Last,
 * it writes the status value, end time and elapsed minutes to the run log.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.datasync.utils.DataSyncUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class EndStep extends MSStep {
    private static final Log logger = LogFactory.getLog(EndStep.class);

    private Throwable e;
    private ExecuteStatus status;

    public EndStep(ExecutionEnv ctx,Throwable e,ExecuteStatus status){
        super(ctx,null, ResManager.loadKDString("计算结束","EndStep_0","mpscmm-msplan-mservice"),null);
        this.e = e;
        this.status = status;
    }

    @Override
    public void execute(){
        ctx.clearCache();
        IExecuteLogRecorder lr = ctx.createLogRecorder();

        lr.updateStepLog("entryresult",status.getAlias());

        if(e != null) {
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            String errorMsg = rootCause.getMessage();
            // The short message column keeps at most 125 characters, so a 300-character message is
            // cut to its first 125. The full stack trace goes to the tag column.
            if (errorMsg != null && errorMsg.length() >= 125) {
                errorMsg = errorMsg.substring(0, 125);
            }
            lr.updateStepLog("entrydetailmsg", errorMsg);
            lr.updateStepLog("entrydetailmsg_tag", DataSyncUtils.getStackTrace(rootCause));
        } else {
            // 更新主表上最新标记 start
            try {
                DynamicObjectType runLogType = ctx.getRunLog().getDynamicObjectType();
                // Only run-log types that declare islatest take part. The SQL update clears the
                // flag on every row of the same plan program, this run included, and only then is
                // this run marked true, so the order matters. A failure here is only logged and
                // does not stop the updates below.
                if(runLogType.getProperties().containsKey("islatest")) {
                    String tableName = runLogType.getAlias();
                    String fieldName = runLogType.getProperties().get("islatest").getAlias();
                    DB.execute(new DBRoute("scm"),
                            String.format("update %s set %s = '0' where fplanprogamid = %s",tableName,fieldName, ctx.getRunLog().getLong("plangram")));
                    lr.updateRunLog("islatest", true);
                }
            } catch (Throwable throwable) {
                logger.warn("mrprunner-refresh-log-update-failed", throwable);
            }
            // 更新主表上最新标记 end
        }

        lr.updateRunLog("calculatestatus",status.getValue());

        Date startDate = lr.getLogStartDate();
        Date endDate = new Date();
        lr.updateRunLog("enddate",endDate);

        // 计算耗时（分钟），保留两位小数并向上取整
        long second = endDate.getTime() / 1000 - startDate.getTime() /1000;
        BigDecimal time = new BigDecimal(second).divide(new BigDecimal(60), 2, RoundingMode.CEILING);
        lr.updateRunLog("summin",time);
    }
}
