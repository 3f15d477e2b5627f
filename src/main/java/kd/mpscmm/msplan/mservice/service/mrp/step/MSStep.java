/*
 * Runs one calculation step and records its outcome in the step log. createStepLog must be called
 * first, because it stores the step index that execute later passes on, and it also records the
 * progress percent. execute either sends the named class to a remote service and polls a
 * distributed cache for the result, or, when lookupLocal is set, creates the class by reflection
 * and runs it here. Both paths end in stepLog, which replaces the "error" marker with the stored
 * termination text.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.utils.DataSyncUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CacheManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CalcStateManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

/**
 * 计算步骤，通过本地反射或远程服务执行步骤实现
 */
public class MSStep {
    private static final Log logger = LogFactory.getLog(MSStep.class);
    protected String className;
    protected String stepDesc;
    protected String appId;

    protected ExecutionEnv ctx;
    protected DynamicObject runLog;
    protected int stepIdx;
    /**
     * Defaults to false, so steps built with the four-argument constructor run remotely.
     */
    protected boolean lookupLocal;

    public MSStep(ExecutionEnv ctx,String className,String stepDesc,String appId){
        this.ctx = ctx;
        this.className = className;
        this.stepDesc = stepDesc;
        this.appId = appId;
    }

    public MSStep(ExecutionEnv ctx,String className,String stepDesc,String appId,boolean lookupLocal){
        this.ctx = ctx;
        this.className = className;
        this.stepDesc = stepDesc;
        this.appId = appId;
        this.lookupLocal = lookupLocal;
    }

    public String getClassName() {
        return className;
    }

    public String getAppId() { return appId; }

    public void createStepLog(int stepIdx,int percent){
        this.stepIdx = stepIdx;
        IExecuteLogRecorder lr =  ctx.createLogRecorder();
        lr.createStepLog(stepIdx,stepDesc);
        lr.updateRunLog("calculatepro",percent);
    }

    public void execute(){
        String msg = "";
        // With no class name, no work runs, and stepLog still saves an empty message.
        if(StringUtils.isNotEmpty(className)) {
            if (!lookupLocal) { //非本地时通过远程服务执行，并轮询缓存等待结果
                // Cloud and app default to "mmc" and "mrp" when appId is empty or the lookups find
                // nothing.
                String cloud = findCloudIdByAppId(appId);
                String app = findAppByAppId(appId);
                String runStepId = (String) DispatchServiceHelper.invokeBizService(cloud, app, "IMRPCalcRuntimeService", "runStep", new Object[]{className, stepIdx, ctx.getLogEntityNumber(), ctx.getCtxId()});
                CalcStateManager manager = new CalcStateManager(ctx);
                DistributeSessionlessCache cache = CacheManager.getCache();
                // The loop has no time limit. It ends only when the cache holds a non-empty value
                // under runStepId, or when the worker for that id is reported lost. The value
                // "false" becomes the "error" marker; any other value makes the loop read the
                // message stored under runStepId plus "msg".
                while (true) {
                    String success = getCache(cache, runStepId);
                    if (StringUtils.isNotEmpty(success)) {
                        msg = getCache(cache, runStepId + "msg");
                        if ("false".equals(success))
                            msg = "error";
                        break;
                    }

                    try {
                        Thread.sleep(200);
                        logger.info("isWorkerliving Thread.sleep");
                    } catch (InterruptedException e) {
                        // An interrupt aborts the wait with an unchecked exception, so no step log
                        // is saved.
                        throw new RuntimeException(e);
                    }
                    // When the worker is lost, the step is logged with the "error" marker so the
                    // run stops as for a failed step.
                    if (manager.isWorkerLost(runStepId)) {
                        msg = "error";
                        break;
                    }
                }

                // Checked again only to log the lost worker; msg is already set.
                if (manager.isWorkerLost(runStepId)) {
                    logger.info("isWorkerLost");
                }
            } else {
                msg = runStep(className, stepIdx, ctx.getLogEntityNumber(), ctx.getCtxId(), ctx);
            }
        }

        stepLog(msg);
    }

