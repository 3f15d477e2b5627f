/*
 * Master side of a batch task: it saves a main log row, publishes one child context per added
 * event to an MQ queue, and polls once a second until every child has reported back or the task
 * times out, fails or is interrupted. Child completions arrive through a control queue (MQ or a
 * Redis list) and land in childTaskFinish, which removes the child from calEvents and updates
 * progress. A single-thread scheduler watches shared cache flags for failure and interruption and
 * refreshes a keep-alive key. calEvents is the shared state: filled before publishing, emptied as
 * children finish, and its emptiness ends the wait.
 */
package kd.mpscmm.msplan.mservice.service.batchtask;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.service.batchtask.consumer.BatchConsumer;
import kd.mpscmm.msplan.mservice.service.batchtask.context.CalcContext;
import kd.mpscmm.msplan.mservice.service.batchtask.log.BatchTaskEventRecorder;
import kd.mpscmm.msplan.mservice.service.batchtask.log.BatchTaskMainRecorder;
import kd.mpscmm.msplan.mservice.service.batchtask.util.CacheManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.HeartBeat;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.MQManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.MQUtils;

public class BatchTaskImpl extends BatchTask {

    private static final Log logger = LogFactory.getLog(BatchTaskImpl.class);

    private CalcContext ctx ;

    private HeartBeat heartBeat;

    BatchTaskImpl(){

    }

    private boolean fail = false;

    private boolean interrupt = false;

    private boolean taskStart = false;

    /**
     * Milliseconds between checks of the fail and interrupt flags in the cache.
     */
    private long masterCheckPeriod = 10 * 1000;

    /**
     * Milliseconds between writes of the master keep-alive key.
     */
    private long masterKeepAlivePeriod = 30 * 1000;

    /**
     * Passed as the third argument of cacheManager.put for the keep-alive key; with the defaults
     * it is 30000 / 1000 * 2.6 = 78.
     */
    private int masterKeepAliveTimeout = (int) (masterKeepAlivePeriod / 1000 * 2.6);

    private ScheduledExecutorService executorService ;

    private CacheManager cacheManager ;

    private String queueName;

    private BatchTaskMainRecorder recorder;

    /**
     * Parameter maps of child events in the order they were added; its size is the total used for
     * progress.
     */
    private final List<Map> needEvents= new LinkedList<>();

    /**
     * Children still outstanding, keyed by the child id assigned in publishChildTask; the task is
     * finished when this is empty.
     */
    private final Map<Long,CalcContext> calEvents = new HashMap<>(16);

    private String region = "mmc";

    private String appId;


    @Override
    public CalcContext getContext() {
        return ctx;
    }

    @Override
    public void setHeartBeat(HeartBeat heartBeat) {
        this.heartBeat = heartBeat;
    }

