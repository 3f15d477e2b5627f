/* Stand-in for the host platform: a report column of times of day. */
package kd.bos.entity.report;

public class TimeReportColumn extends ReportColumn {
    private static final long serialVersionUID = 1L;
}
