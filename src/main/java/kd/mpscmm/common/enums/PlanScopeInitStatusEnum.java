/*
 * Codes of the plan scope initialization status: A when not initialized and B when initialized.
 */
package kd.mpscmm.common.enums;

/**
 * 计划范围参数初始化状态
 */
public enum PlanScopeInitStatusEnum {
    NOT_INIT("A"),
    INIT("B");

    private final String value;

    PlanScopeInitStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
