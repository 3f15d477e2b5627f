/*
 * Thread factory for sync pools. Every thread it makes runs its task under the request context
 * captured when the factory was built, is a daemon, and reports uncaught exceptions to the given
 * handler.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * 同步线程池的线程工厂：线程名为 "池名-序号"，线程带上创建线程池时的请求上下文，未捕获的异常交给给定的处理器。
 */
public class ContextAwareableThreadFactory implements ThreadFactory {
    private final String poolName;
    private final Thread.UncaughtExceptionHandler handler;
    /**
     * Captured on the thread that constructs the factory, so that thread must already hold the
     * context the workers should use. All threads share this one context.
     */
    private final RequestContext context = RequestContext.get();
    private final AtomicInteger count = new AtomicInteger();

    public ContextAwareableThreadFactory(String poolName, Thread.UncaughtExceptionHandler handler) {
        this.poolName = poolName;
        this.handler = handler;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(() -> {
            // Set before the task runs, so the work sees the creator's context instead of the pool
            // thread's own.
            RequestContext.set(context);
            r.run();
        }, poolName + "-" + count.incrementAndGet());
        // Daemon threads do not keep the JVM alive on their own.
        t.setDaemon(true);
        t.setUncaughtExceptionHandler(handler);
        return t;
    }
}
