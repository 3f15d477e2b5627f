/* Stand-in for the host platform's KSQL syntax tree: one item of a select list. */
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

public class SqlSelectItem {
    public SqlExpr expr;

    public SqlSelectItem(SqlExpr expr) {
        this.expr = expr;
    }
}
