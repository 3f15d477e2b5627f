/* Stand-in for the host platform: the filter of a report query: the values of the report's filter
 * fields by key (base data as objects, multi-select base data as a collection of the objects) and
 * the quick filters of the list's column heads. */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> items = new LinkedHashMap<>();
    private List<QFilter> headFilters = new ArrayList<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public Map<String, Object> getFilterItems() {
        return items;
    }

    public Object getValue(String key) {
        return items.get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = items.get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = items.get(key);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    /** A number, or the id of a base data value; 0 when there is none. */
    public long getLong(String key) {
        Object v = items.get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public boolean containProp(String key) {
        return items.containsKey(key);
    }

    /** A value as text (a base data value: its id); null when there is none. */
    public String getString(String key) {
        Object v = items.get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v.toString();
    }

    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    public void setHeadFilters(List<QFilter> headFilters) {
        this.headFilters = headFilters;
    }
}
