/* Stand-in for the host platform: the user searched in a list's filter panel; the values chosen
 * there, by field path (e.g. createorg.id). */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, Object> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }
}
