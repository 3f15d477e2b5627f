/*
 * Runs as a scheduled job that loads one enabled, approved container-check configuration by its
 * number. Under a distributed lock it sends batches of sub-tasks to a message queue, then counts
 * the distinct container instance ids those sub-tasks left in a cache, with more sub-tasks on each
 * retry. It can then read each instance's JVM old-gen memory usage from Elasticsearch metrics
 * indexes. If anything failed, it can post a rolling-restart request to a monitor service. The
 * outcome is written as one entry row in its own transaction, old rows are pruned, and a failed
 * run ends by throwing so the scheduler records it.
 */
package kd.mpscmm.msplan.mservice.service.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.MserviceInfo;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * MRP容器检查任务类
 */
public class MrpContainerCheckTask extends AbstractTask {

    protected static final Log log = LogFactory.getLog(MrpContainerCheckTask.class);
    
    /**
     * Configuration entity queried in execute; its entry entity also supplies the ids for the
     * result rows.
     */
    private static final String ENTITY_CONTAINERCHECKCONF = "msplan_containercheckconf";
    /**
     * Property keys of the configuration; each one read from conf has to appear in
     * getSelectProperties, because the query returns only the listed properties.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_CONTAINERCOUNT = "containercount";
    private static final String KEY_TASKCOUNT = "taskcount";
    private static final String KEY_RETRYCOUNT = "retrycount";
    private static final String KEY_SAVEENTRYDAY = "saveentryday";
    private static final String KEY_ISFULLGC = "isfullgc";
    private static final String KEY_MQQUEUE = "mqqueue";
    private static final String KEY_ISRESTART = "isrestart";
    private static final String KEY_RESTARTTYPE = "restarttype";
    private static final String KEY_CUSTOMWAITTIME = "customwaittime";
    private static final String KEY_PARALLELTYPE = "paralleltype";
    private static final String KEY_MONITORUSERNUMBER = "monitorusernumber";
    private static final String KEY_MONITORUSERPS = "monitoruserps";
    private static final String KEY_MONITORURL = "monitorurl";
    private static final String KEY_ISHEALTHCHECK = "ishealthcheck";
    private static final String KEY_HEALTHPROXY = "healthproxy";
    /**
     * Error code shared by every KDException this class throws.
     */
    private static final String KEY_ERRORCODE = "checkParam";
    /**
     * Resource project passed to every ResManager.loadKDString call here.
     */
    private static final String KEY_APPLYNAME = "mpscmm-msplan-mservice";
    /**
     * Removes result rows of one configuration whose fopdate is on or before the cutoff built by
     * getMinDate.
     */
    private static final String SQL_DELETEHISDATA = " delete from t_msplan_containercheck_e where fid = ? and fopdate <= ? ";
    /**
     * fopdate is filled by the database's now(), so the seven parameters supplied by createOpData
     * start at fid and skip the date.
     */
    private static final String SQL_INSERTDATA = "insert into t_msplan_containercheck_e(fid,fentryid,fseq,fopdate,fopresult,fopdetialinfo_tag,foptimelong,ftraceid) values(?,?,?,now(),?,?,?,?) ";

    /**
     * Database route used by both the insert and the delete statements.
     */
    public final static DBRoute scmDBRoute = new DBRoute("scm");
    
    /**
     * THOUSAND turns milliseconds into seconds; HUNDRED turns a usage fraction into a percentage.
     */
    private static final BigDecimal THOUSAND = new BigDecimal("1000");
    private static final BigDecimal HUNDRED = new BigDecimal("100");
    
    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        
        // The configuration number comes from the scheduler's custom parameters; a missing value
        // or an empty string stops the run before any lock or query.
        Object confNumber = paramMap.get(KEY_NUMBER);
        if (confNumber == null || "".equals(confNumber)) {
            throw new KDException(new ErrorCode(KEY_ERRORCODE,
                    String.format(ResManager.loadKDString(
                            "请填写“调度作业>执行参数>自定义参数[%s](容器检查配置编码)”。",
                            "MrpContainerCheckTask_1", KEY_APPLYNAME), KEY_NUMBER)));
        }
        
        // Only a row whose number matches, with enable "1" and status "C", is accepted; with no
        // such row the job throws at once and writes no result row.
        QFilter filter = new QFilter(KEY_NUMBER,"=",confNumber.toString());
        filter.and(new QFilter("enable","=","1"));
        filter.and(new QFilter("status","=","C"));
        
