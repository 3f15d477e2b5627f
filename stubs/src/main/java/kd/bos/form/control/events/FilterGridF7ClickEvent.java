/* Stand-in for the host platform: F7 was pressed on a column of a filter grid (the source). */
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterGridF7ClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public FilterGridF7ClickEvent(Object source) {
        super(source);
    }
}
