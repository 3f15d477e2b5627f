/*
 * Holds the state of one stepwise calculation run, built around a run-log record whose id also
 * keys a distributed cache of string parameters. A master creates it with initEnvByMaster, which
 * builds, numbers and saves a new log with status "D". Workers rebuild it from that id with
 * loadEnv, which queries the log and pulls the parameters from the cache. Workers push parameters
 * back with refreshCache under a distributed lock. Stop flags set on an instance make
 * testEnvStatus throw, and the services and local params live only in this object's memory.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CacheManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.runner.StepLogRecorder;

/**
 *物控分步
 *
 **/

public class ExecutionEnv {
    private boolean isMasterStopped=false;
    private boolean isWorkerStopped=false;
    private boolean isManuStopped=false;
    private String logEntityNumber;
    private DynamicObject runLog;
    private IExecuteLogRecorder logRecorder;
    private ORM orm;
    private Map<String,String> params;
    private Map<String,Object> localParams=new HashMap<>(3);
    private Long runLogId;
    private final Map<Class<?>, Object> services = new HashMap<>(16);

    private ExecutionEnv(String logEntityNumber) {
        this.logEntityNumber = logEntityNumber;
        orm = ORM.create();
        runLog = ORM.create().newDynamicObject(logEntityNumber);
        runLogId = orm.genLongId(logEntityNumber);
        runLog.set("id", runLogId);
        runLog.set("creator", RequestContext.get().getCurrUserId());
        runLog.set("calculatestatus", "D");
        runLog.set("ctrlstrategy", "7");

        // The number comes from the code rule of the log entity, with the current org id passed as
        // a string.
        String number = CodeRuleServiceHelper.getNumber(logEntityNumber, runLog, String.valueOf(RequestContext.get().getOrgId()));
        runLog.set("number", number);
        runLog.set("startdate", new Date());
        // The log is saved as soon as it is built, so that a worker calling loadEnv with this id
        // can query it.
        SaveServiceHelper.save(new DynamicObject[]{runLog});
        initLogRecorder();
    }

    private ExecutionEnv(String logEntityNumber, Long envId) {
        this.logEntityNumber = logEntityNumber;
        orm = ORM.create();
        runLog = orm.queryOne(logEntityNumber, new QFilter[]{new QFilter("id", "=", envId)});
        runLogId = envId;
        // Parameters load eagerly here, whereas the master constructor leaves params null until
        // the first getParams or getParam call.
        loadCacheParams();

        initLogRecorder();
    }

    private void initLogRecorder() {
        logRecorder =new StepLogRecorder(orm,runLog);
    }

    public static ExecutionEnv initEnvByMaster(String logEntityNumber) {
        return new ExecutionEnv(logEntityNumber);
    }

    public static ExecutionEnv loadEnv(String logEntityNumber,Long envId) {
        return new ExecutionEnv(logEntityNumber,envId);
    }

    public void setMasterStopped() {
        isMasterStopped=true;
    }

    public void setManuStopped() {
        isManuStopped=true;
    }

    public boolean isManuStopped() {
        return isManuStopped;
    }

    public void setWorkerStopped() {
        isWorkerStopped=true;
    }

    /**
     * Flags are checked in the order manual, worker, master, so when several are set the message
     * names the first one found in that order.
     */
    public void testEnvStatus() {
        if(isManuStopped) {
            throw new KDBizException("manu stopped.");
        }
        if(isWorkerStopped) {
            throw new KDBizException("worker stopped.");
        }
        if(isMasterStopped) {
            throw new KDBizException("master stopped.");
        }
    }

    public String getLogEntityNumber() {
        return logEntityNumber;
    }

    public Long getCtxId() {
        return runLog.getLong("id");
    }

    /**
     * Returns the one recorder created in the constructor rather than a new one, so every caller
     * shares it.
     */
    public IExecuteLogRecorder createLogRecorder() {
        return logRecorder;
    }

    public DynamicObject getRunLog() {
        return runLog;
    }

    public Map<String,String > getParams() {
        if(params==null) {
            loadCacheParams();
        }
        return params;
    }

    public String getParam(String key) {
        if(params==null) {
            loadCacheParams();
        }
        String value = params.get(key);
        // A missing or empty value becomes "", so a key absent from the cache reads as "" and
        // never as null.
        value= StringUtils.isEmpty(value)?"":value;
        return value;
    }

    public final void loadCacheParams() {
        DistributeSessionlessCache cache=CacheManager.getCache();
        params=cache.getAll(getCacheKey());
    }

    public void refreshCache() {
        DistributeSessionlessCache cache=CacheManager.getCache();
        // For entity "mrp_log" and id 123 the key is "ExecutionEnv-mrp_log-123", which serializes
        // writers of the same run across nodes.
        String lockKey=String.format("ExecutionEnv-%s-%d",logEntityNumber,runLogId);
        DLock lock=DLock.create(lockKey,lockKey);
        lock.lock();
        try {

            // Writes the whole in-memory params map under the run's key, so changes made by one
            // worker become visible to later loadEnv calls.
            cache.put(getCacheKey(),params);
        }finally {
            lock.unlock();
        }
    }

    public void clearCache() {
        DistributeSessionlessCache cache=CacheManager.getCache();
        cache.remove(getCacheKey());
    }

    private String getCacheKey() {
        // For id 123 the key is "msStepCache-123", shared by every env loaded with that id.
        return String.format("msStepCache-%d",runLogId);
    }

    /**
     * The cast is unchecked, and null is returned when no service was registered for the class.
     */
    public <T> T getService(final Class<T> clazz) {
        return (T)services.get(clazz);
    }

    public void putService(final Class<?> clazz, final Object service) {
        services.put(clazz, service);
    }

    public Object getLocalParam(final String key) {
        return localParams.get(key);
    }

    public void setLocalParam(final String key, final Object value) {
        localParams.put(key, value);
    }


}