        DynamicObjectCollection confs = QueryServiceHelper.query(ENTITY_CONTAINERCHECKCONF, getSelectProperties(), new QFilter[] {filter});
        if(confs == null || confs.isEmpty()) {
            throw new KDException(new ErrorCode(KEY_ERRORCODE,
                    String.format(ResManager.loadKDString(
                            "容器检查配置“%s”对应的数据使用状态不等于“可用”。",
                            "MrpContainerCheckTask_2", KEY_APPLYNAME), confNumber)));
        }
        
        long startTime = System.currentTimeMillis();
        // If several rows match, only the first is used.
        DynamicObject conf = confs.get(0);
                
        String errorMsg = "";
        // A zero (unset) field falls back to a default: one container, one attempt, ten sub-tasks
        // per attempt.
        int containerCount = getContainerCount(conf);
        String isfullGc = getIsFullGc(conf);
        int loopCount = getRetryCount(conf);
        int taskCount = getTaskCount(conf);  
        
        String currentExecInstanceId = Instance.getInstanceId();     

        // The lock key is built from the configuration id, so runs of the same configuration on
        // different instances wait for each other; the number only labels the lock.
        String lockKeyNumber = MrpContainerCheckTask.class.getName() + "_" + conf.getString(KEY_ID); 
        String lockKeyDesc = MrpContainerCheckTask.class.getName() + "_" + conf.getString(KEY_NUMBER); 
        
        Set<String> instanceIdSet = new HashSet<String>(16);
       
