/* Stand-in for the host platform: the base of an operation's validators; validate() reads the data
 * entities and adds messages about them; an entity with an error message is left out of the
 * operation. */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option = OperateOption.create();
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public void initializeConfiguration() {
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResult validateResult) {
        this.validateResult = validateResult;
    }

    protected void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        addMessage(entity, message, null, level);
    }

    protected void addMessage(ExtendedDataEntity entity, String message, String title, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo("", entity == null ? null : entity.getBillPkId(),
            entity == null ? -1 : entity.getDataEntityIndex(), entity == null ? -1 : entity.getRowIndex(),
            getClass().getName(), title, message, level));
    }

    protected void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    protected void addWarningMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Warning);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.FatalError);
    }
}
