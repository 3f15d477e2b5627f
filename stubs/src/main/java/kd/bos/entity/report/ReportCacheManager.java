/* Stand-in for the host platform: the report cache of this process (an in-memory map). */
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final Map<String, ReportTaskParam> taskParams = new ConcurrentHashMap<>();
    private final IReportCache cache = new IReportCache() {
        public void setReportTaskParam(String pageId, String listKey, ReportTaskParam param) {
            taskParams.put(pageId + "/" + listKey, param);
        }

        public ReportTaskParam getReportTaskParam(String pageId, String listKey) {
            return taskParams.get(pageId + "/" + listKey);
        }
    };

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }
}
