/* Stand-in for the host platform: a combo (drop-down) field; its value is the chosen item's value. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        propertyType = String.class;
        defaultValue = "";
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The caption of the item with this value (or the value when no item has it). */
    public String getItemByName(Object value) {
        String v = value == null ? null : value.toString();
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(v)) {
                return item.getName() == null ? v : item.getName().getLocaleValue();
            }
        }
        return v;
    }

    @Override
    public Object convertValue(Object value) {
        return value == null || value instanceof String ? value : value.toString();
    }
}
