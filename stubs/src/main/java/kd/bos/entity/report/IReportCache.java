/* Stand-in for the host platform: the report cache: query task parameters by page and list. */
package kd.bos.entity.report;

public interface IReportCache {
    void setReportTaskParam(String pageId, String listKey, ReportTaskParam param);

    ReportTaskParam getReportTaskParam(String pageId, String listKey);
}
