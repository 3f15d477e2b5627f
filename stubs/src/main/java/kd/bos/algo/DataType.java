/*
 * Stand-in for the host platform's kd.bos.algo.DataType: the type of a data set column. Here a
 * type is a name plus the H2 column type the data-set engine (AlgoSql) stores it as;
 * convertValue turns a value leniently into the type's Java class (Long, Integer, BigDecimal,
 * Double, Boolean, String, java.util.Date, java.sql.Timestamp).
 */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Locale;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String", "VARCHAR");
    public static final DataType LongType = new kd.bos.algo.datatype.LongType();
    public static final DataType IntegerType = new kd.bos.algo.datatype.IntegerType();
    public static final DataType BigDecimalType = new DataType("BigDecimal", "NUMERIC");
    public static final DataType DoubleType = new DataType("Double", "DOUBLE PRECISION");
    public static final DataType BooleanType = new DataType("Boolean", "BOOLEAN");
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType TimestampType = new DataType("Timestamp", "TIMESTAMP");

    private final String name;
    private final String sqlType;

    protected DataType(String name, String sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    String getName() {
        return name;
    }

    /** H2 column type used when a data set is loaded into the engine's database. */
    String sqlType() {
        return sqlType;
    }

    /** Type of a JDBC result column (java.sql.Types), for computed columns. */
    static DataType fromSqlType(int t) {
        switch (t) {
            case Types.BIGINT: return LongType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return IntegerType;
            case Types.NUMERIC: case Types.DECIMAL: return BigDecimalType;
            case Types.DOUBLE: case Types.FLOAT: case Types.REAL: return DoubleType;
            case Types.BOOLEAN: case Types.BIT: return BooleanType;
            case Types.DATE: return DateType;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: case Types.TIME: return TimestampType;
            default: return StringType;
        }
    }

    /**
     * Converts a value to the Java class of the type: numbers from numbers, numeric text or
     * booleans; text from anything; dates from dates, java.time values, epoch millis or
     * "yyyy-MM-dd[ HH:mm:ss]" text. Null (and blank text for non-text types) stays null; a value
     * that cannot be converted throws IllegalArgumentException.
     */
    public static Object convertValue(DataType type, Object v) {
        if (v == null || type == null) {
            return v;
        }
        if (!(type.equals(StringType)) && v instanceof CharSequence && v.toString().trim().isEmpty()) {
            return null;
        }
        switch (type.name) {
            case "String": return toText(v);
            case "Long": return v instanceof Long ? v : toNumber(v).longValue();
            case "Integer": return v instanceof Integer ? v : toNumber(v).intValue();
            case "Double": return v instanceof Double ? v : toNumber(v).doubleValue();
            case "BigDecimal": {
                BigDecimal b = toNumber(v);
                return b.scale() < 0 ? b.setScale(0) : b;
            }
            case "Boolean": return toBoolean(v);
            case "Date": return toDate(v);
            case "Timestamp": {
                Date d = toDate(v);
                return d instanceof Timestamp ? d : new Timestamp(d.getTime());
            }
            default: return v;
        }
    }

    private static String toText(Object v) {
        if (v instanceof BigDecimal) {
            BigDecimal b = (BigDecimal) v;
            return (b.scale() < 0 ? b.setScale(0) : b).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    private static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof CharSequence) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a number: '" + v + "'", e);
            }
        }
        throw new IllegalArgumentException("cannot convert " + v.getClass().getName() + " to a number: " + v);
    }

    private static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toNumber(v).signum() != 0;
        }
        String s = v.toString().trim().toLowerCase(Locale.ROOT);
        return "true".equals(s) || "1".equals(s);
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
        }
        if (v instanceof Number) {
            return new Timestamp(((Number) v).longValue());
        }
        String s = v.toString().trim();
        try {
            return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("not a date: '" + v + "'", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataType && name.equals(((DataType) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + "Type";
    }
}
