/* Stand-in for the host platform: the form-side actions of operation types that act on the page
 * rather than on stored data: newentry and deleteentry (add a row to / delete the selected rows of
 * the entry the operation's metadata names in "entryKey") and close (closes the page). They run
 * after the operation service succeeded, before afterDoOperation. */
package kd.bos.standin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.base.BaseView;

public final class FormActions {
    private FormActions() {
    }

    public static void run(BaseView view, JSONObject meta, FormOperate operate) {
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONObject spec = ops == null ? null : ops.getJSONObject(operate.getOperateKey());
        String entryKey = spec == null ? null : spec.getString("entryKey");
        switch (operate.getType()) {
            case "newentry":
                view.getModel().createNewEntryRow(entryKey);
                break;
            case "deleteentry":
                EntryGrid grid = view.getControl(entryKey);
                int[] rows = grid.getSelectRows();
                if (rows.length > 0) {
                    view.getModel().deleteEntryRows(entryKey, rows);
                    grid.clearEntryState();
                }
                break;
            case "close":
                view.close();
                break;
            default:
                break;
        }
    }
}
