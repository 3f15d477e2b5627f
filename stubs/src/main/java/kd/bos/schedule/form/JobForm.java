/* Stand-in for the host platform's scheduler: starts a job from a form. It opens the host's job
 * progress form (sch_jobprogress, kd.bos.schedule.form.JobProgressFormPlugin) as a modal child of the
 * view, which runs the job and, when the user closes it, returns {"taskinfo": the run as JSON} to the
 * job's close callback. */
package kd.bos.schedule.form;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class JobForm {
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("sch_jobprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(jobFormInfo.getCaption() != null ? jobFormInfo.getCaption() : jobFormInfo.getJobInfo().getName());
        CloseCallBack closeCallBack = jobFormInfo.getCloseCallBack();
        // the callback holds the opener's plug-in, which is no part of the job the progress form reads
        jobFormInfo.setCloseCallBack(null);
        showParameter.setCustomParam("sch_clientjobinfo", SerializationUtils.toJsonString(jobFormInfo));
        jobFormInfo.setCloseCallBack(closeCallBack);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}
