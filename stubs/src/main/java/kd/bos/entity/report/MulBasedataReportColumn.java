/* Stand-in for the host platform: a report column of multi-select base data. */
package kd.bos.entity.report;

public class MulBasedataReportColumn extends ReportColumn {
    private static final long serialVersionUID = 1L;
}
