/*
 * Maps each parameter type to a one-character code and back.
 */
package kd.mpscmm.msplan.schedule.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description  参数类型
 */
public enum ParamTypeEnum {
    TEXT( "B"),
    INTEGER( "1"),
    LONG( "G"),
    DECIMAL("C"),
    DATE("F"),
    DATETIME("E"),
    TIME("H"),
    BOOLEAN("A"),
    BASEDATA("D")
    ;

    private String paramType;

    ParamTypeEnum(String paramType) {
        this.paramType = paramType;
    }

    public String getParamType() {
        return paramType;
    }

    /**
     * Scans the constants in declaration order and returns the one whose code equals type, e.g.
     * "G" gives LONG; an unmatched code gives null, so callers must check before use.
     */
    public static ParamTypeEnum getParamType(String type) {
        for (ParamTypeEnum value : ParamTypeEnum.values()) {
            if (StringUtils.equals(value.getParamType(), type)) {
                return value;
            }
        }
        return null;
    }
}
