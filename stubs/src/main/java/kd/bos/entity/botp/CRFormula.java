/* Stand-in for the host platform: a formula written in the formula editor (its expression and the
 * text that describes it), as JSON. */
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
