/* Stand-in for the host platform: listens to F7 presses on a filter grid's columns. */
package kd.bos.form.control.events;

public interface FilterGridF7ClickListener {
    void filterGridF7Click(FilterGridF7ClickEvent event);
}
