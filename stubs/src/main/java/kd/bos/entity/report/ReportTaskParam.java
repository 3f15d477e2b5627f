/* Stand-in for the host platform: what a report list's query task runs: the query plug-in, the data
 * source and the query parameter. */
package kd.bos.entity.report;

import java.io.Serializable;

public class ReportTaskParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private String reportName;
    private String pluginClassName;
    private String dataSource;
    private String queryDataSource;
    private Object otherParam;

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getQueryDataSource() {
        return queryDataSource;
    }

    public void setQueryDataSource(String queryDataSource) {
        this.queryDataSource = queryDataSource;
    }

    public Object getOtherParam() {
        return otherParam;
    }

    public void setOtherParam(Object otherParam) {
        this.otherParam = otherParam;
    }
}
