/* Stand-in for the host platform: a report column of multi-select combo values. */
package kd.bos.entity.report;

public class MulComboReportColumn extends ReportColumn {
    private static final long serialVersionUID = 1L;
}
