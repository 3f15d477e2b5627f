/* Stand-in for the host platform: a report column of numbers: whether it is summed (1) or not (0),
 * whether trailing zeros of the scale are hidden, and the currency field of amounts and prices. */
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
    private static final long serialVersionUID = 1L;
    private int summary;
    private boolean noDisplayScaleZero;
    private String currencyField;

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }
}
