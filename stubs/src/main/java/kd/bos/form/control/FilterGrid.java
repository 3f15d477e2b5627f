/* Stand-in for the host platform: the filter grid control. It keeps the entity and the columns the
 * code offers it (each a map with "fieldName") and the condition rows entered in it (SetValue, also
 * the stand-in's user's input): a row on a field that is not among the columns is dropped. The
 * stand-in's user may press F7 on a column (f7Click), which fires the grid's F7 listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final FilterGridState state = new FilterGridState();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns == null ? new ArrayList<>() : filterColumns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        FilterCondition kept = new FilterCondition();
        for (SimpleFilterRow row : condition == null ? new ArrayList<SimpleFilterRow>() : condition.getFilterRow()) {
            if (filterColumns.stream().anyMatch(c -> row.getFieldName() != null && row.getFieldName().equals(c.get("fieldName")))) {
                kept.getFilterRow().add(row);
            }
        }
        state.filterCondition = kept;
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    private MainEntityType mainEntityType;
    private final List<FilterGridF7ClickListener> f7ClickListeners = new ArrayList<>();

    /** The entity whose fields the columns are (a base data column's F7 lists its entity's records). */
    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public void addFilterGridF7ClickEvents(FilterGridF7ClickListener listener) {
        f7ClickListeners.add(listener);
    }

    /** Stand-in: the user presses F7 on a column of the grid. */
    public void f7Click() {
        FilterGridF7ClickEvent e = new FilterGridF7ClickEvent(this);
        new ArrayList<>(f7ClickListeners).forEach(l -> l.filterGridF7Click(e));
    }

    /** The grid's condition as entered. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
