/* Stand-in for the host platform's KSQL parser: parses a select statement with the Druid SQL parser
 * (SQL Server dialect) and gives its select list as KSQL expressions: a column, "owner.column" (a
 * binary expression whose sides are the owner and the column), a binary operation, or any other
 * expression as its text. A union gives the select list of its first part. */
package kd.bos.ksql.parser;

import java.util.List;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;

import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.exception.ParserException;

public class SqlStmtParser {
    private final String sql;

    public SqlStmtParser(String sql) {
        this.sql = sql;
    }

    @SuppressWarnings("unchecked")
    public SqlSelect select() {
        List<SQLStatement> statements;
        try {
            statements = SQLUtils.parseStatements(sql, DbType.sqlserver);
        } catch (RuntimeException e) {
            throw new ParserException(e.getMessage(), e);
        }
        if (statements.size() != 1 || !(statements.get(0) instanceof SQLSelectStatement)) {
            throw new ParserException("not a single select statement: " + sql, null);
        }
        SQLSelectQuery query = ((SQLSelectStatement) statements.get(0)).getSelect().getQuery();
        while (query instanceof SQLUnionQuery) {
            query = ((SQLUnionQuery) query).getLeft();
        }
        SqlSelect select = new SqlSelect();
        if (query instanceof SQLSelectQueryBlock) {
            for (SQLSelectItem item : ((SQLSelectQueryBlock) query).getSelectList()) {
                select.selectList.add(new SqlSelectItem(convert(item.getExpr())));
            }
        }
        return select;
    }

    private static SqlExpr convert(SQLExpr expr) {
        if (expr instanceof SQLPropertyExpr) {
            SQLPropertyExpr p = (SQLPropertyExpr) expr;
            return new SqlBinaryOpExpr(text(expr), convert(p.getOwner()), new SqlExpr(unquote(p.getName())));
        }
        if (expr instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr b = (SQLBinaryOpExpr) expr;
            return new SqlBinaryOpExpr(text(expr), convert(b.getLeft()), convert(b.getRight()));
        }
        if (expr instanceof SQLIdentifierExpr) {
            return new SqlExpr(unquote(((SQLIdentifierExpr) expr).getName()));
        }
        return expr == null ? null : new SqlExpr(text(expr));
    }

    private static String text(SQLExpr expr) {
        return SQLUtils.toSQLString(expr, DbType.sqlserver);
    }

    private static String unquote(String name) {
        return name.replaceAll("^[\\[\"`]|[\\]\"`]$", "");
    }
}
