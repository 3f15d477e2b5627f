/* Stand-in for the host platform: an operation message about one data entity. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperateErrorInfo implements IOperateInfo {
    private final String message;
    private final Object pkValue;
    private final String title;

    public OperateErrorInfo(String message, Object pkValue, String title) {
        this.message = message;
        this.pkValue = pkValue;
        this.title = title;
    }

    static OperateErrorInfo of(ValidationErrorInfo e) {
        return new OperateErrorInfo(e.getMessage(), e.getPkValue(), e.getTitle());
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getTitle() {
        return title;
    }
}
