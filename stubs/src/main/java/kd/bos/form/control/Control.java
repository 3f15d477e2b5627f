/* Stand-in for the host platform: a control of a form (any key of its layout). It keeps what the
 * code sets on it (visible, enabled, caption, ...) so a caller can read it, and fires its listeners
 * when the stand-in's user acts on it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected Tips tips;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTips(Tips tips) {
        this.tips = tips;
    }

    public Tips getTips() {
        return tips;
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }

    /** Stand-in: the user clicks this control (before-click listeners may cancel). */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : new ArrayList<>(clickListeners)) {
                l.click(new EventObject(this));
            }
        }
    }
}
