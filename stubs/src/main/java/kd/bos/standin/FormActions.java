/* Stand-in for the host platform: the operations a form page does itself, without the operation
 * service: "refresh" (reloads the page's object from storage), "newentry" and "deleteentry" (add a
 * row to / delete the selected rows of the entry the operation's metadata names in "entryKey", e.g.
 * "operations": {"deleteentry": {"type": "deleteentry", "entryKey": "entryentity"}}; without one,
 * nothing) and "close" (closes the page). They run before afterDoOperation. */
package kd.bos.standin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.base.BaseView;

public final class FormActions {
    private FormActions() {
    }

    /** Runs the operation if it is one of the page's own; null when it is not. */
    public static OperationResult run(BaseView view, JSONObject meta, FormOperate operate) {
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONObject spec = ops == null ? null : ops.getJSONObject(operate.getOperateKey());
        String entryKey = spec == null ? null : spec.getString("entryKey");
        switch (Operations.type(meta, operate.getOperateKey())) {
            case "refresh":
                DynamicObject data = view.getModel() == null ? null : view.getModel().getDataEntity();
                if (data != null && data.getPkValue() != null && Orm.loadOne(Orm.type(data.getDynamicObjectType()), data.getPkValue()) != null) {
                    ((FormModel) view.getModel()).load(data.getPkValue());
                    view.getModel().setDataChanged(false);
                }
                break;
            case "newentry":
                if (entryKey != null) {
                    view.getModel().createNewEntryRow(entryKey);
                }
                break;
            case "deleteentry":
                EntryGrid grid = entryKey == null ? null : view.getControl(entryKey);
                int[] rows = grid == null ? new int[0] : grid.getSelectRows();
                if (rows.length > 0) {
                    view.getModel().deleteEntryRows(entryKey, rows);
                    grid.clearEntryState();
                }
                break;
            case "close":
                view.close();
                break;
            default:
                return null;
        }
        return new OperationResult();
    }
}
