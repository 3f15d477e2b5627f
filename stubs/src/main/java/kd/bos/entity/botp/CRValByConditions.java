/* Stand-in for the host platform: a value taken by conditions (the formula editor's "by condition"
 * setting, as JSON): its items, each a condition and the formula whose value applies when it holds. */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {
    private List<CRValByCondition> items = new ArrayList<>();

    public List<CRValByCondition> getItems() {
        return items;
    }

    public void setItems(List<CRValByCondition> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }
}
