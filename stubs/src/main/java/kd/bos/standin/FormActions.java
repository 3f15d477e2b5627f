/* Stand-in for the host platform: the operations a form page does itself, without the operation
 * service: "refresh" (reloads the page's object from storage), "newentry" / "insertentry" (add a row
 * to the entry the operation's metadata names in "entryKey" / insert one before its current row; a
 * sub-entry's row goes under the current row of its entry), "deleteentry" (deletes that entry's
 * selected rows), e.g. "operations": {"deleteentry": {"type": "deleteentry", "entryKey":
 * "entryentity"}}; without an entryKey these do nothing; and "close" (closes the page). They run
 * before afterDoOperation. */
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
        String type = Operations.type(meta, operate.getOperateKey());
        switch (type) {
            case "refresh":
                DynamicObject data = view.getModel() == null ? null : view.getModel().getDataEntity();
                if (data != null && data.getPkValue() != null && Orm.loadOne(Orm.type(data.getDynamicObjectType()), data.getPkValue()) != null) {
                    ((FormModel) view.getModel()).load(data.getPkValue());
                    view.getModel().setDataChanged(false);
                }
                break;
            case "newentry":
            case "insertentry":
                int current = entryKey == null ? -1 : view.getModel().getEntryCurrentRowIndex(entryKey);
                if (entryKey != null && ("newentry".equals(type) || current < 0)) {
                    view.getModel().createNewEntryRow(entryKey);
                } else if (entryKey != null) {
                    view.getModel().insertEntryRow(entryKey, current);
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
