/*
 * Maps each priority element type to the text code stored in the entry's elementtype, read through
 * getValue.
 */
package kd.mpscmm.common.enums;

/**
 * 优先级要素类型（优先级类型分录 elementtype 的取值）。
 */
public enum ElementTypeEnum {
    /** 数值 */
    QTY("0"),
    /** 日期 */
    DATE("1"),
    /** 实体 */
    ENTITY("2");

    private final String value;

    ElementTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
