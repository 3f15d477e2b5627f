/* Stand-in for the host platform: one message of a validator about one data entity. */
package kd.bos.entity.validate;

public class ValidationErrorInfo implements kd.bos.entity.operate.result.IOperateInfo {
    private final String errorCode;
    private final Object pkValue;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final String validatorKey;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String errorCode, Object pkValue, int dataEntityIndex, int rowIndex, String validatorKey,
                               String title, String message, ErrorLevel level) {
        this.errorCode = errorCode;
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.validatorKey = validatorKey;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public ErrorLevel getErrorLevel() {
        return level;
    }
}
