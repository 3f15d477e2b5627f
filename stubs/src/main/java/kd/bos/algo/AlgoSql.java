/*
 * Stand-in for the host platform's data-set engine, the part that evaluates expressions: data set
 * operations whose arguments are expressions (filter, select, orderBy, addField, updateField,
 * addBalanceField, joins) load their rows into temporary tables of a private in-memory H2
 * database (jdbc:h2:mem:kd_algo, not the stand-in's main database), run one SQL query and read
 * the result back into a new DataSet.
 *
 * Each input is a session-local table named by its alias (L, R) with columns RN (row position)
 * and C0..Cn. An expression is tokenized and rewritten: names of fields become column references
 * (field names may contain dots, lookup is case-insensitive), names that are keys of the
 * parameter map become bound parameters, "Cast(x as String)" casts to VARCHAR (Long BIGINT,
 * Integer INT, BigDecimal DECFLOAT, Boolean BOOLEAN, Date TIMESTAMP, ...), "100L" becomes 100,
 * "==" becomes "=", "x = null" / "x <> null" become "x IS NULL" / "x IS NOT NULL", and
 * double-quoted text becomes a string literal. Everything else is handed to H2 as it is.
 * A result column that is just a field of an input keeps that field's type and its original
 * value objects; a computed column gets the type of the SQL result.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AlgoSql {
    private static final String URL = "jdbc:h2:mem:kd_algo;DB_CLOSE_DELAY=-1";
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "is", "null", "like", "case",
            "when", "then", "else", "end", "between", "as", "asc", "desc", "true", "false", "cast", "distinct");
    private static final Map<String, String> CAST_TYPES = Map.ofEntries(Map.entry("string", "VARCHAR"),
            Map.entry("varchar", "VARCHAR"), Map.entry("long", "BIGINT"), Map.entry("bigint", "BIGINT"),
            Map.entry("integer", "INT"), Map.entry("int", "INT"), Map.entry("bigdecimal", "DECFLOAT"),
            Map.entry("decimal", "DECFLOAT"), Map.entry("double", "DOUBLE PRECISION"),
            Map.entry("boolean", "BOOLEAN"), Map.entry("date", "TIMESTAMP"), Map.entry("timestamp", "TIMESTAMP"),
            Map.entry("datetime", "TIMESTAMP"));

    private AlgoSql() {
    }

    /** An input of a query: the table alias its columns are referenced by, its meta and rows. */
    record Source(String alias, RowMeta meta, List<Object[]> rows) {
    }

    /**
     * An output column: its SQL, its name, and for a plain field reference the input (src) and
     * column (col) it copies, else -1; type forces the result type (null: keep / from SQL).
     */
    record Out(String sql, String name, int src, int col, DataType type) {
    }

    /** A token: kind 's' string literal, 'n' number, 'i' identifier, 'o' operator/punctuation. */
    record Tok(char kind, String text) {
        boolean is(String s) {
            return text.equalsIgnoreCase(s);
        }
    }

    /** A translated expression; col is the field index when it is a single field name, else -1. */
    record Expr(String sql, int col) {
    }

    // ---------------------------------------------------------------- expressions

    static List<Tok> tokenize(String s) {
        List<Tok> out = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i = j;
                continue;
            }
            if (c == '\'' || c == '"') {
                StringBuilder text = new StringBuilder();
                while (j < n && !(s.charAt(j) == c && !(j + 1 < n && s.charAt(j + 1) == c))) {
                    if (s.charAt(j) == c) {
                        j++;
                    }
                    text.append(s.charAt(j++));
                }
                if (j >= n) {
                    throw new IllegalArgumentException("Unclosed string literal in expression: " + s);
                }
                out.add(new Tok('s', "'" + text.toString().replace("'", "''") + "'"));
                i = j + 1;
            } else if (Character.isDigit(c) || (c == '.' && j < n && Character.isDigit(s.charAt(j)))) {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'
                        || ((s.charAt(j) == 'e' || s.charAt(j) == 'E') && j + 1 < n
                        && (Character.isDigit(s.charAt(j + 1)) || s.charAt(j + 1) == '-' || s.charAt(j + 1) == '+'))
                        || ((s.charAt(j) == '-' || s.charAt(j) == '+') && (s.charAt(j - 1) == 'e' || s.charAt(j - 1) == 'E')))) {
                    j++;
                }
                out.add(new Tok('n', s.substring(i, j)));
                if (j < n && "lLdDfF".indexOf(s.charAt(j)) >= 0 && !(j + 1 < n && isIdentChar(s.charAt(j + 1)))) {
                    j++; // Java-style suffix, e.g. 100L
                }
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (j < n && (isIdentChar(s.charAt(j)) || (s.charAt(j) == '.' && j + 1 < n && isIdentChar(s.charAt(j + 1))))) {
                    j++;
                }
                out.add(new Tok('i', s.substring(i, j)));
                i = j;
            } else {
                String two = j < n ? s.substring(i, j + 1) : "";
                if (Set.of("<>", "!=", ">=", "<=", "==", "||", "&&").contains(two)) {
                    j++;
                }
                out.add(new Tok('o', s.substring(i, j)));
                i = j;
            }
        }
        return out;
    }

    private static boolean isIdentChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /** Splits at commas outside parentheses. */
    static List<List<Tok>> splitTop(List<Tok> toks) {
        List<List<Tok>> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            if (t.kind == 'o' && t.is("(")) {
                depth++;
            } else if (t.kind == 'o' && t.is(")")) {
                depth--;
            } else if (t.kind == 'o' && t.is(",") && depth == 0) {
                parts.add(toks.subList(start, i));
                start = i + 1;
            }
        }
        parts.add(toks.subList(start, toks.size()));
        return parts;
    }

    /**
     * Rewrites an expression for H2 against one input. params (may be null) are the named
     * parameters; the values of those used are appended to values in order.
     */
    static Expr translate(List<Tok> toks, Source src, Map<String, Object> params, List<Object> values) {
        List<String> out = new ArrayList<>();
        int plain = -1;
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            Tok prev = i > 0 ? toks.get(i - 1) : null;
            Tok next = i + 1 < toks.size() ? toks.get(i + 1) : null;
            String text = t.text;
            if (t.kind == 'o') {
                text = "==".equals(text) ? "=" : "&&".equals(text) ? "AND" : text;
            } else if (t.kind == 'i') {
                String low = text.toLowerCase(Locale.ROOT);
                int idx = KEYWORDS.contains(low) || (next != null && next.is("(")) ? -1 : src.meta().getFieldIndex(text, false);
                Object param = params == null ? null : findParam(params, text);
                if (prev != null && prev.kind == 'i' && prev.is("as") && CAST_TYPES.containsKey(low)) {
                    text = CAST_TYPES.get(low);
                } else if (low.equals("cast") && i + 5 < toks.size() && toks.get(i + 1).is("(")
                        && toks.get(i + 3).is("as") && toks.get(i + 4).is("string") && toks.get(i + 5).is(")")
                        && isBooleanField(src, toks.get(i + 2))) {
                    String col = column(src, src.meta().getFieldIndex(toks.get(i + 2).text));
                    text = "CASE WHEN " + col + " THEN 'true' WHEN NOT " + col + " THEN 'false' END";
                    i += 5;
                } else if (param != null) {
                    text = bind(((Object[]) param)[0], values);
                } else if (idx >= 0) {
                    text = column(src, idx);
                    plain = toks.size() == 1 ? idx : -1;
                } else if (low.equals("null") && !out.isEmpty()) {
                    String op = out.get(out.size() - 1);
                    if (op.equals("=")) {
                        out.set(out.size() - 1, "IS");
                    } else if (op.equals("<>") || op.equals("!=")) {
                        out.set(out.size() - 1, "IS NOT");
                    }
                }
            }
            out.add(text);
        }
        return new Expr(String.join(" ", out), plain);
    }

    private static boolean isBooleanField(Source src, Tok t) {
        Field f = t.kind == 'i' ? src.meta().getField(t.text, false) : null;
        return f != null && DataType.BooleanType.equals(f.getDataType());
    }

    static String column(Source src, int idx) {
        return src.alias() + ".C" + idx;
    }

    /** The parameter of this name (exact, else case-insensitive) wrapped in an array, or null. */
    private static Object findParam(Map<String, Object> params, String name) {
        if (params.containsKey(name)) {
            return new Object[] {params.get(name)};
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return new Object[] {e.getValue()};
            }
        }
        return null;
    }

    /** Placeholders for a parameter value; a collection or array becomes a list "?, ?, ?". */
    private static String bind(Object v, List<Object> values) {
        Collection<?> many = v instanceof Collection ? (Collection<?>) v : v instanceof Object[] ? List.of((Object[]) v) : null;
        if (many == null) {
            values.add(v);
            return "?";
        }
        if (many.isEmpty()) {
            return "NULL";
        }
        values.addAll(many);
        return String.join(", ", java.util.Collections.nCopies(many.size(), "?"));
    }

    static Expr translate(String expr, Source src, Map<String, Object> params, List<Object> values) {
        return translate(tokenize(expr), src, params, values);
    }

    /** A select item "expr [as alias]" of input number srcIndex. */
    static Out item(String text, Source src, int srcIndex) {
        List<Tok> toks = tokenize(text);
        String alias = null;
        int n = toks.size();
        if (n >= 3 && toks.get(n - 2).kind == 'i' && toks.get(n - 2).is("as") && depthAt(toks, n - 2) == 0) {
            Tok a = toks.get(n - 1);
            alias = a.kind == 's' ? a.text.substring(1, a.text.length() - 1).replace("''", "'") : a.text;
            toks = toks.subList(0, n - 2);
        }
        if (toks.isEmpty()) {
            throw new IllegalArgumentException("Empty select item: '" + text + "'");
        }
        Expr e = translate(toks, src, null, null);
        String name = alias != null ? alias : e.col() >= 0 ? src.meta().getField(e.col()).getName() : text.trim();
        return new Out(e.sql(), name, e.col() >= 0 ? srcIndex : -1, e.col(), null);
    }

    private static int depthAt(List<Tok> toks, int end) {
        int depth = 0;
        for (int i = 0; i < end; i++) {
            depth += toks.get(i).is("(") ? 1 : toks.get(i).is(")") ? -1 : 0;
        }
        return depth;
    }

    /** Every column of input srcIndex, unchanged. */
    static List<Out> all(Source src, int srcIndex) {
        List<Out> outs = new ArrayList<>();
        for (int i = 0; i < src.meta().getFieldCount(); i++) {
            outs.add(new Out(column(src, i), src.meta().getField(i).getName(), srcIndex, i, null));
        }
        return outs;
    }

    // ---------------------------------------------------------------- execution

    /**
     * Loads the inputs, runs SELECT outs FROM from [WHERE where] ORDER BY [order,] input row
     * positions, and returns the result as a new data set.
     */
    static DataSet run(List<Source> srcs, String from, List<Out> outs, String where, String order, List<Object> params) {
        StringBuilder q = new StringBuilder("SELECT ");
        for (int i = 0; i < outs.size(); i++) {
            q.append(outs.get(i).sql()).append(" AS O").append(i).append(", ");
        }
        StringBuilder rn = new StringBuilder();
        for (int j = 0; j < srcs.size(); j++) {
            q.append(j > 0 ? ", " : "").append(srcs.get(j).alias()).append(".RN AS RN_").append(j);
            rn.append(j > 0 ? ", " : "").append(srcs.get(j).alias()).append(".RN");
        }
        q.append(" FROM ").append(from);
        if (where != null) {
            q.append(" WHERE ").append(where);
        }
        q.append(" ORDER BY ").append(order == null ? "" : order + ", ").append(rn);
        try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
            for (Source s : srcs) {
                load(c, s);
            }
            try (PreparedStatement ps = c.prepareStatement(q.toString())) {
                for (int i = 0; params != null && i < params.size(); i++) {
                    ps.setObject(i + 1, jdbcValue(params.get(i)));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return read(rs, srcs, outs);
                }
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("Data set expression failed: " + e.getMessage() + "\nSQL: " + q, e);
        }
    }

    private static DataSet read(ResultSet rs, List<Source> srcs, List<Out> outs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[outs.size()];
        for (int i = 0; i < fields.length; i++) {
            Out o = outs.get(i);
            DataType t = o.type() != null ? o.type()
                    : o.src() >= 0 ? srcs.get(o.src()).meta().getField(o.col()).getDataType()
                    : DataType.fromSqlType(md.getColumnType(i + 1));
            fields[i] = new Field(o.name(), t);
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] r = new Object[fields.length];
            for (int i = 0; i < r.length; i++) {
                Out o = outs.get(i);
                if (o.src() >= 0) {
                    Object pos = rs.getObject(fields.length + 1 + o.src());
                    r[i] = pos == null ? null : srcs.get(o.src()).rows().get(((Number) pos).intValue())[o.col()];
                    if (o.type() != null) {
                        r[i] = DataType.convertValue(o.type(), r[i]);
                    }
                } else {
                    r[i] = DataType.convertValue(fields[i].getDataType(), rs.getObject(i + 1));
                }
            }
            rows.add(r);
        }
        return new DataSet(new RowMeta(fields), rows);
    }

    private static void load(Connection c, Source s) throws SQLException {
        RowMeta m = s.meta();
        int n = m.getFieldCount();
        StringBuilder ddl = new StringBuilder("CREATE LOCAL TEMPORARY TABLE ").append(s.alias()).append(" (RN INT");
        StringBuilder ins = new StringBuilder("INSERT INTO ").append(s.alias()).append(" VALUES (?");
        for (int i = 0; i < n; i++) {
            ddl.append(", C").append(i).append(' ').append(columnType(m.getField(i).getDataType(), s.rows(), i));
            ins.append(", ?");
        }
        try (Statement st = c.createStatement()) {
            st.execute(ddl.append(')').toString());
        }
        try (PreparedStatement ps = c.prepareStatement(ins.append(')').toString())) {
            for (int r = 0; r < s.rows().size(); r++) {
                Object[] row = s.rows().get(r);
                ps.setInt(1, r);
                for (int i = 0; i < n; i++) {
                    ps.setObject(i + 2, sqlValue(m.getField(i).getDataType(), i < row.length ? row[i] : null));
                }
                ps.addBatch();
                if (r % 1000 == 999) {
                    ps.executeBatch();
                }
            }
            ps.executeBatch();
        }
    }

    /** The H2 column type; decimals get the largest scale of the column's values (at most 20). */
    private static String columnType(DataType t, List<Object[]> rows, int col) {
        if (t == null) {
            return "VARCHAR";
        }
        if (!DataType.BigDecimalType.equals(t)) {
            return t.sqlType();
        }
        int scale = 0;
        for (Object[] r : rows) {
            Object v = col < r.length ? sqlValue(t, r[col]) : null;
            if (v != null) {
                scale = Math.max(scale, ((BigDecimal) v).scale());
            }
        }
        return "NUMERIC(64, " + Math.min(scale, 20) + ")";
    }

    /** A value converted to the column's type; one that does not convert is stored as null. */
    private static Object sqlValue(DataType t, Object v) {
        try {
            return jdbcValue(DataType.convertValue(t == null ? DataType.StringType : t, v));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Object jdbcValue(Object v) {
        return v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)
                ? new Timestamp(((Date) v).getTime()) : v;
    }
}
