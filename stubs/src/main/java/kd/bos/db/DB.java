/* Stand-in for the host platform: raw SQL on the stand-in's embedded database (every route is the
 * same database), ids, and data sets read from queries. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.standin.Database;
import kd.bos.xdb.QueryTimeout;

public class DB {
    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        Connection c = Database.connection();
        PreparedStatement ps = c.prepareStatement(sql);
        if (QueryTimeout.current() > 0) {
            ps.setQueryTimeout(QueryTimeout.current());
        }
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
                v = new java.sql.Timestamp(((Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = ((Boolean) v) ? "1" : "0";
            }
            ps.setObject(i + 1, v);
        }
        return ps;
    }

    private static RuntimeException fail(SQLException e, String sql) {
        return new IllegalStateException(e.getMessage() + " [SQL: " + sql + "]", e);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw fail(e, sql);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw fail(e, sql);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> toDataSet(algoKey, rs));
    }

    /** The rows of a result set as a data set; column names as the database gives them. */
    static DataSet toDataSet(String algoKey, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1), dataType(md.getColumnType(i + 1)));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        while (rs.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < row.length; i++) {
                Object v = rs.getObject(i + 1);
                if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
                    v = new Date(((Date) v).getTime());
                } else if (v instanceof java.sql.Clob) {
                    v = ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length());
                }
                row[i] = v;
            }
            builder.append(row);
        }
        return builder.build();
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT: return DataType.LongType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return DataType.IntegerType;
            case Types.DECIMAL: case Types.NUMERIC: return DataType.BigDecimalType;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return DataType.DoubleType;
            case Types.BOOLEAN: case Types.BIT: return DataType.BooleanType;
            case Types.DATE: case Types.TIMESTAMP: case Types.TIME: return DataType.DateType;
            default: return DataType.StringType;
        }
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "SELECT COUNT(1) FROM information_schema.tables WHERE lower(table_name) = ?",
            new Object[] {tableName.toLowerCase()}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.newLongId();
        }
        return ids;
    }

    public static long genLongId(String tableName) {
        return Database.newLongId();
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.newStringId();
        }
        return ids;
    }

    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout(seconds);
    }

    public static ThreadReadWriteContext beginThreadRead(String name) {
        return new ThreadReadWriteContext();
    }
}
