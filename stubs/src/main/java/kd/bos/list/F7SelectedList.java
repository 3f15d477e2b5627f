/* Stand-in for the host platform: the list of picked items beside a picker; keeps the items the code
 * shows, and the stand-in's user removes one (remove) or all (removeAll), firing the listeners. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeAllListeners = new ArrayList<>();
    private final List<ValueTextItem> items = new ArrayList<>();

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener l) {
        removeListeners.add(l);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener l) {
        removeAllListeners.add(l);
    }

    /** Shows these items (an item of the same value is replaced). */
    public void addItems(List<ValueTextItem> newItems) {
        for (ValueTextItem i : newItems) {
            items.removeIf(o -> o.getValue() != null && o.getValue().equals(i.getValue()));
            items.add(i);
        }
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    /** Stand-in: the user removes the item of this value. */
    public void remove(String value) {
        items.removeIf(o -> value.equals(o.getValue()));
        for (F7SelectedListRemoveListener l : new ArrayList<>(removeListeners)) {
            l.RemoveClick(new F7SelectedListRemoveEvent(this, value));
        }
    }

    /** Stand-in: the user removes every item. */
    public void removeAll() {
        items.clear();
        for (F7SelectedListRemoveListener l : new ArrayList<>(removeAllListeners)) {
            l.RemoveClick(new F7SelectedListRemoveEvent(this, null));
        }
    }
}
