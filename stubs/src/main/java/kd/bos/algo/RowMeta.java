/*
 * Stand-in for the host platform's kd.bos.algo.RowMeta: the ordered columns of a data set.
 * Lookup by name is case-insensitive; with several columns of one name the first wins.
 * The one-argument lookups throw for an unknown name; getField(name, false) gives null and
 * getFieldIndex(name, false) gives -1 instead.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            index.putIfAbsent(this.fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(toFields(names, types));
    }

    private static Field[] toFields(String[] names, DataType[] types) {
        if (names.length != types.length) {
            throw new IllegalArgumentException("RowMeta: " + names.length + " names but " + types.length + " types");
        }
        Field[] f = new Field[names.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = new Field(names[i], types[i]);
        }
        return f;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return getField(name, true);
    }

    public Field getField(String name, boolean failIfAbsent) {
        int i = getFieldIndex(name, failIfAbsent);
        return i < 0 ? null : fields[i];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failIfAbsent) {
        Integer i = name == null ? null : index.get(name.toLowerCase(Locale.ROOT));
        if (i == null && failIfAbsent) {
            throw new IllegalArgumentException("Field '" + name + "' not found in " + this);
        }
        return i == null ? -1 : i;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
