/* Stand-in for the host platform: how the rows of one source bill fared in a conversion. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final List<String> failMessages = new ArrayList<>();

    public SourceBillReport(Object billId, String billNo) {
        this.billId = billId;
        this.billNo = billNo;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    /** Stand-in: records why a row of the bill was not converted. */
    public void addFailMessage(String message) {
        failMessages.add(message);
    }

    public List<String> getFailMessages() {
        return failMessages;
    }

    public boolean isFullSuccess() {
        return failMessages.isEmpty();
    }

    public String getRowInfo() {
        return billNo == null ? String.valueOf(billId) : billNo;
    }

    public String buildSummary() {
        return String.join("；", failMessages);
    }
}
