/* Stand-in for the host platform's thread pools: runs a task once on a thread of its own that
 * carries the caller's request context. */
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        Thread t = new Thread(() -> {
            RequestContext.set(context);
            task.run();
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
