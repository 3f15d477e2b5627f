/* Stand-in for the host platform: the edit control of a field (TextEdit); a click on its button
 * (the stand-in's user action click) fires the button-click listeners. */
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
