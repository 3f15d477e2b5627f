/* Stand-in for the host platform: a report column of flexible (auxiliary dimension) values. */
package kd.bos.entity.report;

public class FlexReportColumn extends ReportColumn {
    private static final long serialVersionUID = 1L;
}
