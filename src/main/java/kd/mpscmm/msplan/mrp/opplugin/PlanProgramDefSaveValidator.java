/*
 * Validates plan program definitions on save by running two checks over every record in order and
 * recording failures with addErrorMessage. Order types are stored as comma-separated multi-select
 * strings. The first check requires a non-blank type list whenever automatic audit or automatic
 * drop is switched on. The second requires the drop types to be a subset of the audit types.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PlanProgramDefSaveValidator extends AbstractValidator {

    public PlanProgramDefSaveValidator() {
    }

    @Override
    public void validate() {
        //校验保存必填项
        this.validateMustInputField();
        //校验自动投放订单类型范围不可超过自动审核订单类型范围
        this.validateAutoAuditAndDropType();
    }

    /**
     * 校验保存必填项
     */
    private void validateMustInputField() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject planProgram = dataEntity.getDataEntity();
            //自动审核计划单
            boolean isAutoAudit = planProgram.getBoolean("isautoauditplanbill");
            // Only an enabled flag makes its order type list required, and each flag is checked
            // separately, so one record can receive both messages.
            if(isAutoAudit){
                //自动审核订单类型
                String auditOrderType = planProgram.getString("auditordertype");
                boolean isAuditTypeBlank = isMulComboBlank(auditOrderType);
                if(isAuditTypeBlank){
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请录入投放参数中的“自动审核订单类型”。", "PlanProgramDefSaveValidator_1", "mpscmm-msplan-opplugin", new Object[0]));
                }
            }
            //自动投放计划单
            boolean isAutoDrop = planProgram.getBoolean("isautodropplanbill");
            if(isAutoDrop){
                //自动投放订单类型
                String dropOrderType = planProgram.getString("dropordertype");
                boolean isDropTypeBlank = isMulComboBlank(dropOrderType);
                if(isDropTypeBlank){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("请录入“投放参数>自动投放订单类型”。", "PlanProgramDefSaveValidator_2", "mpscmm-msplan-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 判断多选编码值是否为空
     * @param mulCombValue 多选编码值
     * @return true 为空  false 不为空
     */
    private boolean isMulComboBlank( String mulCombValue){
        // Null or whitespace-only input counts as blank outright; otherwise the value is blank
        // only if every comma-separated piece is blank, so ",," yields true and ",A," yields
        // false.
        if (StringUtils.isBlank(mulCombValue)){
            return true;
        }
        String[] splitValue = mulCombValue.split(",");
        boolean isBlank = true;
        for (String value : splitValue) {
            if(StringUtils.isNotBlank(value)){
                isBlank = false;
                break;
            }
        }
        return isBlank;
    }

    /**
     * 校验自动投放订单类型范围不可超过自动审核订单类型范围
     */
    private void validateAutoAuditAndDropType() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject planProgram = dataEntity.getDataEntity();
            String auditOrderType = planProgram.getString("auditordertype");
            // Null is turned into an empty list so split cannot fail, and blank pieces are dropped
            // so separators around the values are not counted as types.
            auditOrderType = auditOrderType == null ? "" : auditOrderType;
            String[] auditOrderTypeSplit = auditOrderType.split(",");
            Set<String> auditOrderTypeSet = Arrays.stream(auditOrderTypeSplit)
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toSet());
            String dropOrderType = planProgram.getString("dropordertype");
            dropOrderType = dropOrderType == null ? "" : dropOrderType;
            String[] dropOrderTypeSplit = dropOrderType.split(",");
            Set<String> dropOrderTypeSet = Arrays.stream(dropOrderTypeSplit).
                    filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            //如果自动投放订单类型除去自动审核订单类型后，还存在，则提示错误
            dropOrderTypeSet.removeAll(auditOrderTypeSet);
            if(!dropOrderTypeSet.isEmpty()){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("自动投放订单类型范围不可超过自动审核订单类型范围。", "PlanProgramDefSaveValidator_0", "mpscmm-msplan-opplugin", new Object[0]));
            }
        }
    }
}
