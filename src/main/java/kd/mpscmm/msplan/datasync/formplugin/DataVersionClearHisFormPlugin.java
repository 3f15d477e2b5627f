/*
 * Handles the confirm button of the clear-history dialog. It reads the day count, collects the
 * primary keys of the rows the opener passed in, loads those versions and sets the day count on
 * each. It then runs the clear operation on all of them in one call. On success it returns the day
 * count to the opener and closes; on failure it shows the operation result and keeps the dialog
 * open.
 */
package kd.mpscmm.msplan.datasync.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 清理历史数据（msplan_ds_his_clear）：数据版本列表选中的版本（参数 selections）保留最近“保留天数”（cleardays）的同步历史，
 * 确定后对这些版本执行“清理历史数据”操作（clearhisdatas，由 DataVersionClearHisOp 清除更早的快照数据）。
 */
public class DataVersionClearHisFormPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, and click also returns early for any other control.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        // cleardays is read as an Integer and unboxed, so the field must hold a value.
        int clearDays = (Integer) this.getModel().getValue("cleardays");
        // selections is JSON text for an array of list rows, and each row object carries its
        // primaryKeyValue.
        JSONArray selections = JSON.parseArray(this.getView().getFormShowParameter().getCustomParam("selections"));
        List<Object> pks = new ArrayList<>();
        for (Object row : selections) {
            pks.add(((JSONObject) row).get("primaryKeyValue"));
        }
        DynamicObject[] versions = BusinessDataServiceHelper.load(pks.toArray(),
            MetadataServiceHelper.getDataEntityType("msplan_ds_version"));
        for (DynamicObject version : versions) {
            // The day count is set on the loaded objects before the operation, so the operation
            // receives it with each version.
            version.set("cleardays", clearDays);
        }
        OperationResult result = OperationServiceHelper.executeOperate("clearhisdatas", "msplan_ds_version", versions,
            OperateOption.create());
        if (!result.isSuccess()) {
            this.getView().showOperationResult(result);
            return;
        }
        // The data is returned before close, so the value travels with the dialog's closing.
        this.getView().returnDataToParent(clearDays);
        this.getView().close();
    }
}
