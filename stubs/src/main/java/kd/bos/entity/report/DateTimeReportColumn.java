/* Stand-in for the host platform: a report column of dates shown with a format mask (e.g. yyyy-MM-dd). */
package kd.bos.entity.report;

public class DateTimeReportColumn extends ReportColumn {
    private static final long serialVersionUID = 1L;
    private String mask;

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }
}
