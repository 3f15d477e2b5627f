/* Stand-in for the host platform's own services: ScheduleManager is the stand-in scheduler
 * (kd.bos.standin.Scheduler). */
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;
import kd.bos.standin.Scheduler;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        if (type == ScheduleManager.class) {
            return type.cast(Scheduler.get());
        }
        throw new IllegalArgumentException("服务 " + type.getName() + " 不存在");
    }
}
