/* Stand-in for the host platform: the edit control of a field; keeps caption, must-input and
 * enabled state. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private LocaleString caption;
    private boolean mustInput;
    private boolean enable = true;

    public IDataEntityProperty getProperty() {
        return view.getModel().getDataEntityType() == null ? null
            : view.getModel().getDataEntityType().findProperty(key);
    }

    public String getFieldKey() {
        return key;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Ignores reason and row here: one flag for all rows, while the platform locks per entry row.
     */
    public void setEnable(String reason, boolean enable, int row) {
        this.enable = enable;
    }
}
