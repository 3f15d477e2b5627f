package kd.mpscmm.msplan.mservice.service.mrp.runner;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 运算状态管理：手动终止、异常终止的标记，以及主控（master）与步骤执行者（worker）通过缓存互相检查存活。
 * 主控与执行者各自定时把心跳写入缓存，并把对方的终止标记同步到自己的运行环境上。
 */
public class CalcStateManager {
    private static final Log logger = LogFactory.getLog(CalcStateManager.class);
    /** check interval of the master and worker threads */
    private static final long CHECK_INTERVAL = 200L;
    /** a heartbeat older than this counts as lost */
    private static final long LOST_TIMEOUT = 30000L;
    /** the flags live a day in the cache */
    private static final int FLAG_TIMEOUT = 24 * 3600;

    private final ExecutionEnv ctx;
    private final String ctxId;
    private volatile Thread masterThread;
    private volatile Thread workerThread;

    public CalcStateManager(ExecutionEnv ctx) {
        this.ctx = ctx;
        this.ctxId = String.valueOf(ctx.getCtxId());
    }

    /** Marks the run as stopped by the user; the master and its workers pick it up on their next check. */
    public static void setManuTerminated(String envId) {
        CacheManager.getCache().put(key("manustop", envId), "true", FLAG_TIMEOUT);
    }

    /** Keeps this worker's heartbeat under the step id and passes the run's stop flags on to its env. */
    public void startWorkerCheckThread(String runStepId) {
        // The first heartbeat is written on the caller's thread, so the key exists as soon as this
        // returns rather than after the thread's first pass.
        CacheManager.getCache().put(key("worker", runStepId), String.valueOf(System.currentTimeMillis()), FLAG_TIMEOUT);
        workerThread = startThread("mrpcalc-worker-" + runStepId, () -> {
            DistributeSessionlessCache cache = CacheManager.getCache();
            cache.put(key("worker", runStepId), String.valueOf(System.currentTimeMillis()), FLAG_TIMEOUT);
            if (isManuTerminated()) {
                ctx.setManuStopped();
            }
            // Either an end mark or a master heartbeat older than 30000 ms stops the worker. A
            // master that never wrote a heartbeat counts as alive, because isLost treats a missing
            // key as not lost.
            if (cache.get(key("masterend", ctxId)) != null || isLost(key("master", ctxId))) {
                ctx.setMasterStopped();
            }
        });
    }

    public void stopWorkerThread() {
        stop(workerThread);
        workerThread = null;
    }

    /** Keeps the master's heartbeat and passes a manual stop on to the run's env. */
    public void startMasterCheckThread() {
        // Clears an end mark left under the same ctx id, for example by an earlier run of a loaded
        // env. Without this, workers of the new run would see masterend and stop at once.
        CacheManager.getCache().remove(key("masterend", ctxId));
        masterThread = startThread("mrpcalc-master-" + ctxId, () -> {
            CacheManager.getCache().put(key("master", ctxId), String.valueOf(System.currentTimeMillis()), FLAG_TIMEOUT);
            if (isManuTerminated()) {
                ctx.setManuStopped();
            }
        });
    }

    public void setMasterTerminated() {
        CacheManager.getCache().put(key("masterend", ctxId), "true", FLAG_TIMEOUT);
    }

    public void stopMasterWorker() {
        stop(masterThread);
        masterThread = null;
    }

    /** Records why a step of the run failed. */
    public void setTerminated(String exception) {
        CacheManager.getCache().put(key("terminated", ctxId), exception, FLAG_TIMEOUT);
    }

    public String getTerminatedException() {
        return (String) CacheManager.getCache().get(key("terminated", ctxId));
    }

    /** A worker is lost when its heartbeat has not come for longer than the timeout. */
    public boolean isWorkerLost(String runStepId) {
        return isLost(key("worker", runStepId));
    }

    private boolean isManuTerminated() {
        return CacheManager.getCache().get(key("manustop", ctxId)) != null;
    }

    private static boolean isLost(String heartbeatKey) {
        Object beat = CacheManager.getCache().get(heartbeatKey);
        // A missing heartbeat is never lost, only a stale one is. A beat stamped at 1000 counts as
        // lost from 31001 on. A value that is not a number throws here.
        return beat != null && System.currentTimeMillis() - Long.parseLong(beat.toString()) > LOST_TIMEOUT;
    }

    private static String key(String kind, String id) {
        // Gives keys like mrpcalc-master-42. Worker keys use the step id, while the other kinds
        // use the ctx id.
        return "mrpcalc-" + kind + "-" + id;
    }

    private static Thread startThread(String name, Runnable check) {
        Thread t = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    check.run();
                    Thread.sleep(CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    logger.warn("mrpcalc-state-check-failed", e);
                }
            }
        }, name);
        // Daemon, so a check thread that is never stopped does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void stop(Thread t) {
        if (t != null) {
            // Only interrupts. The thread ends at its next sleep or loop test, so one more check
            // may still run after this returns.
            t.interrupt();
        }
    }
}
