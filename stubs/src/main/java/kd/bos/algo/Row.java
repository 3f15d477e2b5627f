/*
 * Stand-in for the host platform's kd.bos.algo.Row: one row of a data set, read by column index
 * or by case-insensitive column name. The typed getters convert leniently through
 * DataType.convertValue (a Long read as String gives its text, numeric text read as Long is
 * parsed, null stays null).
 */
package kd.bos.algo;

import java.sql.Timestamp;
import java.util.Arrays;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(int i) {
        return (String) DataType.convertValue(DataType.StringType, get(i));
    }

    public String getString(String field) {
        return (String) DataType.convertValue(DataType.StringType, get(field));
    }

    public Long getLong(int i) {
        return (Long) DataType.convertValue(DataType.LongType, get(i));
    }

    public Long getLong(String field) {
        return (Long) DataType.convertValue(DataType.LongType, get(field));
    }

    public Integer getInteger(int i) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(i));
    }

    public Integer getInteger(String field) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(field));
    }

    public Boolean getBoolean(String field) {
        return (Boolean) DataType.convertValue(DataType.BooleanType, get(field));
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) DataType.convertValue(DataType.TimestampType, get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
