/*
 * Public helpers through which other classes reach the package-private state and hooks of
 * BatchTask: looking up a running task by calcId, passing child completions to the master, reading
 * the fail and interrupt flags, and clearing a task's shared state. clear is called from
 * BatchTaskImpl.terminate.
 */
package kd.mpscmm.msplan.mservice.service.batchtask;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.batchtask.context.CalcContext;
import kd.mpscmm.msplan.mservice.service.batchtask.util.CacheManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.MQUtils;

public final class BatchTasks {

    private static final Log logger = LogFactory.getLog(BatchTasks.class);


    public static BatchTask getBatchTask(String calcId){
        return BatchTask.getBatchTask(calcId);
    }

    public static void childTaskFinish(BatchTask task,CalcContext ctx){
        task.childTaskFinish(ctx);
    }

    public static boolean fastFail(BatchTask task){
        return task.isFail();
    }

    public static boolean isInterrupt(BatchTask task){
        return task.isInterrupt();
    }

    /**
     * Removes the calcId's cache entries and deletes the Redis control list named from calcName
     * and calcId; any exception is logged, not thrown, so terminate can carry on.
     */
    public static void clear(String calcName,String calcId){
        CacheManager cacheManager = new CacheManager(calcId);
        try(JedisManager jedisManager = new JedisManager()) {
            cacheManager.removeAll();
            BatchTasks.clearMQ(calcName,calcId);
            //清除redis中的控制队列
            jedisManager.get().del(MQUtils.buildQueueName(calcName,calcId));
        }catch (Exception ex){
            logger.error(ex);
        }
    }

    private static void clearMQ(String calcName,String calcId){
    }
}
