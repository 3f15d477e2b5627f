/* Stand-in for the host platform: the model of a report list, on the report's page. */
package kd.bos.mvc.report;

public class ReportListModel {
    private final String pageId;

    public ReportListModel(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }
}
