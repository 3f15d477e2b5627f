/*
 * Stand-in for the host platform's kd.bos.algo.DataSet: rows in memory (one Object[] per row)
 * with a RowMeta. A data set is read once, as its own Iterator<Row> (hasNext/next, for-each);
 * the other operations work on the rows not read yet and give a new data set, leaving this one
 * as it is (copy() gives an independent one to read). Operations taking expressions (filter,
 * select, orderBy, addField, updateField, addBalanceField, joins) are evaluated by AlgoSql in a
 * private H2 database; row functions (map, filter(FilterFunction)), union, distinct, count,
 * limit and cache are done in Java. Other stand-in code creates data sets with
 * Algo.create(key).createDataSet(rows, rowMeta) or Algo.createDataSetBuilder(rowMeta).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private List<Object[]> rows;
    private int pos;

    DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** The rows not read yet. */
    List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    private AlgoSql.Source source() {
        return new AlgoSql.Source("L", rowMeta, rest());
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("DataSet has no more rows");
        }
        return new Row(rowMeta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** Releases the rows; the data set reads as empty afterwards. */
    @Override
    public void close() {
        rows = new ArrayList<>();
        pos = 0;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rest()));
    }

    /** Number of rows whose field is not null (distinct: number of different non-null values). */
    public int count(String field, boolean distinct) {
        int i = rowMeta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rest()) {
            if (r[i] != null && (!distinct || seen.add(r[i]))) {
                n++;
            }
        }
        return n;
    }

    /** The rows for which the condition, e.g. "qty > 1 and material.number in ('A','B')", holds. */
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    /** As filter(expr); names in the expression that are keys of params stand for their values. */
    public DataSet filter(String expr, Map<String, Object> params) {
        if (expr == null || expr.isBlank()) {
            return copy();
        }
        AlgoSql.Source src = source();
        List<Object> values = new ArrayList<>();
        String where = "(" + AlgoSql.translate(expr, src, params, values).sql() + ")";
        return AlgoSql.run(List.of(src), "L", AlgoSql.all(src, 0), where, null, values);
    }

    public DataSet filter(FilterFunction function) {
        function.setSourceRowMeta(rowMeta);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : rest()) {
            if (function.test(new Row(rowMeta, r))) {
                kept.add(r);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    /** Comma-separated items "expr [as alias]", e.g. "Cast(qty as String) as qty, a + b as c". */
    public DataSet select(String items) {
        List<String> parts = new ArrayList<>();
        for (List<AlgoSql.Tok> p : AlgoSql.splitTop(AlgoSql.tokenize(items))) {
            StringBuilder sb = new StringBuilder();
            p.forEach(t -> sb.append(t.text()).append(' '));
            parts.add(sb.toString().trim());
        }
        return select(parts.toArray(new String[0]));
    }

    /** One item "expr [as alias]" per element. */
    public DataSet select(String[] items) {
        AlgoSql.Source src = source();
        List<AlgoSql.Out> outs = new ArrayList<>();
        for (String item : items) {
            outs.add(AlgoSql.item(item, src, 0));
        }
        return AlgoSql.run(List.of(src), "L", outs, null, null, null);
    }

    /** Sorted by the expressions, each optionally followed by asc/desc; ties keep their order. */
    public DataSet orderBy(String[] exprs) {
        AlgoSql.Source src = source();
        List<String> order = new ArrayList<>();
        for (String e : exprs) {
            if (e != null && !e.isBlank()) {
                order.add(AlgoSql.translate(e, src, null, null).sql());
            }
        }
        return AlgoSql.run(List.of(src), "L", AlgoSql.all(src, 0), null,
                order.isEmpty() ? null : String.join(", ", order), null);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** This data set's rows followed by the other's (same number of columns; columns of this one). */
    public DataSet union(DataSet other) {
        if (other.rowMeta.getFieldCount() != rowMeta.getFieldCount()) {
            throw new IllegalArgumentException("union: " + rowMeta + " and " + other.rowMeta + " differ in columns");
        }
        List<Object[]> all = new ArrayList<>(rest());
        all.addAll(other.rest());
        return new DataSet(rowMeta, all);
    }

    /** The first of each group of equal rows. */
    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : rest()) {
            if (seen.add(Arrays.asList(r))) {
                kept.add(r);
            }
        }
        return new DataSet(rowMeta, kept);
    }

    /** Adds a column computed from the expression for every row. */
    public DataSet addField(String expr, String name) {
        AlgoSql.Source src = source();
        List<AlgoSql.Out> outs = AlgoSql.all(src, 0);
        AlgoSql.Expr e = AlgoSql.translate(expr, src, null, null);
        outs.add(new AlgoSql.Out(e.sql(), name, e.col() >= 0 ? 0 : -1, e.col(), null));
        return AlgoSql.run(List.of(src), "L", outs, null, null, null);
    }

    /** Adds a String column holding null. */
    public DataSet addNullField(String name) {
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(name, DataType.StringType);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            out.add(Arrays.copyOf(r, fields.length));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Adds a running total of the expression over the rows in their order ("1" numbers them). */
    public DataSet addBalanceField(String expr, String name) {
        AlgoSql.Source src = source();
        List<AlgoSql.Out> outs = AlgoSql.all(src, 0);
        String sum = "SUM(" + AlgoSql.translate(expr, src, null, null).sql()
                + ") OVER (ORDER BY L.RN ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW)";
        outs.add(new AlgoSql.Out(sum, name, -1, -1, null));
        return AlgoSql.run(List.of(src), "L", outs, null, null, null);
    }

    /** Replaces the field's values by the expression's, converted to the field's type. */
    public DataSet updateField(String field, String expr) {
        AlgoSql.Source src = source();
        int i = rowMeta.getFieldIndex(field);
        List<AlgoSql.Out> outs = AlgoSql.all(src, 0);
        AlgoSql.Expr e = AlgoSql.translate(expr, src, null, null);
        outs.set(i, new AlgoSql.Out(e.sql(), rowMeta.getField(i).getName(), e.col() >= 0 ? 0 : -1, e.col(),
                rowMeta.getField(i).getDataType()));
        return AlgoSql.run(List.of(src), "L", outs, null, null, null);
    }

    /** Each row replaced by function.map(row) (a null result drops the row). */
    public DataSet map(MapFunction function) {
        RowMeta meta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] m = function.map(new Row(rowMeta, r));
            if (m != null) {
                out.add(Arrays.copyOf(m, meta.getFieldCount()));
            }
        }
        return new DataSet(meta, out);
    }

    /** Count rows from the start-th (0-based) of the rows not read yet. */
    public DataSet limit(int start, int count) {
        List<Object[]> r = rest();
        int from = Math.min(Math.max(start, 0), r.size());
        return new DataSet(rowMeta, new ArrayList<>(r.subList(from, Math.min(r.size(), from + Math.max(count, 0)))));
    }

    /** Keeps the rows not read yet in the in-process cache; see Algo.getCacheDataSet. */
    public CachedDataSet cache(CacheHint hint) {
        return new CachedDataSet(rowMeta, rest());
    }

    /** Writes the columns and the rows not read yet to standard output (all rows, or the first 20). */
    public void print(boolean all) {
        List<Object[]> r = rest();
        System.out.println(rowMeta);
        for (int i = 0; i < r.size() && (all || i < 20); i++) {
            System.out.println(Arrays.toString(r.get(i)));
        }
    }
}
