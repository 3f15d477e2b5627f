/* Stand-in for the host platform: F7 was pressed on a column of a filter grid (the source). */
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterGridF7ClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;

    public FilterGridF7ClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
