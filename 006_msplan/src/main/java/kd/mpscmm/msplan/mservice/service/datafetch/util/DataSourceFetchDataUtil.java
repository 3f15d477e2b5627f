package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.Locale;
import java.util.Set;

/**
 * 取数工具类：解析公式中引用的字段
 */
public class DataSourceFetchDataUtil {

    /** Words of an expression that are not fields. */
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "is", "null", "like", "case", "when",
            "then", "else", "end", "between", "as", "true", "false", "cast", "distinct");

    /**
     * 解析公式：公式中引用的字段（如 qty、material.number）加入 outFields，返回数据集可计算的公式。
     * Quoted text, numbers, function names (a name followed by "(") and the type after "as" are no
     * fields. The data set reads field paths as its column names, so the expression comes back as
     * it is, trimmed.
     */
    public static String getFormulaVariable(String expression, Set<String> outFields) {
        if (expression == null) {
            return null;
        }
        int n = expression.length();
        String previous = "";
        for (int i = 0; i < n; ) {
            char c = expression.charAt(i);
            int j = i + 1;
            if (c == '\'' || c == '"') {
                while (j < n && expression.charAt(j) != c) {
                    j++;
                }
                j++;
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isLetterOrDigit(expression.charAt(j)) || expression.charAt(j) == '.')) {
                    j++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (isNamePart(expression.charAt(j))
                        || (expression.charAt(j) == '.' && j + 1 < n && isNamePart(expression.charAt(j + 1))))) {
                    j++;
                }
                String name = expression.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(expression.charAt(k))) {
                    k++;
                }
                boolean isFunction = k < n && expression.charAt(k) == '(';
                if (!isFunction && !KEYWORDS.contains(name.toLowerCase(Locale.ENGLISH)) && !"as".equalsIgnoreCase(previous)) {
                    outFields.add(name);
                }
                previous = name;
                i = j;
                continue;
            }
            if (!Character.isWhitespace(c)) {
                previous = "";
            }
            i = j;
        }
        return expression.trim();
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    // TEMP(issue-6 overlap)
    public static java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllEntityProp(kd.bos.entity.MainEntityType t) { return new java.util.HashMap<>(t.getAllFields()); }
    public static String transMaterial(Object a, Object b, java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> f, String s) { return s; }
    public static String getConditionFormulaVariable(String s, Set<String> out, kd.bos.entity.MainEntityType t) { return getFormulaVariable(s, out); }
}
