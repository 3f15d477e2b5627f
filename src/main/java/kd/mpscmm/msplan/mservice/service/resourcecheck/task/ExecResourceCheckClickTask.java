/*
 * Opens the list form named in the job parameters in a new main tab when a background job is
 * clicked. The list is filtered to the check ids the job ran on and opened under the app id stored
 * with the job.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.AbstractJobClick;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 资源检查异步任务在后台运行时，点击任务在发起任务的应用中打开所执行检查项的列表（检查项带最近一次检查结果）
 */
public class ExecResourceCheckClickTask extends AbstractJobClick {

    @Override
    public void click(JobFormInfo jobFormInfo, IFormView view) {
        Map<String, Object> params = jobFormInfo.getJobInfo().getParams();
        String formNum = String.valueOf(params.get("formNum"));
        String ids = String.valueOf(params.get("resourcecheckids"));
        List<Long> idList = new ArrayList<>(16);
        // The id text is a bracketed list, e.g. "[101, 102]" gives 101 and 102; blank parts are
        // skipped.
        for (String id : ids.replace("[", "").replace("]", "").split(",")) {
            if (!id.trim().isEmpty()) {
                idList.add(Long.valueOf(id.trim()));
            }
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formNum);
        parameter.setBillFormId(formNum);
        parameter.setAppId((String) params.get("appId"));
        // Filters the list to exactly the parsed ids.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
