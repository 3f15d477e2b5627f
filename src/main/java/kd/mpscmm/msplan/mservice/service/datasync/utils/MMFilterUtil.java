/*
 * Writes a QFilter as expression text. qfilter2String writes property, operator and value, then
 * wraps the text with each nested filter by recursing into it. literal formats values, including
 * lists.
 */
package kd.mpscmm.msplan.mservice.service.datasync.utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件工具。
 */
public class MMFilterUtil {

    /**
     * 把 QFilter（连同与它 and / or 相连的条件）写成 DataSet.filter 可计算的表达式，
     * 如 "((billstatus = 'C') and (qty > 5))"。
     */
    public static void qfilter2String(StringBuilder sb, QFilter filter) {
        // A null filter appends nothing.
        if (filter == null) {
            return;
        }
        StringBuilder self = new StringBuilder();
        self.append(filter.getProperty()).append(' ');
        String cp = filter.getCP();
        // Null checks take no value.
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            self.append(cp);
        } else {
            // "==" is written as "=".
            self.append("==".equals(cp) ? "=" : cp).append(' ').append(literal(filter.getValue(), cp));
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            StringBuilder other = new StringBuilder();
            qfilter2String(other, nest.getFilter());
            // Each nest wraps everything built so far. Example: A, then "and B", then "or C" gives
            // "((A) and (B)) or (C)".
            self.insert(0, '(').append(") ").append(nest.getOp().toLowerCase()).append(" (").append(other).append(')');
        }
        // Appends to the caller's builder and does not clear it.
        sb.append(self);
    }

    private static String literal(Object value, String cp) {
        if (value instanceof Object[]) {
            // Arrays are handled like collections.
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder("(");
            for (Iterator<?> it = ((Collection<?>) value).iterator(); it.hasNext(); ) {
                // Elements are formatted without an operator, so they get no extra brackets.
                // Example: [1, "a"] becomes "(1,'a')".
                sb.append(literal(it.next(), null)).append(it.hasNext() ? "," : "");
            }
            return sb.append(')').toString();
        }
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            // A single value under "in" or "not in" is bracketed. Example: in 5 becomes "(5)".
            return (cp != null && cp.endsWith("in")) ? "(" + value + ")" : value.toString();
        }
        // Dates use the "yyyy-MM-dd HH:mm:ss" pattern in the JVM's default time zone.
        String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value.toString();
        // Single quotes are doubled. Example: O'Neil becomes 'O''Neil'.
        text = "'" + text.replace("'", "''") + "'";
        return (cp != null && cp.endsWith("in")) ? "(" + text + ")" : text;
    }
}
