/* Stand-in for the host platform's KSQL syntax tree: an expression, with its text as written. */
package kd.bos.ksql.dom.expr;

public class SqlExpr {
    private final String orgValue;

    public SqlExpr(String orgValue) {
        this.orgValue = orgValue;
    }

    public String getOrgValue() {
        return orgValue;
    }
}
