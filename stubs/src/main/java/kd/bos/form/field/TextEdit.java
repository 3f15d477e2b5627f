/* Stand-in for the host platform: the edit control of a field (TextEdit). */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    /** Clicks on the field's button (the stand-in's user action click) reach these listeners. */
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        addClickListener(listener);
    }
}