        DLock lock = DLock.create(lockKeyNumber, lockKeyDesc);
        lock.lock(  );//获取锁
        try {
            // Attempt i sends taskCount*i sub-tasks. With taskCount 10 and retrycount 3 that is
            // 10, then 20, then 30. The loop stops at the first attempt that reaches
            // containerCount distinct instances or reports an error.
            for(int i=1;i<=loopCount;i++) {
                instanceIdSet = new HashSet<String>(16);//清空，以免存在第一次获取到，第二次没有获取到的情况
                errorMsg = execTask(conf,instanceIdSet,i,taskCount,isfullGc);
                if(isError(errorMsg) || instanceIdSet.size() >= containerCount) {
                    break;                    
                }                
            }
            // A shortfall after the last attempt becomes the error text, listing how many
            // instances were expected, how many were found, and which ones.
            if(!isError(errorMsg) && instanceIdSet.size() < containerCount) {
                errorMsg = String.format(ResManager.loadKDString(
                        "容器检查存在异常，一共%1$s个容器，本次仅检查到%2$s个容器正常，正常容器实例为：%3$s。",
                        "MrpContainerCheckTask_4", KEY_APPLYNAME), containerCount, instanceIdSet.size(),
                        instanceIdSet.toString());
            }
            
        } catch (Exception ex) {
            // A failed batch surfaces here as the KDBizException from execTask; its stack trace
            // becomes the error text, so the later steps treat the container check as failed.
            errorMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);   
            log.error(ex);
        }finally {
            // The lock covers only the sub-task rounds; the health check, restart and result row
            // run after it is released.
            lock.unlock(); // 释放锁
        }
        
        boolean isSuccessful = true;
        String result = ResManager.loadKDString(
                "容器调用检查成功",
                "MrpContainerCheckTask_5", KEY_APPLYNAME);
        // Any non-empty error text, even whitespace, marks the container check as failed.
        if(isError(errorMsg)) {
            result = ResManager.loadKDString(
                    "容器调用检查失败",
                    "MrpContainerCheckTask_6", KEY_APPLYNAME);
            isSuccessful = false;
        }
       
            
        Map<String,BigDecimal> checkResultMap = new HashMap<String,BigDecimal>(16);    
        // The health check runs whether or not the container check passed. Its failure is appended
        // to the same error text and marks the run unsuccessful.
        if(isHealthCheck(conf)) {
            StringBuilder allContainerInfo = new StringBuilder();
            String healthMsg = healthCheck(conf,checkResultMap,allContainerInfo);
            if(isError(healthMsg)) {
                errorMsg = errorMsg + ";" + healthMsg;  
                isSuccessful = false;
                result = String.format(ResManager.loadKDString(
                        "%1$s，健康度检查失败。",
                        "MrpContainerCheckTask_16", KEY_APPLYNAME), result);
            }else {
                result = String.format(ResManager.loadKDString(
                        "%1$s，健康度检查成功。",
                        "MrpContainerCheckTask_13", KEY_APPLYNAME), result);
            }
            
            // allContainerInfo is left non-empty only when healthCheck found an instance with no
            // metrics document; its dump of the fetched documents is then appended to the detail.
            if(allContainerInfo.length() > 1) {
                errorMsg = errorMsg + ";" + allContainerInfo;  
            }
        }
        
        // On success the detail is replaced by a summary: this job's instance, the instances found
        // and each instance's old-gen usage percentage.
        if(isSuccessful) {       
            errorMsg = String.format(ResManager.loadKDString(
                    "当前后台任务执行实例：%1$s，获取到的容器实例：%2$s，健康度检查详情：%3$s。",
                    "MrpContainerCheckTask_9", KEY_APPLYNAME), currentExecInstanceId, instanceIdSet.toString(),
                    checkResultMap.toString());
        } else if(isRestart(conf)) {
            // A restart is attempted only after a failure and only when enabled. Even a successful
            // restart leaves isSuccessful false, so the job still throws after recording the run.
            String restartMsg = restartContainer(conf);            
            if(isError(restartMsg)) {
                errorMsg = errorMsg + ";" + restartMsg;   
                isSuccessful = false;
                result = String.format(ResManager.loadKDString(
                        "%1$s，容器重启失败。",
                        "MrpContainerCheckTask_17", KEY_APPLYNAME), result);
            }else {
                result = String.format(ResManager.loadKDString(
                        "%1$s，已触发容器重启。",
                        "MrpContainerCheckTask_8", KEY_APPLYNAME), result);
            }           
        }
                
        // The result row is written before the final throw, so failed runs are also recorded.
        createOpData(conf,result,errorMsg,getExecTimeLong(startTime));   
        
        if(!isSuccessful) {
            throw new KDException(new ErrorCode(KEY_ERRORCODE,
                    String.format(ResManager.loadKDString(
                            "MRP容器检查配置编码“%1$s”执行错误：%2$s。",
                            "MrpContainerCheckTask_7", KEY_APPLYNAME), confNumber, errorMsg)));
        }
    }
       
    /**
     * Elapsed milliseconds divided by 1000 with 12 significant digits; 2345 ms becomes 2.345
     * seconds.
     */
    private BigDecimal getExecTimeLong(long startTime) {
        long enddate = System.currentTimeMillis()-startTime;        
        return (new BigDecimal(enddate)).divide(THOUSAND,new MathContext(12));
    }

    /**
     * Only null and the empty string count as no error; any other text, including a single space,
     * is an error.
     */
    private boolean isError(String msg) {
        if(msg == null || "".equals(msg)) {
            return false;
        }
        
        return true;
    }
   
    
    /**
     * Runs in a new transaction of its own, so the row and the pruning commit apart from the
     * caller. Any exception is only logged, so a failed insert never changes the job's outcome.
     */
    private void createOpData(DynamicObject conf,String result,String detialMsg,BigDecimal execTimeLong) {
        try (TXHandle h1 = TX.requiresNew()) {
            
            // The entry id is generated for the configuration's entryentity, matching the table
            // the insert targets.
            Long fentryId =  ORM.create().genLongId(ENTITY_CONTAINERCHECKCONF+".entryentity");//生成数据id
            String ftraceId = RequestContext.get().getTraceId();
           
            // The order must match the insert's placeholders: fid, fentryid, fseq (always 0 here),
            // result, detail, duration in seconds, trace id.
            Object[] objs = new Object[] {conf.getLong(KEY_ID),fentryId,0, result, detialMsg,execTimeLong,ftraceId};
            DB.execute(scmDBRoute, SQL_INSERTDATA,objs);
                    
            // Pruning follows the insert in the same transaction. With a positive retention the
            // cutoff lies in the past, so the row just written with now() is kept.
            deleteHisData(conf);        
            
        }catch(Exception ex) {
            log.error("容器检查时插入执行记录处所" + ex.getMessage());
        }
    }
     
    /**
     * Builds the comma-separated property list for QueryServiceHelper.query; a new conf field read
     * elsewhere needs to be added here.
     */
    private String getSelectProperties() {
        StringBuilder sb = new StringBuilder();// 检查参数
        sb.append(KEY_ID);
        sb.append(",").append(KEY_NUMBER);
        sb.append(",").append(KEY_CONTAINERCOUNT);
        sb.append(",").append(KEY_TASKCOUNT);
        sb.append(",").append(KEY_RETRYCOUNT);   
        sb.append(",").append(KEY_SAVEENTRYDAY);
        sb.append(",").append(KEY_ISFULLGC);  
        sb.append(",").append(KEY_MQQUEUE);
        
        sb.append(",").append(KEY_ISRESTART);
        sb.append(",").append(KEY_RESTARTTYPE);   
        sb.append(",").append(KEY_CUSTOMWAITTIME);
        sb.append(",").append(KEY_PARALLELTYPE);  
                
        sb.append(",").append(KEY_MONITORUSERNUMBER);
        sb.append(",").append(KEY_MONITORUSERPS);   
        sb.append(",").append(KEY_MONITORURL);
        
        sb.append(",").append(KEY_ISHEALTHCHECK);   
        sb.append(",").append(KEY_HEALTHPROXY);
        
        return sb.toString(); 
    }
    
    /**
     * Zero, meaning unset, becomes 10 sub-tasks per attempt.
     */
    private int getTaskCount(DynamicObject conf) {
        int count = conf.getInt(KEY_TASKCOUNT);
        return count == 0 ? 10 : count;  
    }
    
    private int getContainerCount(DynamicObject conf) {
        int count = conf.getInt(KEY_CONTAINERCOUNT);
        return count == 0 ? 1 : count;  
    }
    
    private int getRetryCount(DynamicObject conf) {
        int count = conf.getInt(KEY_RETRYCOUNT);
        return count == 0 ? 1 : count;  
    }
    
    private void deleteHisData(DynamicObject conf) {
        int count = conf.getInt(KEY_SAVEENTRYDAY);
        // A retention of 99999 days or more, or none set (0), means rows are kept permanently.
        // Otherwise, rows dated on or before today minus that many days are deleted. With 30,
        // anything 30 or more days old goes.
        if(count >= 99999 || count <= 0) {
            //永久保存
            return ;
        }
        Date minDate = getMinDate(count);
        DB.execute(scmDBRoute, SQL_DELETEHISDATA, new Object[] {conf.getLong(KEY_ID),minDate});  
    }
    
    /**
     * The cutoff keeps the current time of day. With count 30 at 10:00, rows dated at or before
     * 10:00 thirty days ago are deleted.
     */
    private Date getMinDate(int count) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_MONTH, 0 - count);
        
        return calendar.getTime();
    }
        
    /**
     * Passed to each sub-task as the string "true" or "false" rather than a boolean.
     */
    private String getIsFullGc(DynamicObject conf) {
       return conf.getBoolean(KEY_ISFULLGC) ? "true" : "false";
    }
    
    private boolean isRestart(DynamicObject conf) {
        return conf.getBoolean(KEY_ISRESTART);
     }
    
    private boolean isHealthCheck(DynamicObject conf) {
        return conf.getBoolean(KEY_ISHEALTHCHECK);
     }
    
    /**
     * Zero becomes 80. The value is a percentage threshold compared against old-gen usage in
     * healthCheck.
     */
    private int getHealthProxy(DynamicObject conf) {
        int proxy = conf.getInt(KEY_HEALTHPROXY);
        return proxy == 0 ? 80 : proxy;  
    }
          
    //执行批量任务  
    private String execTask(DynamicObject conf,Set<String> instanceIdSet,int loopCount,int taskCount,String isfullGc) {
        // Each attempt builds a fresh BatchTask on the configured queue, and its sub-tasks are
        // handled by ContainerCheckBatchTaskEvent.
        BatchTask task = BatchTask.create("MrpContainerCheckTask");//核心  
        task.setQueueName(conf.getString(KEY_MQQUEUE));
        task.registBizClass(ContainerCheckBatchTaskEvent.class);//实现后台业务执行逻辑
        // The task's calc id, together with each sub-task's uuid, forms the cache key that is read
        // back after the run.
        String taskId = task.getCalcId();     
        int batch = 0;
        
        String errorMsg = "";
        // Attempt 2 with taskCount 10 sends 20 sub-tasks, so later attempts have more chances to
        // land on every container.
        int newTaskCount = taskCount*loopCount;
        Set<String> uuidSet = new HashSet<String>(newTaskCount);//用于存储各子任务的uuid
        for (int i = 0; i < newTaskCount; i++) {//开始追加子任务
            batch++;   
            Map<String, Object> batchParams = new HashMap<String, Object>(16);//子任务参数
            // A fresh id per sub-task lets each one's answer be found apart from the others.
            String uuid = String.valueOf(ID.genLongId());//子任务与主任务关联的唯一key
            uuidSet.add(uuid);
            
            batchParams.put("uuid", uuid);// key
            batchParams.put("taskid", taskId);//额外参数
            batchParams.put("isfullgc", isfullGc);//额外参数
            // batch numbers the sub-tasks from 1 to newTaskCount.
            batchParams.put("batch", batch);//批次序号
            task.addEvent(batchParams);//核心追加子任务
            
        }
        
        
        boolean successful = true;
        // 启动任务
        try {
            log.info(
                    String.format(
                            ResManager.loadKDString(
                                    "MrpContainerCheckTask_BatchTask分布式计算调度开始，第%1$s次重试，共分发%2$s个任务。",
                                    "MrpContainerCheckTask_18", KEY_APPLYNAME),
                            loopCount, newTaskCount));           
            task.startTask();// 启动任务,并等待所有任务执行完成
            log.info(ResManager.loadKDString("MrpContainerCheckTask_BatchTask分布式计算调度结束。",
                    "MrpContainerCheckTask_19", KEY_APPLYNAME));
        } catch (Exception exa) {
            log.error(ResManager.loadKDString(
                    "MrpContainerCheckTask_BatchTask分布式计算出错：",
                    "MrpContainerCheckTask_20", KEY_APPLYNAME) + exa.getMessage(), exa);
            successful = false;
            errorMsg = ExceptionUtils.getExceptionStackTraceMessage(exa);
        }finally {
            // 销毁任务 核心
            task.terminate();
        }
        
        // A failed run is rethrown rather than returned, so a normal return always carries an
        // empty error text and the failure reaches execute's catch.
        if(!successful) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "容器检查分布式任务存在失败，详情请查看日志：%1$s。",
                    "MrpContainerCheckTask_3", KEY_APPLYNAME),errorMsg));
            
        }
        
        // Missing or empty cache values are skipped. The set removes duplicates, so several
        // sub-tasks served by the same container count once toward containerCount.
        for(String uuid : uuidSet) {
            String instanceIdKey = CheckRedisUtils.getInsttanceIdKey(taskId,uuid); 
            String instanceId =  CheckRedisUtils.getCacheValue(instanceIdKey);
            if(instanceId == null || "".equals(instanceId)) {
            } else {
                instanceIdSet.add(instanceId); 
            }                  
        }      
       
        return errorMsg;
    }
    
    /**
     * Returns true when either the user or the password is empty. Both credentials then come from
     * the monitor.user and monitor.password system properties, never one from each source.
     */
    private boolean isFromMc(DynamicObject conf) {      
        String user = conf.getString(KEY_MONITORUSERNUMBER);//Mc的监视人员用户名
        String ps = conf.getString(KEY_MONITORUSERPS);//Mc的监视人员密码
        
        if(!StringUtils.isEmpty(user) && !StringUtils.isEmpty(ps)) {
            return false;
        }
        
        return true;
    }
    
    private String getMonitorUserNumber(DynamicObject conf) {      
        String user = conf.getString(KEY_MONITORUSERNUMBER);//Mc的监视人员用户名
        if(isFromMc(conf)) {
            user = System.getProperty("monitor.user");
        }
        
        return user;
    }

    private String getMonitorUserPassword(DynamicObject conf) {
        String ps = conf.getString(KEY_MONITORUSERPS);//Mc的监视人员密码
        if(isFromMc(conf)) {
            ps = System.getProperty("monitor.password");
        }
        
        return ps;
    }
    
    /**
     * Paths are appended straight after this URL, so a configured value has to end with "/" like
     * the default.
     */
    private String getMonitorURL(DynamicObject conf) {
        String url = conf.getString(KEY_MONITORURL);//Mc的地址
        if(StringUtils.isEmpty(url)) {
            url = "http://localhost:8080/ierp/monitor/";
        }
        
        return url;
    }
    
    private String getRestartType(DynamicObject conf) {
        return conf.getString(KEY_RESTARTTYPE);
       
    }
    
    private int getParallelType(DynamicObject conf) {
        return conf.getInt(KEY_PARALLELTYPE);
       
    }
    
    /**
     * Reads the system property appids, a JSON array of strings; the conf argument is not
     * consulted.
     */
    private String getAppIds(DynamicObject conf) {
        return System.getProperty("appids");
    }
    
    /**
     * Keys are instance ids; every value starts as null and is filled in by healthCheck with that
     * instance's latest metrics document.
     */
    private Map<String,JSONObject> getAppInstanceIdMap(DynamicObject conf) {
        String appSplit = System.getProperty("appSplit", "false");
        Map<String,JSONObject> instanceMap = new HashMap<String,JSONObject>(16);//这里默认按照每个容器启动一个实例考虑
        
        MserviceInfo mservice = ServiceInfoFactory.get();
        List<ServiceInfo> serviceList = mservice.getServiceList();      
        
        Set<String> appIds = new HashSet<String>(16);
        
        //检查范围
        String appid = getAppIds(conf);//"[\"MRP\"]"
        if (appid != null) {
            appIds.addAll(JSON.parseArray(appid, String.class));
        }
        
        // With no appids property, or an empty array, the scope defaults to MRP.
        if(appIds.isEmpty()) {
            appIds.add("MRP");
        }

        // With appSplit true, only instances that serve an app in the scope are kept. Each
        // service's app id is upper-cased before the lookup, so a service app "mrp" matches the
        // default "MRP". Otherwise every instance in the service list is kept.
        if(Boolean.parseBoolean(appSplit)) {
            for (ServiceInfo info : serviceList) {
                
                String[] appIdsArray = info.getAppIds();
                if(appIdsArray == null || appIdsArray.length < 1) {
                    continue;
                }
                        
                for(String app: appIdsArray) {
                    if (appIds.contains(app.toUpperCase())) {
                        instanceMap.put(info.getInstanceId(), null);
                        break;
                    }
                }               
               
            }
        }else {
            for (ServiceInfo info : serviceList) {
                instanceMap.put(info.getInstanceId(), null);
            }          
        }
        
        log.info("-------------MrpContainerCheckTask.getEsInstanceIdMap end,appSplit=" + appSplit + ",instanceMap="+instanceMap.toString());
        return instanceMap;
    }
    
    /**
     * The instance ids are sent to the restart service as selectAppNames.
     */
    private String [] convertAppInstanceIdMap(Map<String,JSONObject> instanceMap) {     
        Set<String> ids = instanceMap.keySet();
        return ids.toArray(new String[ids.size()]);
     }
    
    /**
     * Returns an empty string when every instance passes. It fills healthMap with each instance's
     * usage percentage, and allContainerInfo with the fetched documents when some instance has
     * none.
     */
    private String healthCheck(DynamicObject conf,Map<String,BigDecimal> healthMap,StringBuilder allContainerInfo) {
        String esUser = System.getProperty("monitor.es.user");
        String esPs = System.getProperty("monitor.es.password"); 
        String esURL =  System.getProperty("monitor.es.url");
        
        // A trailing slash is cut off so HttpHost.create gets a bare host URL.
        if(esURL != null && esURL.endsWith("/")) {
            esURL = esURL.substring(0,esURL.length()-1);
        }
        
        // Missing Elasticsearch settings make this message the health result, which the caller
        // treats as a failed health check.
        if(StringUtils.isEmpty(esUser) || StringUtils.isEmpty(esPs)
                || StringUtils.isEmpty(esURL)) {
            return ResManager.loadKDString(
                    "MC参数未配置“monitor.es.user”及“monitor.es.password”，无法进行健康度检查。",
                    "MrpContainerCheckTask_12", KEY_APPLYNAME);
        }
        
        log.info("-------------MrpContainerCheckTask.healthCheck-----begin-------");
        
        log.info("-------------MrpContainerCheckTask.healthCheck-----esUser:"+esUser);
        log.info("-------------MrpContainerCheckTask.healthCheck-----esURL:"+esURL);
        
        RestHighLevelClient client = null;
        
        StringBuilder errorMsg = new StringBuilder();
        
        BigDecimal healthProxy = new BigDecimal(getHealthProxy(conf));
        try {                   
            Map<String,JSONObject> instanceMap = getAppInstanceIdMap(conf);
            
            log.info("-------------MrpContainerCheckTask.healthCheck-----instanceMap:"+instanceMap.toString());
            
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(esUser, esPs)); //es账号密码              
            HttpHost httpHost = HttpHost.create(esURL);
            client = new RestHighLevelClient(RestClient.builder(httpHost).setHttpClientConfigCallback(f -> f.setDefaultCredentialsProvider(credentialsProvider))); //授权信息         
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            
            // Searches today's indexes across all prefixes, named "*-metrics-" plus the date in
            // yyyy-MM-dd form.
            String  index = "*-metrics-" + dateFormat.format(new Date());
            SearchRequest search = new SearchRequest(new String[] {index});
            SearchSourceBuilder builder = new SearchSourceBuilder();
            // Only the newest 100 documents are fetched; an instance with no document among them
            // keeps a null value.
            builder.sort("timestamp", SortOrder.DESC).size(100);
            search.source(builder);
            SearchResponse search2 = client.search(search, RequestOptions.DEFAULT);           
            int size = 0;
            for (SearchHit hit : search2.getHits().getHits()) {
                JSONObject obj = JSONObject.parseObject(hit.getSourceAsString());
                String instanceId = obj.getString("instanceId");
                size++;                
               
                 allContainerInfo.append(
                     "-------------MrpContainerCheckTask.healthCheck-----instanceId(")
                     .append(size);               
                 allContainerInfo.append("):").append(instanceId);
                 allContainerInfo.append(",obj=").append(obj).append("\r\n");              
                
                 // Since hits arrive newest first, only the first document per instance is kept.
                 // Ids outside the scope are ignored.
                 if(instanceMap.containsKey(instanceId) && instanceMap.get(instanceId) == null) {
                     instanceMap.put(instanceId, obj);
                 }                 
            }
            
            boolean isExists = true;
            for(Map.Entry<String, JSONObject> en : instanceMap.entrySet()) {
                JSONObject healthJs = en.getValue();
                if(healthJs == null) {
                    log.info("-------------MrpContainerCheckTask.healthCheck-----容器:"+en.getKey()+"不存在");
                    isExists = false;
                    continue;
                } 
                
                if(!isExists) {                    
                    log.info(allContainerInfo.toString());
                }
                
                // A missing usage value comes back as zero. It is stored in healthMap and can
                // never exceed the threshold.
                BigDecimal jvmProxy = getJVMOldGenUsageProxy(healthJs);
                if(jvmProxy == null || jvmProxy.compareTo(BigDecimal.ZERO) == 0) {
                    log.info("-------------MrpContainerCheckTask.healthCheck-----instanceId:"+en.getKey()+",detial:"+healthJs);
                }
                
                healthMap.put(en.getKey(), jvmProxy);
                // Only usage strictly above the threshold fails. A fraction of 0.85 gives 85,
                // which fails against 80; exactly 80 passes.
                if(jvmProxy != null && healthProxy != null && jvmProxy.compareTo(healthProxy) > 0) {
                    errorMsg.append(
                            String.format(ResManager.loadKDString(
                                    "容器：%1$sJVM老年代内存使用率大于百分之%2$s，不符合健康度要求。",
                                    "MrpContainerCheckTask_11", KEY_APPLYNAME), en.getKey(), healthProxy));
                } 
            }
            
            // When every instance had a document the dump is discarded, so the caller appends
            // nothing extra.
            if(isExists) {//容器全部存在时，清空保存的详细信息
                allContainerInfo.setLength(0);
            }
                   
            // An empty map means no instance in scope had metrics, or none was in scope; this is
            // reported as a failure.
            if(healthMap == null || healthMap.isEmpty()) {
                errorMsg.append(ResManager.loadKDString("未检测到健康度相关详情数据，可能容器存在异常。",
                        "MrpContainerCheckTask_21", KEY_APPLYNAME));
            }
            
        } catch (Exception e) {
            // Any exception during the search is appended to the result, so the caller sees the
            // health check as failed.
            String exp = ExceptionUtils.getExceptionStackTraceMessage(e);
            log.error(exp);
            errorMsg.append(exp);           
        } finally {
            // The client is closed even after a failure; a close error is only logged and does not
            // change the result.
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    String exp = ExceptionUtils.getExceptionStackTraceMessage(e);
                    log.warn(exp);
                }
            };
        }
        
        log.info("-------------MrpContainerCheckTask.healthCheck-----end-------");
        
        return errorMsg.toString();
    }
    
    /**
     * Reads the PS-Old-Gen usage when that key exists, otherwise the G1-Old-Gen usage. The
     * fraction is multiplied by 100, so 0.423 becomes 42.300, and an absent value becomes zero.
     */
    private BigDecimal getJVMOldGenUsageProxy(JSONObject healthJs) {
        BigDecimal usage = null;
        if(healthJs.containsKey("kd.metrics.jvm.memory.pools.PS-Old-Gen.usage")) {
            usage = healthJs.getBigDecimal("kd.metrics.jvm.memory.pools.PS-Old-Gen.usage");
        }else {
            usage = healthJs.getBigDecimal("kd.metrics.jvm.memory.pools.G1-Old-Gen.usage");
        }
                    
        return usage == null ? BigDecimal.ZERO : usage.multiply(HUNDRED);
    }
    
    /**
     * Any response text containing "error:" is treated as a failed call.
     */
    private boolean isErrorHttpResult(String result) {
    	return result.contains("error:");
    }
       
    
    /**
     * Returns an empty string when the restart request is accepted, otherwise a message. Any
     * exception is turned into a message rather than thrown.
     */
    private String restartContainer(DynamicObject conf) {
        log.info("-------------MrpContainerCheckTask.restartContainer-----begin------------");
        
        try {          
            Map<String,JSONObject> instanceMap = getAppInstanceIdMap(conf);
            // With no instance in scope there is nothing to restart, and this counts as a restart
            // failure.
            if(instanceMap == null || instanceMap.isEmpty()) {
                return " not find appInstanceIds ";
            }
            String[] applyIds = convertAppInstanceIdMap(instanceMap);
            
            String restartURL = getRestartURL(conf);
            String restartReport = genRestartReport(conf, applyIds);
            
            log.info("-------------MrpContainerCheckTask.restartContainer-----restartURL:"+restartURL);
            
            String restartResult = HttpPostUtils.sendPost(restartURL, restartReport);

            log.info("-------------MrpContainerCheckTask.restartContainer-----restartResult:"+restartResult);
                      
            if(isErrorHttpResult(restartResult)) {
                return String.format(ResManager.loadKDString(
                        "调用容器重启服务时发生失败，失败原因：%1$s。",
                        "MrpContainerCheckTask_15", KEY_APPLYNAME),restartResult);
            }
            
            // A reply that passes the text check must also be JSON with status true and non-empty
            // data. Otherwise code and message, or "not find data", are reported.
            JSONObject resultJs = JSONObject.parseObject(restartResult);
            if(!resultJs.getBooleanValue("status")) {
                return String.format(ResManager.loadKDString(
                        "调用容器重启服务时发生失败，失败原因：%1$s。",
                        "MrpContainerCheckTask_15", KEY_APPLYNAME),   resultJs.getString("code") +"_"+resultJs.getString("message"));
            }
            
            String datas = resultJs.getString("data");
            log.info("-------------MrpContainerCheckTask.restartContainer-----restartDatas:"+datas);
            if(StringUtils.isEmpty(datas)) {
                return String.format(ResManager.loadKDString(
                        "调用容器重启服务时发生失败，失败原因：%1$s。",
                        "MrpContainerCheckTask_15", KEY_APPLYNAME),  "not find data");
            }
            
            
        }catch(Exception e) {
            log.error(e);
            return String.format(ResManager.loadKDString(
                    "调用容器重启服务时发生失败，失败原因：%1$s。",
                    "MrpContainerCheckTask_15", KEY_APPLYNAME),  ExceptionUtils.getExceptionStackTraceMessage(e));
        }  
        
       
        log.info("-------------MrpContainerCheckTask.restartContainer-----end------------");
        
        return "";
    }
     
    /**
     * Credentials come from the configuration, or from system properties when either configured
     * value is empty.
     */
    private JSONObject genAuthJson(DynamicObject conf) {
        JSONObject authJson = new JSONObject();
        authJson.put("username",getMonitorUserNumber(conf));//监视人员用户名
        authJson.put("password",getMonitorUserPassword(conf));//监视人员密码
        return authJson;
    }

    /**
     * Builds a request body asking for the appSplit property, with the same auth block as the
     * restart call.
     */
    private String genQueryAppSplitsReport(DynamicObject conf) {
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("auth", genAuthJson(conf));
        bodyJson.put("properties", "appSplit");
        return bodyJson.toJSONString();
    }
        
    /**
     * The body nests restart settings under scrollRestartForm next to the auth block.
     * customWaitTime is sent only when restarttype is "2".
     */
    private String genRestartReport(DynamicObject conf,String[] appNams) {
        JSONObject typeJson = new JSONObject();
        typeJson.put("selectAppNames", appNams);
        String restartType =  getRestartType(conf);
        typeJson.put("restartType", restartType);
        typeJson.put("parallelType", getParallelType(conf));
        if("2".equals(restartType)) {
            typeJson.put("customWaitTime", conf.getInt(KEY_CUSTOMWAITTIME));
        }
        
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("auth", genAuthJson(conf));
        bodyJson.put("scrollRestartForm", typeJson);
        return bodyJson.toJSONString();
    }

    private String getQueryAppSplitsURL(DynamicObject conf) {
        return getMonitorURL(conf)+"external/getServiceList";
    }

    /**
     * The restart endpoint is the monitor URL followed by external/scrollRestart, with no
     * separator added.
     */
    private String getRestartURL(DynamicObject conf) {
        return getMonitorURL(conf)+"external/scrollRestart";
    }
}
