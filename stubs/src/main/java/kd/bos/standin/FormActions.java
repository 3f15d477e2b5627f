/* Stand-in for the host platform: the operations a form page does itself, without the operation
 * service: "refresh" (reloads the page's object from storage), "deleteentry" (deletes the
 * selected rows of the entry its metadata names: "operations": {"deleteentry": {"type":
 * "deleteentry", "entryKey": "entryentity"}}), "newentry" (adds a row to the entry its metadata's
 * entryKey names; a sub-entry's row goes under the current row of its entry) and "insertentry"
 * (inserts a row before the entry's current row); without an entryKey these two do nothing here. */
package kd.bos.standin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.base.BaseView;

public final class FormActions {
    private FormActions() {
    }

    /** Runs the operation if it is one of the page's own; null when it is not. */
    public static OperationResult run(BaseView view, JSONObject meta, String operateKey) {
        String type = Operations.type(meta, operateKey);
        OperationResult result = new OperationResult();
        if ("refresh".equals(type)) {
            DynamicObject data = view.getModel() == null ? null : view.getModel().getDataEntity();
            if (data != null && data.getPkValue() != null && Orm.loadOne(Orm.type(data.getDynamicObjectType()), data.getPkValue()) != null) {
                ((FormModel) view.getModel()).load(data.getPkValue());
                view.getModel().setDataChanged(false);
            }
            return result;
        }
        if ("deleteentry".equals(type)) {
            String entryKey = meta.getJSONObject("operations").getJSONObject(operateKey).getString("entryKey");
            int[] rows = ((EntryGrid) view.getControl(entryKey)).getSelectRows();
            view.getModel().deleteEntryRows(entryKey, rows);
            return result;
        }
        String entryKey = "newentry".equals(type) || "insertentry".equals(type)
            ? meta.getJSONObject("operations").getJSONObject(operateKey).getString("entryKey") : null;
        if (entryKey != null) {
            int current = view.getModel().getEntryCurrentRowIndex(entryKey);
            if ("newentry".equals(type) || current < 0) {
                view.getModel().createNewEntryRow(entryKey);
            } else {
                view.getModel().insertEntryRow(entryKey, current);
            }
            return result;
        }
        return null;
    }
}
