/* Stand-in for the host platform: a formula text with the variables it names: the names in it that
 * are not keywords, functions (a name before "("), numbers or quoted text, field paths with their
 * dots ("supplier.number"). getExpr is null for a blank formula. */
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.formula.excel.Expr;

public class BOSExpression {
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "is", "null", "like", "case", "when",
        "then", "else", "end", "between", "as", "true", "false", "cast", "distinct");
    private final Expr expr;
    private final Set<String> vars = new LinkedHashSet<>();

    public BOSExpression(String text) {
        this.expr = text == null || text.isBlank() ? null : new Expr(text);
        int n = text == null ? 0 : text.length();
        for (int i = 0; i < n; ) {
            char c = text.charAt(i);
            int j = i + 1;
            if (c == '\'' || c == '"') {
                while (j < n && text.charAt(j) != c) {
                    j++;
                }
                j++;
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '.')) {
                    j++;
                }
                int k = j;
                while (k < n && Character.isWhitespace(text.charAt(k))) {
                    k++;
                }
                String name = text.substring(i, j);
                if ((k >= n || text.charAt(k) != '(') && !KEYWORDS.contains(name.toLowerCase(Locale.ROOT))) {
                    vars.add(name);
                }
            }
            i = j;
        }
    }

    public Expr getExpr() {
        return expr;
    }

    public Set<String> getVars() {
        return vars;
    }
}
