/* Stand-in for the host platform's thread pools: runs a task once on a pooled daemon thread of this
 * process (the "IncludeRequestContext" form with a copy of the caller's request context). awaitAll
 * lets a caller wait until the tasks started so far have ended. */
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log log = LogFactory.getLog(ThreadPools.class);
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-pool");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> RUNNING = new CopyOnWriteArrayList<>();

    public static void executeOnce(String name, Runnable task) {
        submit(name, task);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext context = RequestContext.get().copy();
        submit(name, () -> {
            RequestContext.set(context);
            task.run();
        });
    }

    private static void submit(String name, Runnable task) {
        RUNNING.removeIf(Future::isDone);
        RUNNING.add(POOL.submit(() -> {
            Thread.currentThread().setName(name);
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error(name, e);
            }
        }));
    }

    /** Stand-in: waits until every task started so far has ended (false on timeout). */
    public static boolean awaitAll(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (Future<?> f : RUNNING) {
            try {
                f.get(Math.max(1L, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                return false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } catch (java.util.concurrent.ExecutionException e) {
                // the task's own failure; it has ended
            }
            RUNNING.remove(f);
        }
        return true;
    }
}
