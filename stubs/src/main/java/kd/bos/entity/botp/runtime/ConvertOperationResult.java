/* Stand-in for the host platform: the outcome of a push: success, message, a report per source
 * bill, and the target bills built (not yet saved; ids assigned). */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private boolean success;
    private String message = "";
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** Stand-in: the target bills as built, for the engine to fill. */
    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills of the push, their references filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType targetType) {
        if (provider != null && !targets.isEmpty()) {
            provider.fillReferenceData(targets.toArray(), targetType);
        }
        return new ArrayList<>(targets);
    }
}
