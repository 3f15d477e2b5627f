/*
 * Job-click handler that opens the data version named by the job's PK parameter, on the
 * msplan_ds_version form.
 */
package kd.mpscmm.msplan.mservice.service.datasync.task;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.AbstractJobClick;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 点击数据版本同步任务：打开该任务同步的数据版本（PK），在单据上查看同步进度和同步历史。
 */
public class DataSyncCalcClickTask extends AbstractJobClick {

    @Override
    public void click(JobFormInfo jobFormInfo, IFormView view) {
        Object pk = jobFormInfo.getJobInfo().getParams().get("PK");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("msplan_ds_version");
        // PK goes through String, so a Long or a String parameter both work. A missing PK becomes
        // "null" and throws NumberFormatException.
        parameter.setPkId(Long.valueOf(String.valueOf(pk)));
        // Opens in edit status on a new main tab.
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
