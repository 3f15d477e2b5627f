package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 动态对象数据工具。
 */
public class DynamicObjDataUtil {

    /**
     * @param value 内码的文本（如 String.valueOf 所得）
     * @return 为 null、"null"、空白或 "0"（未设置的内码）时为 true
     */
    public static boolean isNullStringOr0Long(String value) {
        // Values are trimmed before comparing, so " 0 " counts as unset while "00" does not.
        return StringUtils.isBlank(value) || "null".equals(value.trim()) || "0".equals(value.trim());
    }
}
