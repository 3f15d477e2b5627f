/* Stand-in for the host platform: moves the selected rows of an entry to its top. */
package kd.bos.form.operate;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class SetEntryTop {
    protected final String entryKey;
    protected final IFormView view;

    public SetEntryTop(String entryKey, IFormView view) {
        this.entryKey = entryKey;
        this.view = view;
    }

    public void execute() {
        move(true);
    }

    public void invokeOperation() {
        execute();
    }

    protected void move(boolean toTop) {
        int[] rows = ((EntryGrid) view.getControl(entryKey)).getSelectRows();
        Arrays.sort(rows);
        DynamicObjectCollection entries = view.getModel().getEntryEntity(entryKey);
        java.util.List<DynamicObject> picked = new java.util.ArrayList<>();
        for (int r : rows) {
            picked.add(entries.get(r));
        }
        entries.removeAll(picked);
        entries.addAll(toTop ? 0 : entries.size(), picked);
        int[] selected = new int[picked.size()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = toTop ? i : entries.size() - picked.size() + i;
            entries.get(selected[i]).set("seq", selected[i] + 1);
        }
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).set("seq", i + 1);
        }
        ((EntryGrid) view.getControl(entryKey)).selectRows(selected);
        view.updateView(entryKey);
    }
}
