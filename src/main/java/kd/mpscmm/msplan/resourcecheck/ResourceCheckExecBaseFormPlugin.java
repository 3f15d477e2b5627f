/*
 * A list-page plugin base that runs a resource check as a background job and reacts when that job
 * ends. createJob packs the form, page, tag, source map and check ids into a realtime JobInfo and
 * opens it in a progress form whose close callback carries the operate key. handleTaskCallBack
 * takes the data returned by that form, reads the serialized TaskInfo and, once the task has
 * ended, shows its message. On success it refreshes the list and may open a grid of the last check
 * result. The list control key, "billlistap" unless changed, is shared by row selection and the
 * refresh.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

public class ResourceCheckExecBaseFormPlugin extends AbstractListPlugin
{
    /**
     * Log entries are recorded under the ResourceCheckListFormPlugin category, not this class.
     */
    private static final Log logger = LogFactory.getLog(ResourceCheckListFormPlugin.class);

    /**
     * Key of the list control that selection and refresh look up; the setter lets a page with a
     * differently keyed list reuse this logic.
     */
    private String billListAp = "billlistap";

    public static final String APPPARAM = "mpscmm-msplan-formplugin";

    public String getBillListAp() {
        return this.billListAp;
    }

    public void setBillListAp(String billListAp) {
        this.billListAp = billListAp;
    }

    /**
     * Reads the primary keys of the rows currently selected in the list named by getBillListAp.
     */
    public Object[] getSelectIdValues() {
        BillList billList = (BillList)this.getView().getControl(getBillListAp());
        ListSelectedRowCollection selects = billList.getSelectedRows();
        return selects.getPrimaryKeyValues();

    }

    public void createJob(Long tagId, Set<Long> allResourceCheckIdSet, String operateKey, Map<Long,Set<Long>> srcMap) {
        try {
            String formNum = ((ListView)this.getView()).getBillFormId();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            // The app id is resolved in order: the show parameter's app id, then the app that owns
            // the form, then "msplan". For example, an empty show parameter and a form mapped to
            // no app give "msplan".
            String appId = StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this
                    .getView().getFormShowParameter().getAppId();
            appId = StringUtils.isEmpty(appId) ? "msplan" : appId;
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            // The job itself is always registered under "msplan"; the resolved app id only travels
            // in the params.
            jobInfo.setAppId("msplan");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setName("msplan-resourcecheck-task-job");
            // A random UUID gives every dispatch its own job id, so repeated runs never share one.
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            jobInfo.setTaskClassname("kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckTask");
            Map<String, Object> params = new HashMap(16);
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("pageId", this.getPageCache().getPageId());
            params.put("tagid", tagId);
            params.put("srcmap", srcMap);
            // The ids are passed as the set's string form, such as "[1, 2]", while srcMap is
            // passed as the map object itself.
            params.put("resourcecheckids", allResourceCheckIdSet.toString());
            jobInfo.setParams(params);
            // operateKey becomes the callback's action id, so the close handler can tell which
            // operation's job finished.
            CloseCallBack closeCallBack = new CloseCallBack(this, operateKey);
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("资源检查异步任务的执行","ResourceCheckExecBaseFormPlugin_01",
                    APPPARAM));
            jobFormInfo.setCloseCallBack(closeCallBack);
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecResourceCheckClickTask");
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            logger.warn("ResourceCheckListFormPlugin.execcheck error", e);
            throw new KDBizException(new ErrorCode(String.valueOf("0"), e.getMessage()), new Object[0]);
        }
    }

    /**
     * Passes 0L, which showResourceCheckSqlResult treats as "no result grid".
     */
    public void handleTaskCallBack(Object returnData) {
        this.handleTaskCallBack(returnData, 0L);
    }

    public void handleTaskCallBack(Object returnData, Long showSQlResultRcId) {
        try {
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map)returnData;
                // Nothing happens unless the map holds a non-blank "taskinfo" string for a task
                // that has ended.
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String)result.get("taskinfo");
                    if (!StringUtils.isBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        if (taskInfo.isTaskEnd()) {
                            String data = taskInfo.getData();
                            Map<String, Object> dataMap = SerializationUtils.fromJsonString(data, Map.class);
                            IFormView view = this.getView();
                            String msg = String.valueOf(dataMap.get("msg"));
                            String msgType = String.valueOf(dataMap.get("msgType"));
                            // String.valueOf turns a missing msgType into "null", which falls to
                            // the default branch and shows nothing.
                            switch(msgType) {
                                case "errorNotice":
                                    view.showErrorNotification(msg);
                                    break;
                                case "showMess":
                                    view.showMessage(msg);
                                    break;
                                case "successNotice":
                                    // The cast fails if showTime is not an Integer; the exception
                                    // is caught below and only logged.
                                    Integer showTime = (Integer)dataMap.get("showTime");
                                    view.showSuccessNotification(msg, showTime);
                                    BillList billList = (BillList)this.getView().getControl(this.getBillListAp());
                                    billList.refresh();
                                    // The grid check runs after the refresh, only on the success
                                    // path.
                                    this.showResourceCheckSqlResult(showSQlResultRcId);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("ResourceCheckExecBaseFormPlugin.handleTaskCallBack error", e);
        }

    }

    public void showResourceCheckSqlResult(Long rcId) {
        // A null or zero id skips the lookup entirely.
        if (rcId != null && !rcId.equals(0L)) {
            DynamicObject resourceCheck = BusinessDataServiceHelper.loadSingle(rcId, "msplan_resourcecheck");
            String result = resourceCheck.getString("lastcheckresult");
            String errorTip = ResManager.loadKDString("异常数据：","ResourceCheckExecBaseFormPlugin_02",APPPARAM);
            // The grid opens only when the stored result contains the localized error-tip text
            // loaded under key ResourceCheckExecBaseFormPlugin_02.
            if (result.contains(errorTip)) {
                SqlDirectShowGridPlugin.showSQLResultGrid(this, this.getView(), resourceCheck);
            }
        }
    }
}
