/* Stand-in for the host platform's business operation log service: keeps the rows in this process
 * (outside any transaction, as the platform's log is), so that a run can read them (logs()). */
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    private static final List<AppLogInfo> LOGS = new ArrayList<>();

    public static synchronized void addLog(AppLogInfo log) {
        LOGS.add(log);
    }

    /** Stand-in: the rows written so far. */
    public static synchronized List<AppLogInfo> logs() {
        return new ArrayList<>(LOGS);
    }
}
