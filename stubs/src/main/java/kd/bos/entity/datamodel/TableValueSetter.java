/* Stand-in for the host platform: values for a batch of new entry rows, by field and row. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> values = new LinkedHashMap<>();
    private int count;

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            values.put(f, new ArrayList<>());
        }
    }

    public void addField(String field, Object... rowValues) {
        List<Object> list = values.computeIfAbsent(field, f -> new ArrayList<>());
        for (Object v : rowValues) {
            list.add(v);
        }
        count = Math.max(count, list.size());
    }

    public void set(String field, Object value, int row) {
        List<Object> list = values.computeIfAbsent(field, f -> new ArrayList<>());
        while (list.size() <= row) {
            list.add(null);
        }
        list.set(row, value);
        count = Math.max(count, list.size());
    }

    /** A new row: its values in the order of the fields the setter was made with. */
    public void addRow(Object... rowValues) {
        int row = count;
        int i = 0;
        for (String f : new ArrayList<>(values.keySet())) {
            set(f, i < rowValues.length ? rowValues[i] : null, row);
            i++;
        }
    }

    public int getCount() {
        return count;
    }

    public Map<String, List<Object>> getValues() {
        return values;
    }
}
