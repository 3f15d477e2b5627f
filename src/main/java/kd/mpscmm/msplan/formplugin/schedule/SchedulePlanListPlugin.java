/*
 * Manages schedule plan records (entity "msplan_scheduleplan") in a list view, acting on the rows
 * selected in the "billlistap" list control. beforeDoOperation checks the selection count and the
 * data mutex before an operation runs. After a successful operation, afterDoOperation dispatches
 * on the operation key to handlers that run, stop, publish, unpublish or release the lock of
 * plans, or open the linked schedule. Publishing takes two steps: a modal "msplan_calsetting" form
 * opens first, and its close callback with op 0 calls save. An immediate run passes two gates
 * before ScheduleUtils.createScheduleJob: no "BEGIN" task exists for the plan's job, and no tree
 * entry's external resolver reports a start status.
 */
package kd.mpscmm.msplan.formplugin.schedule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.schedule.model.ExecuteRuleModel;
import kd.mpscmm.msplan.schedule.model.SchedulePlanEntityModel;
import kd.mpscmm.msplan.schedule.utils.CalSetingUtils;
import kd.mpscmm.msplan.schedule.utils.ScheduleUtils;

public class SchedulePlanListPlugin extends AbstractListPlugin {
    /**
     * Used only by send to trace each remote status call and to record its failures.
     */
    private Log log = LogFactory.getLog(SchedulePlanListPlugin.class);
    private static final String ENTITY = "msplan_scheduleplan";
    private static final String MRP_MUTEX_OPERATION_KEY = "edit";
    private static final String MSPLAN_SCHEDULEPLAN = "msplan_scheduleplan";
    private static final String C_BILLLISTAP = "billlistap";
    private static final String IMMEDIATEEXECUTE = "immediateexecute";
    private static final String UNPUBLISH = "unpublish";
    private static final String PUBLISH = "publish";

    /**
     * Form id of the modal that afterDoPublish opens; its close callback carries the action id
     * "publish".
     */
    private static final String MSPLAN_CALSETTING = "msplan_calsetting";

    private static final String STATUS = "status";
    private static final String ENABLE = "enable";




    /**
     * Shows the tip and cancels the pending operation, so afterDoOperation never runs for it.
     */
    public void showErrorNotification(String tips,
                                      BeforeDoOperationEventArgs args) {
        this.getView().showErrorNotification(tips);
        // 设置操作不执行
        args.setCancel(true);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        // 获取操作
        String operKey = operate.getOperateKey();
        ListSelectedRowCollection selection = e.getListSelectedData().getBillListSelectedRowCollection();
        switch (operKey) {
            case "immediateexecute":
                if (selection.size() > 1) {
                    showErrorNotification(
                            ResManager.loadKDString("请只选中1条需要运行的数据。", "SchedulePlanListPlugin_1",
                                    "mpscmm-msplan-formplugin", new Object[0]), e);

                }

                // The lock is looked up by the first row's primary key in group "mpscmm.msplan".
                // There is no break after the count check, so this lookup also runs when more than
                // one row is selected. A non-null map means the plan is already held, so the run
                // is cancelled.
                Map<String, String> lockMap = MutexFactory
                        .createDataMutex()
                        .getLockInfo(e.getListSelectedData()
                                .getBillListSelectedRowCollection().get(0)
                                .getPrimaryKeyValue().toString(), "mpscmm.msplan", "msplan_scheduleplan");

                if (lockMap != null) {

                    getView().showErrorNotification(ResManager
                            .loadKDString(
                                    "存在正在运行的相同任务，请等待运算结束，或终止运算后再进行计算。", "SchedulePlanListPlugin_2",
                                    "mpscmm-msplan-formplugin", new Object[0]));
                    e.setCancel(true);
                }

                break;
            case "selectlog":
            case "publish":
                if (selection.size() > 1) {
                    // 如果单据多选，则取消操作，并提示错误
                    showErrorNotification(
                            ResManager.loadKDString("请只选中1条需要运行的数据。",
                                    "SchedulePlanListPlugin_1",
                                    "mpscmm-msplan-formplugin",
                                    new Object[0]), e);

                }
                break;
            default:
                break;
        }
    }


    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        boolean isSuccess = result != null && result.isSuccess();

        BillList billList = (BillList) getView().getControl(C_BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if (isSuccess && IMMEDIATEEXECUTE.equals(key)) {
            afterDoImmediateexecute(e, selects);
        } else if (isSuccess && PUBLISH.equals(key)) {
            afterDoPublish(e, selects);
        } else if (isSuccess && UNPUBLISH.equals(key)) {
            afterDoUnPublish(e, selects);
        } else if (isSuccess && "releaselock".equals(key)) {
            afterDoreleaseLock(e, selects);
        } else if (isSuccess && "immediatestop".equals(key)) {
            afterDoimmediateStop(e, selects);
        } else if (isSuccess && "selectlog".equals(key)) {
            afterDoselectLog(e, selects);
        }
    }

