/* Stand-in for the host platform's KSQL syntax tree: a binary expression (an operator, or the dot of
 * "owner.column") with its two sides. */
package kd.bos.ksql.dom.expr;

public class SqlBinaryOpExpr extends SqlExpr {
    public SqlExpr left;
    public SqlExpr right;

    public SqlBinaryOpExpr(String orgValue, SqlExpr left, SqlExpr right) {
        super(orgValue);
        this.left = left;
        this.right = right;
    }
}
