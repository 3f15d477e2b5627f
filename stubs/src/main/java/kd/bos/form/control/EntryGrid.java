/* Stand-in for the host platform: the grid of an entry; keeps the selected rows and fires cell,
 * row and hyperlink clicks. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    protected int[] selectRows = new int[0];
    private final Map<Integer, Set<String>> hiddenOperateItems = new HashMap<>();

    public void addCellClickListener(CellClickListener l) {
        cellClickListeners.add(l);
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowClickListeners.add(l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperLinkListeners.add(l);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        selectRows = rows == null ? new int[0] : rows.clone();
        if (selectRows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, selectRows[0]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
    }

    /** Hides operation items (e.g. a link column's operations) on a row of the grid. */
    public void hideOperateItems(String operateKey, int row, List<String> itemKeys) {
        hiddenOperateItems.computeIfAbsent(row, r -> new HashSet<>()).addAll(itemKeys);
    }

    /** Stand-in: whether an operation item is hidden on a row. */
    public boolean isOperateItemHidden(int row, String itemKey) {
        return hiddenOperateItems.getOrDefault(row, Set.of()).contains(itemKey);
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    public String getEntryKey() {
        return key;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /**
     * In this stub the empty body sends nothing; the platform's EntryGrid passes the column
     * property on to the form's client.
     */
    public void setColumnProperty(String fieldKey, String property, Object value) {
    }

    /** The controls of the entry's fields (its own and its sub-entries'). */
    public List<Control> getControls() {
        List<Control> controls = new ArrayList<>();
        kd.bos.dataentity.metadata.IDataEntityProperty entry =
            view.getModel().getDataEntityType().findProperty(key);
        if (entry instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty p
                : ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) entry).getItemType().getProperties()) {
                controls.add(view.getControl(p.getName()));
            }
        }
        return controls;
    }

    /** Stand-in: the user clicks a cell (the row becomes the current, selected row). */
    public void cellClick(String fieldKey, int row) {
        selectRows(row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    public void cellDoubleClick(String fieldKey, int row) {
        selectRows(row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellDoubleClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    public void rowClick(int row) {
        selectRows(row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    public void hyperLinkClick(String fieldKey, int row) {
        selectRows(row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldKey, row));
        }
    }
}
