/* Stand-in for the host platform: the messages of one validator. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
    }

    public boolean isSuccess() {
        return errors.stream().noneMatch(e -> e.getLevel() != ErrorLevel.Warning);
    }
}