    private String runStep(String stepImplClass, int stepIdx, String logEntityNumber,
                           Long envId, ExecutionEnv ctx) {
        // A fresh id ties this run to the worker-check thread started here. doRunStep stops that
        // thread in its finally block, on success and on failure alike.
        String runStepId = ID.genStringId();
        CalcStateManager manager = new CalcStateManager(ctx);
        manager.startWorkerCheckThread(runStepId);
        return doRunStep(manager, ctx, stepImplClass, stepIdx, logEntityNumber, envId, runStepId);
    }

    private String doRunStep(CalcStateManager manager, ExecutionEnv ctx, String stepImplClass, int stepIdx, String logEntityNumber, Long envId, String runStepId) {
        try {
            Class<?> localStepClass = Class.forName(stepImplClass);
            Object inst = localStepClass.newInstance();
            // The class needs a public no-argument constructor and must implement ICalcStep;
            // otherwise the failure path below is taken.
            if (!(inst instanceof ICalcStep))
                throw new KDBizException("wrong impl");

            ICalcStep localStep = (ICalcStep) inst;
            String calcMsg = localStep.doWork(ctx, stepIdx);
            ctx.refreshCache();
            return calcMsg;
        } catch (Throwable e) {
            logger.error("--------mrprunner-remote-ms-call-failed----------", e);
            // Any failure stores the stack trace as termination text, saves the step as ERROR_STOP
            // and rethrows. Because of the rethrow, execute never reaches stepLog for this step.
            manager.setTerminated(DataSyncUtils.getStackTrace(e));
            IExecuteLogRecorder logRecorder = ctx.createLogRecorder();
            logRecorder.updateStepLog("entryresult", ExecuteStatus.ERROR_STOP.getAlias());
            logRecorder.saveStepLog(false);
            throw new RuntimeException(e);
        } finally {
            manager.stopWorkerThread();
        }
    }

    private String getCache(DistributeSessionlessCache cache, String runStepId) {
        return (String)cache.get(runStepId);
    }

    private void stepLog(String pMsg) {
        IExecuteLogRecorder lr = ctx.createLogRecorder();
        String msg = pMsg;
        String msgShort = msg;
        // The "error" marker stops the worker state and is swapped for the termination text held
        // by CalcStateManager.
        if ("error".equalsIgnoreCase(msg)) {
            ctx.setWorkerStopped();
            CalcStateManager manager = new CalcStateManager(ctx);
            msg = manager.getTerminatedException();
            msgShort = msg;
            lr.updateStepLog("entryresult",ExecuteStatus.ERROR_STOP.getAlias());
        }

        // A null or empty message skips truncation, and both columns get it unchanged.
        if (StringUtils.isNotEmpty(msg)){
            if(msg.length() >=125){
                msgShort = msg.substring(0,125);
            }
        }

        lr.updateStepLog("entrydetailmsg_tag",msg);
        lr.updateStepLog("entrydetailmsg",msgShort);

        lr.saveStepLog(false);
    }


    /**
     * 通过appid找到对应的云
     */
    private String findCloudIdByAppId(String appId){
        String cloudNumber = "mmc";
        if(StringUtils.isNotEmpty(appId)){
            DynamicObject cloud = BizCloudServiceHelp.getBizCloudByAppID(appId);
            if(cloud != null){
                cloudNumber = cloud.getString("number").toLowerCase();
            }
        }
        return cloudNumber;
    }

    /**
     * 通过appid找到对应的appnumber
     */
    private String findAppByAppId(String appId) {
        String appNumber = "mrp";
        if(StringUtils.isNotEmpty(appId)){
            String temp = BizAppServiceHelp.getAppNumByAppId(appId);
            if(!StringUtils.isEmpty(temp)){
                appNumber = temp;
            }
        }
        return appNumber;
    }
}
