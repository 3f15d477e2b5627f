/*
 * Null-tolerant conversions of arbitrary values to String and to long.
 */
package kd.mpscmm.common.util;

/**
 * 类型转换工具类
 */
public class ConvertUtils {

    /**
     * 转为字符串：null 返回 null
     */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * 转为长整型：数值或数字文本；空值（null、空白文本）返回 0
     */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            // longValue truncates, so a BigDecimal of 2.9 gives 2.
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString().trim();
        // Text that is not a whole number, such as "1.5", makes Long.parseLong throw
        // NumberFormatException.
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
