/* Stand-in for the host platform: one SQL request of an ORM query: its route, its SQL and the column
 * that joins its rows to the parent table's (null for the header). */
package kd.bos.orm.query;

public class SqlRequest {
    private final String dbRoute;
    private final String sql;
    private final String parentFK;

    public SqlRequest(String dbRoute, String sql, String parentFK) {
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.parentFK = parentFK;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public String getSql() {
        return sql;
    }

    public String getParentFK() {
        return parentFK;
    }
}
