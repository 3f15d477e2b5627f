/* Stand-in for the host platform's scheduler: the class a job's progress form runs when the user
 * clicks the job (JobFormInfo.clickClassName); view is the page that started the job. */
package kd.bos.schedule.form;

import kd.bos.form.IFormView;

public abstract class AbstractJobClick {
    public abstract void click(JobFormInfo jobFormInfo, IFormView view);
}
