/*
 * Exposes MRP calculation control to remote callers. initRuntime creates and saves a run log and
 * returns its id. The startCalc overloads hand work to ConfigStepMSRunner, and stopCalc flags a
 * run as manually terminated through CalcStateManager. runStep executes one step asynchronously
 * and returns a generated id at once; the outcome is later written to the cache under that id (as
 * "true" or "false") and under that id plus "msg". startBenchMarkCalc creates a benchmark log and
 * starts the calculation through a remote startCalc dispatch.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.mrp.api.IMRPCalcRuntimeService;
import kd.mpscmm.msplan.mservice.service.benchmark.utils.BenchmarkUtils;
import kd.mpscmm.msplan.mservice.service.datasync.utils.DataSyncUtils;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CacheManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CalcStateManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.ConfigStepMSRunner;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * MRP 运算实际运行控制台
 */
public class MRPCalcRuntimeService implements IMRPCalcRuntimeService {

    private static final Log logger = LogFactory.getLog(MRPCalcRuntimeService.class);

    @Override
    public Long initRuntime(String logEntityNumber) {
        ExecutionEnv ctx = ExecutionEnv.initEnvByMaster(logEntityNumber);
        return ctx.getCtxId();
    }

    @Override
    public Long startCalc(Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName, String logEntityNumber) {
        return new ConfigStepMSRunner(bizPlanId, planOrgId, planOrgName, runMode, runModeName).run(logEntityNumber);
    }

    @Override
    public Long startCalc(Long ctxId, Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName, String logEntityNumber) {
        return new ConfigStepMSRunner(bizPlanId, planOrgId, planOrgName, runMode, runModeName).run(logEntityNumber, ctxId);
    }

    @Override
    public Long startCalc(Long ctxId, Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName, String logEntityNumber, boolean lookupLocal) {
        return new ConfigStepMSRunner(bizPlanId, planOrgId, planOrgName, runMode, runModeName, lookupLocal).run(logEntityNumber, ctxId);
    }

    @Override
    public void stopCalc(Long envId) {
        CalcStateManager.setManuTerminated(String.valueOf(envId));
    }

    @Override
    public String runStep(String stepImplClass, int stepIdx, String logEntityNumber, Long envId) {
        // The generated id is the cache key under which callers find the step's outcome.
        String runStepId = ID.genStringId();
        DistributeSessionlessCache cache = CacheManager.getCache();
        ExecutionEnv ctx = ExecutionEnv.loadEnv(logEntityNumber,envId);
        CalcStateManager manager = new CalcStateManager(ctx);
        // The worker check thread starts before the async work, and doRunStep stops it in its
        // finally block.
        manager.startWorkerCheckThread(runStepId);

        // The step runs on a pool thread, so the caller gets runStepId back without waiting for
        // the step.
        ThreadPools.executeOnce("MRPCalcRuntimeService:runStep", () -> {
            String calcMsg = "";
            String success = "true";
            try {
                calcMsg=doRunStep(manager, ctx, stepImplClass, stepIdx, logEntityNumber, envId, runStepId);
            }catch (Throwable e) {
                // Because doRunStep always rethrows its own "error" exception, the message stored
                // on failure comes from that exception. The original cause is only logged and
                // passed to setTerminated.
                calcMsg=e.getMessage();
                success = "false";
            }
            // The message is stored before the status key, and appending "" turns a null message
            // into "null".
            cache.put(runStepId + "msg", calcMsg+"");
            cache.put(runStepId, success);
        });
        return runStepId;
    }

    private static String doRunStep(CalcStateManager manager, ExecutionEnv ctx, String stepImplClass, int stepIdx, String logEntityNumber, Long envId,String runStepId) {
        try {
            // The class named by stepImplClass needs an accessible no-arg constructor, and it must
            // implement ICalcStep or "wrong impl" is thrown.
            Class<?> localStepClass = Class.forName(stepImplClass);
            final Object inst = localStepClass.newInstance();
            if (!(inst instanceof ICalcStep)) {
                throw new KDBizException("wrong impl");
            }
            ICalcStep localStep = (ICalcStep) inst;
            String calcMsg = localStep.doWork(ctx,stepIdx);
            // Parameters the step changed are pushed to the shared cache so that later steps
            // loading the same env see them.
            ctx.refreshCache();
            return calcMsg;
        }catch (Throwable e) {
            logger.error("--------mrprunner-remote-ms-call-failed----------",e);
            // The full stack trace is recorded as the termination reason before a generic
            // exception is thrown.
            manager.setTerminated(DataSyncUtils.getStackTrace(e));
            throw new KDBizException("error");
        }finally {
            manager.stopWorkerThread();
        }
    }

    @Override
    public Map<String,Object> startBenchMarkCalc(Long schedulingSchemeID, Long planOrgId, Date planDate) {
        Map<String,Object> map = new HashMap<>(2);
        DynamicObject log= BenchmarkUtils.createCaculateLog(schedulingSchemeID, planOrgId, planDate, "mrp_benchmark_clac");
        DynamicObject org=BusinessDataServiceHelper.loadSingle(planOrgId,"bos_org");
        // A null log is reported as a missing code rule for the log, with status "B" and no logId
        // in the map.
        if(log==null){
            String errorMsg = ResManager.loadKDString("MRP运算日志编码规则不存在。", "MRPRunnerImpl_2", "mmc-mrp-mservice-controlnode");
            map.put("status","B");
            map.put("errorMsg",errorMsg);
        }else {
            String title= ResManager.loadKDString("标杆料计算", "BenchmarkExecPlugin_2", "mmc-mrp-formplugin");
            //调用多步骨架
            map.put("logId",log.getLong("id"));

            // The seven arguments match the startCalc overload that begins with ctxId. The log id
            // is passed as ctxId, bizPlanId is null, "mrp_benchmark_clac" is the run mode and
            // "mrp_benchmark_log" is the log entity.
            ThreadPools.executeOnce("startBenchMarkCalc",()-> DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc", new Object[]{
                    log.getLong("id"), null, org.getLong("id"), org.getString("name"), "mrp_benchmark_clac", title, "mrp_benchmark_log"
            }));
        }
        return map;
    }
}
