/* Stand-in for the host platform: a parsed formula, as FormulaEngine runs it; here it keeps the
 * formula's text (a data-set expression). */
package kd.bos.formula.excel;

import java.io.Serializable;

public class Expr implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String text;

    public Expr(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
