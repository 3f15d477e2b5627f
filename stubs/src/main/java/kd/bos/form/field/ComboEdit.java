/* Stand-in for the host platform: the edit control of a combo field; keeps the items the code sets
 * (or the field's own items). */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.events.ItemClickListener;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems;
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    public List<ComboItem> getComboItems() {
        if (comboItems == null) {
            List<ComboItem> items = new ArrayList<>();
            if (getProperty() instanceof ComboProp) {
                for (ValueMapItem i : ((ComboProp) getProperty()).getComboItems()) {
                    items.add(new ComboItem(i.getName(), i.getValue()));
                }
            }
            return items;
        }
        return comboItems;
    }

    public void addItemClickListener(ItemClickListener l) {
        itemClickListeners.add(l);
    }
}
