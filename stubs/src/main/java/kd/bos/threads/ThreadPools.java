/* Stand-in for the host platform: runs a task once on a pool thread of this process; the
 * "IncludeRequestContext" form runs it with the caller's request context. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

    public static void executeOnce(String name, Runnable task) {
        POOL.execute(named(name, task));
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext rc = RequestContext.get();
        POOL.execute(named(name, () -> {
            RequestContext.set(rc);
            task.run();
        }));
    }

    private static Runnable named(String name, Runnable task) {
        return () -> {
            Thread.currentThread().setName(name);
            try {
                task.run();
            } catch (RuntimeException e) {
                log.error(name, e);
            }
        };
    }
}
