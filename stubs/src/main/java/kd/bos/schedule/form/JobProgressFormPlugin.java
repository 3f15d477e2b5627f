/* Stand-in for the host platform's job progress form (the plug-in of a progress form such as
 * msplan_taskprogress): on opening it reads the job from the custom parameter "sch_clientjobinfo"
 * and runs it (JobClient), waits for the run's end, then shows that it finished or why it failed, and
 * keeps {"taskinfo": the run as JSON} to return to the page that started the job. A click on "btnclick" runs
 * the job's click class for the page that started the job; closing the form tells that page. */
package kd.bos.schedule.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Scheduler;

public class JobProgressFormPlugin extends AbstractFormPlugin {
    private JobFormInfo jobFormInfo;

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnclick");
    }

    @Override
    public void afterBindData(EventObject e) {
        String json = getView().getFormShowParameter().getCustomParam("sch_clientjobinfo");
        jobFormInfo = SerializationUtils.fromJsonString(json, JobFormInfo.class);
        String taskId = JobClient.dispatch(jobFormInfo.getJobInfo());
        Scheduler.get().await(taskId, Long.MAX_VALUE);
        DynamicObject run = BusinessDataServiceHelper.loadSingle(taskId, "sch_task");
        if ("FAILED".equals(run.getString("status"))) {
            getView().showErrorNotification(run.getString("errormsg"));
        } else {
            getView().showSuccessNotification("任务执行完成。");
        }
        getView().returnDataToParent(java.util.Map.of("taskinfo", SerializationUtils.toJsonString(Scheduler.get().queryTask(taskId))));
    }

    @Override
    public void click(EventObject e) {
        if ("btnclick".equals(((Control) e.getSource()).getKey()) && jobFormInfo.getClickClassName() != null) {
            try {
                AbstractJobClick click = (AbstractJobClick) Class.forName(jobFormInfo.getClickClassName())
                    .getDeclaredConstructor().newInstance();
                IFormView parent = getView().getParentView();
                click.click(jobFormInfo, parent == null ? getView() : parent);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("任务点击类 " + jobFormInfo.getClickClassName() + " 无法创建", ex);
            }
        }
    }
}
