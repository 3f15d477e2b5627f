/*
 * Static entry point and contract for a batch task that splits one calculation into child events,
 * hands them out through a queue and waits on the calling thread until all children report back.
 * create builds the task and its context with a fresh calcId; the caller then sets the queue name,
 * registers a business class, adds events and calls startTask. Running tasks are kept in a static
 * map by calcId, which is how the package-private hooks find them.
 */
package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.HashMap;
import java.util.Map;

import kd.bos.id.ID;
import kd.mpscmm.msplan.mservice.service.batchtask.context.CalcContext;
import kd.mpscmm.msplan.mservice.service.batchtask.util.CacheManager;
import kd.mpscmm.msplan.mservice.service.batchtask.util.HeartBeat;

public abstract class BatchTask {
   /**
    * Registry of running tasks keyed by calcId; in the shipped implementation startTask adds the
    * entry and terminate removes it.
    */
   static Map<String, BatchTask> batchTaskCache = new HashMap(16);
   public abstract CalcContext getContext();

   abstract void setHeartBeat(HeartBeat heartBeat);

   abstract void setHeartCtx(CalcContext ctx);

   public abstract void setRegion(String region);

   public abstract void setAppId(String appId);

   static BatchTask getBatchTask(String calcId) {
      return batchTaskCache.get(calcId);
   }

   /**
    * The calcId comes from ID.genLongId as a decimal string, so each created task gets its own
    * cache keys and control queue name.
    */
   public static BatchTask create(String calcName) {
      String calcId = String.valueOf(ID.genLongId());
      BatchTask task = new BatchTaskImpl();
      CalcContext newContext = new CalcContext();
      newContext.setCalcName(calcName);
      newContext.setCalcId(calcId);
      task.setHeartBeat(new HeartBeat());
      task.setHeartCtx(newContext);
      return task;
   }

   /**
    * Replaces the heartbeat set by create with a new one carrying this timeout, so it has to be
    * called before startTask to take effect.
    */
   public void setTimeOut(long millis) {
      HeartBeat heartBeat = new HeartBeat();
      heartBeat.setTimeOut(millis);
      this.setHeartBeat(heartBeat);
   }

   public String getCalcId() {
      return this.getContext().getCalcId();
   }

   abstract boolean isFail();

   abstract void taskFail();

   abstract boolean isInterrupt();

   abstract void taskInterrupt();

   public abstract void registBizClass(Class<? extends BatchTaskEvent> clazz);

   public abstract void addEvent(Map params);

   abstract void childTaskFinish(CalcContext ctx);

   public abstract void setQueueName(String queueName);

   abstract String getQueueName();

   public abstract void startTask() throws Exception;

   public abstract void terminate();

   /**
    * Works across nodes by calcId alone: it writes "1" under the interrupt key, and the master's
    * check thread acts on it at its next check.
    */
   public static void interrupt(String calcId) {
      (new CacheManager(calcId)).put("interrupt_msg_key", "1");
   }
}
