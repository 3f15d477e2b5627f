/* Stand-in for the host platform: registers an executor with the platform's thread life cycle
 * (shut down with the process). Here the process's daemon threads need nothing more, so the
 * executor is handed back as it is. */
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {
    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return executor;
    }
}
