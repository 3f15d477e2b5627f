/* Stand-in for the host platform's scheduler executor: hands out the stores of plans and runs
 * (both are kd.bos.standin.Scheduler). */
package kd.bos.schedule.executor;

import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.TaskDao;
import kd.bos.standin.Scheduler;

public class ExecutorService {
    private static final ExecutorService INSTANCE = new ExecutorService();
    private final ObjectFactory factory = new ObjectFactory();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return factory;
    }

    public static class ObjectFactory {
        public ScheduleDao getScheduleDao() {
            return Scheduler.get();
        }

        public TaskDao getTaskDao() {
            return Scheduler.get();
        }
    }
}