    @Override
    public void setHeartCtx(CalcContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    boolean isFail() {
        return fail;
    }

    @Override
    void taskFail() {
        logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',状态监控线程监测到任务失败",ctx.getCalcName(),ctx.getCalcId()));
        this.fail = true;
    }

    @Override
    boolean isInterrupt() {
        return interrupt;
    }

    @Override
    void taskInterrupt() {
        logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',状态监控线程监测到任务手动关闭",ctx.getCalcName(),ctx.getCalcId()));
        this.interrupt = true;
    }


    @Override
    public void registBizClass(Class<? extends BatchTaskEvent> clazz) {
        ctx.setBizClazzName(clazz.getName());
    }

    @Override
    public void addEvent(Map params) {
        this.needEvents.add(params);
    }

    @Override
    synchronized void childTaskFinish(CalcContext ctx) {
        Long id = ctx.getChildId();
        String calcId = ctx.getCalcId();
        // Refreshes the heartbeat whose isTimeOut the wait loop in startTask polls.
        heartBeat.refresh();
        calEvents.remove(id);
        if(this.recorder != null){
            if(this.needEvents.size() == 0){
                this.recorder.updateResultLog(100);
            }else {
                this.recorder.updateResultLog((this.needEvents.size()-this.calEvents.size())*100/(this.needEvents.size()));
            }
        }
        logger.info(String.format("BatchTask，CalcName:'%s',CalcId:'%s',ChildId:'%s'，主节点收到子任务完成",ctx.getCalcName(),calcId,id));
    }

    @Override
    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    @Override
    public String getQueueName() {
        return queueName;
    }

    @Override
    public void startTask() throws Exception {
        // The log is created first because its id must be on the context before publishChildTask
        // copies it into each child.
        this.recorder = this.createLog();
        StringBuilder errMsg = new StringBuilder();
        if(!validation(errMsg)){
            logger.error(errMsg.insert(0,String.format("BatchTask:CalcName:'%s'，CalcId:'%s' ,启动失败:",this.ctx.getCalcName(),this.ctx.getCalcId())).toString());
            throw new KDBizException(String.format(ResManager.loadKDString("BatchTask:CalcName:'%1$s'，CalcId:'%2$s' ,启动失败: 详情请查看日志。","BatchTaskImpl_4","mpscmm-msplan-mservice"),this.ctx.getCalcName(),this.ctx.getCalcId()));
        }
        String calcId = this.getCalcId();
        // The task must be registered and the cache manager created before the check thread and
        // control queue start, since both look the task up or use the cache manager.
        batchTaskCache.put(calcId,this);
        cacheManager = new CacheManager(this.ctx.getCalcId());
        startCheckThread();
        registControlQueue();
        this.ctx.setLogId(recorder.getId());
        this.ctx.setTraceID(RequestContext.get().getTraceId());
        publishChildTask();
        // Checks run in a fixed order each second: timeout, failure, interrupt, then completion,
        // so a timeout wins over a late finish. With no events calEvents is already empty after
        // publishing and the loop ends on its first pass. Neither returning nor throwing stops the
        // scheduler or clears caches; that is left to terminate.
        while (true){
            if (heartBeat.isTimeOut()) {
                this.recorder.errResultLog("B");
                //超时
                logger.error(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',任务超时",ctx.getCalcName(),ctx.getCalcId()));
                throw new KDBizException("BatchTask timeout。");
            }
            if(this.isFail()){
                this.recorder.errResultLog("B");
                //失败
                logger.error(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',任务失败，主节点关闭",ctx.getCalcName(),ctx.getCalcId()));
                String childErrMsg = "";
                if(cacheManager != null){
                    // The fail message is read from the shared cache under the calcId, where
                    // startCheckThread left it empty at start.
                    childErrMsg = cacheManager.get("fail_msg_key");
                }
                throw new KDBizException(childErrMsg);
            }
            if(this.isInterrupt()){
                this.recorder.errResultLog("C");
                //任务手动关闭
                logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',任务手动停止，主节点关闭",ctx.getCalcName(),ctx.getCalcId()));
                //打断
                throw new KDBizException("BatchTask shutdown。");
            }
            if(this.calEventsEmpty()){
                //全部完成
                recorder.endResultLog();
                break;
            }
            Thread.sleep(1*1000);
        }
    }

    private void registControlQueue(){
        // The control queue receives child completion messages. In MQ mode registration is handed
        // to MQManager with BatchConsumer as consumer; otherwise a background thread blocks on a
        // Redis list named after the task.
        String ctrlQueueType = MQUtils.loadCtrlQueueType();
        if("MQ".equalsIgnoreCase(ctrlQueueType)){
            String queuename = MQManager.registControlQueue(this.ctx.getCalcName(), this.ctx.getCalcId(), BatchConsumer.class);
            this.recorder.setControlQueue(queuename);
            logger.info(String.format("BatchTask:CalcName:'%s'，CalcId:'%s'，QueueName:'%s',注册ControlQueue......",this.ctx.getCalcName(),this.ctx.getCalcId(),this.getQueueName()));
        }else{
            BatchConsumer batchConsumer = new BatchConsumer();

            String redisControlQueueName = MQUtils.buildQueueName(this.ctx.getCalcName(), this.ctx.getCalcId());
            this.recorder.setControlQueue(redisControlQueueName);
            ThreadPools.executeOnceIncludeRequestContext(redisControlQueueName, ()->{
                try(JedisManager jedisManager = new JedisManager()){
                    // The loop stops once the task has left the registry (terminate), has failed
                    // or was interrupted; since brpop waits up to 10 seconds, exit can lag by
                    // about that long.
                    while(true){
                        BatchTask task = BatchTasks.getBatchTask(this.ctx.getCalcId());
                        if(task == null){
                            break;
                        }
                        if(BatchTasks.fastFail(task)){
                            break;
                        }
                        if(BatchTasks.isInterrupt(task)){
                            break;
                        }
                        // brpop returns the list name and the popped value, so the CalcContext
                        // JSON is at index 1; it returns null when the wait times out.
                        List<String> cmds = jedisManager.get().brpop(10,redisControlQueueName);
                        if(cmds == null){
                            continue;
                        }
                        batchConsumer.onMessageByRedis(JSON.parseObject(cmds.get(1),CalcContext.class));
                    }
                }
            });
        }
    }

    private BatchTaskMainRecorder createLog(){
        DynamicObject log = ORM.create().newDynamicObject("msplan_batchtask_log");
        log.set("jobid",this.ctx.getCalcId());
        log.set("jobname",this.ctx.getCalcName());
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("status","D");
        log.set("starttime",new Date());
        log.set("progress",0);
        log.set("bizclass",this.ctx.getBizClazzName());
        log.set("queuename",this.getQueueName());
        log.set("traceid",RequestContext.get().getTraceId());
        // evntcount records how many events were added before startTask.
        log.set("evntcount",this.needEvents.size());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return new BatchTaskMainRecorder(log.getLong("id"),System.currentTimeMillis());
    }

    private void publishChildTask(){
        MessagePublisher pub ;
        // With an appId set, messages go through a partition publisher keyed by APP_ID and each
        // publish passes the appId; otherwise a plain publisher is used.
        if(StringUtils.isNotEmpty(this.appId)){
            pub = MQFactory.get().createPartitionPublisher(this.region, this.getQueueName(), PartitionStrategy.APP_ID);
        }else {
            pub = MQFactory.get().createSimplePublisher(this.region, this.getQueueName());
        }
        Long id = 0L;
        logger.info(String.format("BatchTask:CalcName:'%s'，CalcId:'%s',任务开始.....",this.ctx.getCalcName(),this.ctx.getCalcId()));
        // Child ids run 1, 2, 3 … in the order events were added, and every child is put in
        // calEvents before any message is sent, so a child that finishes early finds its entry to
        // remove.
        for (Map params : this.needEvents){
            id++;
            CalcContext childCtx = new CalcContext();
            childCtx.setCalcName(this.ctx.getCalcName());
            childCtx.setCalcId(this.ctx.getCalcId());
            childCtx.setBizClazzName(this.ctx.getBizClazzName());
            childCtx.setLogId(this.ctx.getLogId());
            childCtx.setParams(params);
            childCtx.setChildId(id);
            calEvents.put(id,childCtx);
            String paramsJson = "";
            try {
                paramsJson = JSON.toJSONString(params);
            }catch (Exception ex){
                logger.error(ex);
            }
            new BatchTaskEventRecorder(childCtx.getLogId(),childCtx.getChildId(),System.currentTimeMillis()).mainInitLog(paramsJson);
        }

        // Publishing iterates a copy because consumer threads may remove entries from calEvents
        // while this loop runs.
        List<CalcContext> publishValues = new ArrayList<>(this.calEvents.values());
        for(CalcContext childCtx : publishValues){
            if(StringUtils.isNotEmpty(this.appId)){
                pub.publish(childCtx,this.appId);
            }else {
                pub.publish(childCtx);
            }
        }
        pub.close();
        logger.info(String.format("BatchTask:CalcName:'%s'，CalcId:'%s',任务分发完成",this.ctx.getCalcName(),this.ctx.getCalcId()));
    }

    private void startCheckThread(){
        // Refreshing here starts the timeout clock at launch rather than at create.
        heartBeat.refresh();
        executorService = new ScheduledThreadPoolExecutor(1) ;
        // The flags are reset to "0" before either timer runs, so stale values from an earlier run
        // under this calcId are not picked up.
        cacheManager.put("fail_msg_key","");
        cacheManager.put("fail_tag_key","0");
        cacheManager.put("interrupt_msg_key","0");
        TimerTask masterCheckTimeTask = new TimerTask() {
            @Override
            public void run() {
                String failTag = cacheManager.get("fail_tag_key");
                String interruptTag = cacheManager.get("interrupt_msg_key");
                // On either flag the scheduler is shut down, which also stops the keep-alive
                // timer; the wait loop in startTask then sees the field and throws.
                if("1".equals(failTag)){
                    taskFail();
                    executorService.shutdown();
                }
                if("1".equals(interruptTag)){
                    taskInterrupt();
                    executorService.shutdown();
                }
            }
        };
        // First check after 10 seconds, then every 10 seconds.
        executorService.scheduleAtFixedRate(masterCheckTimeTask,masterCheckPeriod,masterCheckPeriod, TimeUnit.MILLISECONDS);

        TimerTask masterLiveTimeTask = new TimerTask() {
            @Override
            public void run() {
                cacheManager.put("master_keep_live","is_live",masterKeepAliveTimeout);
            }
        };
        // The keep-alive key is written at once and then every 30 seconds.
        executorService.scheduleAtFixedRate(masterLiveTimeTask,0,masterKeepAlivePeriod,TimeUnit.MILLISECONDS);
    }

    private  boolean calEventsEmpty(){
        return this.calEvents.isEmpty();
    }

    /**
     * Synchronized test-and-set of taskStart so a second startTask on the same instance is
     * rejected; all problems are appended to errMsg and any text at all means failure.
     */
    private synchronized boolean validation(StringBuilder errMsg) {
        if(this.taskStart){
            errMsg.append(ResManager.loadKDString("任务已经执行。","BatchTaskImpl_1","mpscmm-msplan-mservice"));
        }else {
            this.taskStart = true;
        }
        String queueName = this.getQueueName();
        String bizClazzName = this.getContext().getBizClazzName();

        if(StringUtils.isEmpty(queueName)){
            errMsg.append(ResManager.loadKDString("queueName为空。","BatchTaskImpl_2","mpscmm-msplan-mservice"));
        }
        if(StringUtils.isEmpty(bizClazzName)){
            errMsg.append(ResManager.loadKDString("bizClazzName为空。","BatchTaskImpl_3","mpscmm-msplan-mservice"));
        }
        return errMsg.length() == 0;
    }

    @Override
    public void terminate() {
        if(executorService != null && !executorService.isShutdown()){
            executorService.shutdown();
        }
        if(cacheManager != null){
            cacheManager.removeAll();
        }
        if(this.ctx != null){
            BatchTasks.clear(this.ctx.getCalcName(), this.ctx.getCalcId());
            batchTaskCache.remove(this.ctx.getCalcId());
            //缓存清除动作放在了这里,如果没有执行到task.terminate这里,缓存可能存在残留.
            logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',任务结束清除缓存",ctx.getCalcName(),ctx.getCalcId()));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs terminate when the object is collected, in case a caller never did.
        this.terminate();
        super.finalize();
    }
}
