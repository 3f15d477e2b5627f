package kd.mpscmm.msplan.mservice.service.batchtask.consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTasks;
import kd.mpscmm.msplan.mservice.service.batchtask.context.CalcContext;
import kd.mpscmm.msplan.mservice.service.batchtask.log.BatchTaskEventRecorder;
import kd.mpscmm.msplan.mservice.service.batchtask.util.CacheManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.MQManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.MQUtils;

/**
 * Consumer of a batch task's queue and of its control queue. A child from the task's queue is run
 * by a new instance of the task's BatchTaskEvent; when it succeeds it is reported, finished, to the
 * control queue, when it fails its message is left in the task's cache with the fail flag, which
 * the master polls. A finished child from the control queue is handed to the master's task.
 */
public class BatchConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(BatchConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        try {
            CalcContext ctx = (CalcContext) message;
            if (ctx.isFinished()) {
                this.onMessageByRedis(ctx);
            } else {
                this.runEvent(ctx);
            }
        } finally {
            // Acknowledged even when the child fails, so a failed child is not redelivered; its
            // failure travels through the cache flags instead.
            acker.ack(messageId);
        }
    }

    public void onMessageByRedis(CalcContext ctx) {
        // When no task is registered under the calc id, the completion is dropped.
        BatchTask task = BatchTasks.getBatchTask(ctx.getCalcId());
        if (task != null) {
            BatchTasks.childTaskFinish(task, ctx);
        }
    }

    private void runEvent(CalcContext ctx) {
        CacheManager cacheManager = new CacheManager(ctx.getCalcId());
        // A skipped child is neither finished nor failed, so it stays outstanding; the master ends
        // through the same flag.
        if ("1".equals(cacheManager.get("fail_tag_key")) || "1".equals(cacheManager.get("interrupt_msg_key"))) {
            logger.info(String.format("BatchTask，CalcName:'%s'，CalcId:'%s',ChildId:'%s'，任务已失败或已停止，子任务不再执行", ctx.getCalcName(), ctx.getCalcId(), ctx.getChildId()));
            return;
        }
        BatchTaskEventRecorder recorder = new BatchTaskEventRecorder(ctx.getLogId(), ctx.getChildId(), System.currentTimeMillis());
        try {
            recorder.startLog(Instance.getInstanceId());
            // Needs an accessible no-argument constructor; a class that lacks one fails the child
            // like any other exception.
            BatchTaskEvent event = (BatchTaskEvent) Class.forName(ctx.getBizClazzName()).getDeclaredConstructor().newInstance();
            event.setContext(ctx);
            event.execute(ctx.getParams());
            recorder.endLog();
        } catch (Exception ex) {
            logger.error(ex);
            // Falls back to the stack trace so the master throws with some text even for
            // exceptions without a message.
            String errMsg = ex.getMessage() == null ? ExceptionUtils.getExceptionStackTraceMessage(ex) : ex.getMessage();
            recorder.errLog(errMsg);
            cacheManager.put("fail_msg_key", errMsg);
            cacheManager.put("fail_tag_key", "1");
            return;
        }
        ctx.setFinished(true);
        // In redis mode this is the same name the master builds for the list it pops.
        String queueName = MQUtils.buildQueueName(ctx.getCalcName(), ctx.getCalcId());
        if ("MQ".equalsIgnoreCase(MQUtils.loadCtrlQueueType())) {
            MQManager.publishControl(queueName, ctx);
        } else {
            try (JedisManager jedisManager = new JedisManager()) {
                jedisManager.get().lpush(queueName, JSON.toJSONString(ctx));
            }
        }
    }
}