    private void afterDoselectLog(final AfterDoOperationEventArgs e, ListSelectedRowCollection selects) {
        // Opens the "sch_schedule" record whose id is stored in the plan's "planid", read-only in
        // a new main tab. The handler does nothing when "planid" is null or empty.
        DynamicObject obj = BusinessDataServiceHelper
                .loadSingle(selects.get(0)
                        .getPrimaryKeyValue(), "msplan_scheduleplan");
        String planid = obj.getString("planid");
        if (planid == null || planid.length() == 0) {
            return;
        }

        BillShowParameter param = new BillShowParameter();
        param.setPkId(planid);
        param.setFormId("sch_schedule");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setBillStatus(BillOperationStatus.VIEW);
        param.setStatus(OperationStatus.VIEW);

        getView().showForm(param);
    }


    /**
     * 立即终止
     */
    private void afterDoimmediateStop(AfterDoOperationEventArgs e, ListSelectedRowCollection selects) {
        // The selected plans are loaded in one batch and each one goes through disableSingleJob,
        // which collects failure text in error. All the objects are then saved, so the "runstatus"
        // and log text that disableSingleJob set are persisted. Afterwards the list refreshes and
        // shows either the collected errors or a success notice.
        StringBuilder error = new StringBuilder();
        Object[] ids = new Object[selects.size()];
        for (int i = 0; i < selects.size(); i++) {
            ListSelectedRow row = selects.get(i);
            ids[i] = row.getPrimaryKeyValue();
        }
        DynamicObject[] DynamicObjects = BusinessDataServiceHelper.load(ids, (DynamicObjectType) EntityMetadataCache
                .getDataEntityType("msplan_scheduleplan"));
        for (DynamicObject obj : DynamicObjects) {
            disableSingleJob(obj, error);

        }
        SaveServiceHelper.update(DynamicObjects);
        getView().invokeOperation("refresh");
        if (error.length() > 0) {
            getView().showMessage(ResManager.loadKDString("终止存在失败", "SchedulePlanListPlugin_18",
                    "mpscmm-msplan-formplugin", new Object[0]), error.toString(), MessageTypes.Default);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("终止成功。", "SchedulePlanListPlugin_23", "mpscmm-msplan-formplugin", new Object[0]));

        }
    }


    /**
     * 终止后台任务
     */
    private boolean disableSingleJob(DynamicObject obj, StringBuilder error) {

        // The running task is looked up before the status checks, so the query runs even for plans
        // that are then rejected. Only plans with "runstatus" "A" and a non-empty "jobid" get the
        // stop request. Each rejection appends one line, separated by CRLF, and the bill number is
        // included when the job is missing.
        String jobId = obj.getString("jobid");
        String planId = obj.getString("planid");
        String billno = obj.getString("number");
        JobDispatcherProxy job = new JobDispatcherProxy();
        // The task stopped is this plan's own run: the task of the plan's job that is running.
        DynamicObject runningTask = QueryServiceHelper.queryOne("sch_task", "id",
                new QFilter[]{new QFilter("job.id", "=", jobId), new QFilter("status", "=", "BEGIN")});
        // Stays null when the job has no task in status "BEGIN"; that null is what reaches
        // stopTask.
        String taskid = runningTask == null ? null : runningTask.getString("id");


        String status = obj.getString("runstatus");
        if (!"A".equals(status)) {
            if (error.length() > 0) {
                error.append("\r\n");
            }
            String msg = ResManager.loadKDString("运行状态不为运行中，不允许终止运算。", "SchedulePlanListPlugin_20", "mpscmm-msplan-formplugin", new Object[0]);
            error.append(msg);
            return false;
        }

        if (jobId.isEmpty()) {
            if (error.length() > 0) {
                error.append("\r\n");
            }
            error.append(String.format(ResManager.loadKDString("%s: 未找到后台调度任务。", "SchedulePlanListPlugin_21", "mpscmm-msplan-formplugin", new Object[0]), new Object[]{billno}));
            return false;

        }
        job.stopTask(taskid);

        // The new status and the log text set here live only in memory until the caller's
        // SaveServiceHelper.update.
        obj.set("runstatus", "D");
        // 将日志状态标记为手工终止
        DynamicObjectCollection dynCollection = obj.getDynamicObjectCollection("treeentryentity");
        for(DynamicObject dyn:dynCollection) {
        	dyn.set("logstatustxt",ResManager.loadKDString("手工终止", "SchedulePlanListPlugin_28", "mpscmm-msplan-formplugin", new Object[0]));
        }
        return false;
    }


    /**
     * Only "id", "number" and "runstatus" are loaded per row. Plans in status "A" are reported and
     * keep their lock. All other plans have the "edit" mutex released, keyed by primary key. Any
     * error suppresses the success notice even if some locks were released.
     */
    private void afterDoreleaseLock(AfterDoOperationEventArgs e, ListSelectedRowCollection selects) {
        StringBuilder error = new StringBuilder();
        for (int i = 0; i < selects.size(); i++) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(selects.get(i).getPrimaryKeyValue(), "msplan_scheduleplan", "id,number,runstatus");
            if ("A".equals(obj.getString("runstatus"))) {
                // The second placeholder receives "\n", so each rejected plan number ends its own
                // line in the combined message.
                String msg = String.format(ResManager.loadKDString("综合方案执行“%1$s”状态为运行中，请先终止计划。%2$s", "SchedulePlanListPlugin_13", "mpscmm-msplan-formplugin", new Object[0]), new Object[]{obj
                        .getString("number"), "\n"});
                error.append(msg);
            } else {
                MutexFactory.createDataMutex().release(selects.get(i).getPrimaryKeyValue().toString(), "msplan_scheduleplan", "edit");
            }
        }
        if (error.length() != 0) {
            getView().showMessage(error.toString());
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("释放成功", "SchedulePlanListPlugin_14", "mpscmm-msplan-formplugin", new Object[0]));
        }
    }

    //取消发布
    private void afterDoUnPublish(AfterDoOperationEventArgs e, ListSelectedRowCollection selects) {
        // Each selected plan that is currently published gets its flag cleared, its calculation
        // settings unreleased, and its log and status cleared. It is then saved and the list
        // refreshes. Rows that are not published are skipped without any message.
        for (int i = 0; i < selects.size(); i++) {
            ListSelectedRow row = selects.get(i);
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                    MSPLAN_SCHEDULEPLAN);
            // 如果已经发布
            if (obj.getBoolean("ispublished")) {
                obj.set("ispublished", false);
                //停用发布模板计算设置
                CalSetingUtils.unrelease(obj);

                ScheduleUtils.clearLogAndStatus(obj, true);
                SaveServiceHelper.update(obj);
                getView().invokeOperation("refresh");
            }
        }
    }

    //发布
    private void afterDoPublish(AfterDoOperationEventArgs e, ListSelectedRowCollection selects) {
        // Passes the plan id and its "status" to the settings form as "id" and "bstatus". Nothing
        // is saved here; the work continues in closedCallBack.
        DynamicObject obj = BusinessDataServiceHelper
                .loadSingle(selects.get(0)
                        .getPrimaryKeyValue(), MSPLAN_SCHEDULEPLAN);
        Map<String, Object> para = new HashMap<>();
        para.put("formId", MSPLAN_CALSETTING);
        para.put("id", obj.getPkValue());
        para.put("bstatus", obj.getString("status"));
        FormShowParameter showParameter = FormShowParameter
                .createFormShowParameter(para);
        showParameter.setCloseCallBack(new CloseCallBack(this, "publish"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 页面关闭回调函数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent c) {
        // Only the "publish" callback with a non-empty map is handled. An "op" value of 0 records
        // "save" in the page cache and then saves; any other value closes without effect.
        if (PUBLISH.equals(c.getActionId())) {
            Map<String, Object> csettings = (Map<String, Object>) c
                    .getReturnData();

            if (null != csettings && !csettings.isEmpty()) {
                Integer action = (Integer) csettings.get("op");
                switch (action) {
                    case 0:
                        //先保存
                        getPageCache().put("op","save");
                        save(csettings);
                        break;
                    default:
                        break;
                }

            }


        }
    }

    private void save(Map<String, Object> csetting) {

        //发布 保存到调度任务
        DynamicObject[] selectedData = CalSetingUtils.selectedData(getView());
        for (DynamicObject o : selectedData) {
            ScheduleUtils.saveAndRun(o, csetting);

            getView().invokeOperation("refresh");
            getView().showSuccessNotification(ResManager
                    .loadKDString("发布成功。", "SchedulePlanListPlugin_4",
                            "mpscmm-msplan-formplugin", new Object[0]));

        }

    }

    private void afterDoImmediateexecute(AfterDoOperationEventArgs e, ListSelectedRowCollection selects) {
        // Three gates are checked in order: a running "sch_task" of the plan's job, the tree-entry
        // checks in checkRunCondition, then the actual job creation. The first gate to fail stops
        // the run. An empty "jobid" skips the task query.
        DynamicObject obj = BusinessDataServiceHelper
                .loadSingle(selects.get(0)
                        .getPrimaryKeyValue(), MSPLAN_SCHEDULEPLAN);
        String jobId = obj.getString("jobid");


        // if jobid is not empty, check whether a task of the job is still running (status BEGIN)
        if (!jobId.isEmpty()) {
            QFilter qf1 = new QFilter("job.id", "=", jobId);
            QFilter qf2 = new QFilter("status", "=", "BEGIN");
            if (QueryServiceHelper.exists("sch_task",
                    new QFilter[]{qf1, qf2})) {
                getView().showTipNotification(ResManager
                        .loadKDString("综合执行方案正在运行中。不能执行。",
                                "SchedulePlanListPlugin_24",
                                "mpscmm-msplan-formplugin", new Object[0]));
                return;
            }
        }



        if (!checkRunCondition(obj)) {
            return;
        }

        runImediatly(obj);

    }

    /**
     * Tree entries are turned into rule models and checked in order. The check stops at the first
     * rule whose send returns false. With no entries it returns true.
     */
    private Boolean checkRunCondition(DynamicObject obj) {
        DynamicObjectCollection treeentryentity = obj.getDynamicObjectCollection("treeentryentity");
        List<SchedulePlanEntityModel> list = ScheduleUtils.initSchedulePlanEntityModel(treeentryentity);
        for (SchedulePlanEntityModel rule : list) {
            if (!send(rule)) {
                return false;
            }
        }
        return true;

    }

    /**
     * Asks each rule's external service for the status of its log id. A rule counts as runnable
     * when it has no log id (null or 0) or its resolver model has no id. Algorithm type "5" calls
     * invokeService with "src" as the cloud. Other types call invokeBizService with the lowercased
     * cloud, mapping app "iscb" to cloud "isc".
     */
    private Boolean send(final SchedulePlanEntityModel rule) {
        try {
            Long logid = rule.getLogid();
            final ExecuteRuleModel fresolverStatusModel = rule
                    .getFresolverstatusModel();
            if (logid == null || logid.longValue() == 0L
                    || fresolverStatusModel.getId() == null) {
                return true;
            }

            String cloud = fresolverStatusModel.getCloud().toLowerCase();

            Map<String, Object> resultmap = null;

            // 算法的接口
            if ("5".equals(fresolverStatusModel.getAlgotype())) {
                cloud = fresolverStatusModel.getSrc();
                log.info("check invokeBizService cloud:" + cloud
                        + ",Appid:" + fresolverStatusModel.getAppid()
                        + ",Triggerevent:" + fresolverStatusModel.getTriggerevent() + ",getMethod:" + fresolverStatusModel.getMethod());

                Object result = DispatchServiceHelper.invokeService(cloud, fresolverStatusModel.getAppid(),
                        fresolverStatusModel.getTriggerevent(),
                        fresolverStatusModel.getMethod(),
                        new Object[]{rule.getLogid()});

                resultmap = (Map<String, Object>) result;


            } else {

                log.info("check invokeBizService cloud:" + cloud
                        + ",Appid:" + fresolverStatusModel.getAppid()
                        + ",Triggerevent:" + fresolverStatusModel.getTriggerevent() + ",getMethod:" + fresolverStatusModel.getMethod());

                // iscb 服务的 cloud 改为 isc
                if ("iscb".equals(fresolverStatusModel.getAppid())) {
                    cloud = "isc";

                }

                Object result = DispatchServiceHelper.invokeBizService(cloud, fresolverStatusModel.getAppid(),
                        fresolverStatusModel.getTriggerevent(),
                        fresolverStatusModel.getMethod(),
                        new Object[]{rule.getLogid()});

                resultmap = (Map<String, Object>) result;


            }

            // "startstatus" is a comma-separated list; with "A,B" a returned "B" blocks the run. A
            // status returned as a non-String, such as an Integer, never matches the String set.
            if (resultmap.get("status") != null) {

                Set<String> startstatus = new HashSet<String>(
                        Arrays.asList(fresolverStatusModel.getStartstatus()
                                .split(",")));

                if (startstatus.contains(resultmap.get("status"))) {


                    this.getView().showTipNotification(
                            String.format(
                                    ResManager
                                            .loadKDString("%s正在运行中。不能执行。",
                                                    "SchedulePlanListPlugin_25",
                                                    "mpscmm-msplan-formplugin",
                                                    new Object[0]),
                                    new Object[]{fresolverStatusModel.getPlanentity()}));
                    return false;
                }

            }
        } catch (Exception e) {
            log.warn("invokeBizService error" + e.getMessage());
        }
        return true;

    }

    private void runImediatly(DynamicObject obj) {
        // Job creation and any messages are left entirely to ScheduleUtils, which receives the
        // plan's primary key and the view.
        ScheduleUtils.createScheduleJob(obj.getPkValue(), getView());
    }
}
