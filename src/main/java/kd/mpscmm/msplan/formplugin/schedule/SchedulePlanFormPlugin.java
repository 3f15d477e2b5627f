/*
 * Drives the schedule plan bill form: it rebuilds a tree row's parameter sub-entries from the
 * algorithm register when that row's execution rule changes, and edits one parameter through a
 * dialog. It also runs the follow-up work after the toolbar operations succeed. afterDoOperation
 * dispatches each successful operation key to its handler. Publish and parameter editing are
 * two-step: a dialog is opened, and closedCallBack finishes the work by the action id the dialog
 * was opened with ("publish" or "paramdefcallback"). The page cache carries "currentRow", written
 * on cell clicks, and "op", written before a publish save.
 */
package kd.mpscmm.msplan.formplugin.schedule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.schedule.enums.ParamTypeEnum;
import kd.mpscmm.msplan.schedule.model.ExecuteRuleModel;
import kd.mpscmm.msplan.schedule.model.SchedulePlanEntityModel;
import kd.mpscmm.msplan.schedule.utils.CalSetingUtils;
import kd.mpscmm.msplan.schedule.utils.ScheduleUtils;

public class SchedulePlanFormPlugin extends AbstractFormPlugin implements CellClickListener {

    private Log log = LogFactory.getLog(SchedulePlanFormPlugin.class);
    private static final String ENTITY = "msplan_scheduleplan";
    /**
     * Operation key that afterDoreleaseLock passes, with ENTITY and the plan id, to release the
     * plan's data mutex.
     */
    private static final String MRP_MUTEX_OPERATION_KEY = "edit";
    private static final String MSPLAN_SCHEDULEPLAN = "msplan_scheduleplan";
    private static final String IMMEDIATEEXECUTE = "immediateexecute";
    private static final String UNPUBLISH = "unpublish";
    private static final String PUBLISH = "publish";
    private static final String MSPLAN_CALSETTING = "msplan_calsetting";
    private static final String STATUS = "status";

    @Override
    public void initialize() {
        super.initialize();
        // Both text fields send their button clicks to click(EventObject), which acts only on
        // pvalue_txt; a planselector button click reaches it and does nothing there.
        TextEdit te = this.getControl("planselector");
        te.addButtonClickListener(this);
        TextEdit pv = this.getControl("pvalue_txt");
        pv.addButtonClickListener(this);

        // Cell clicks go to cellClick, which records the clicked row and re-sorts the sub-entries.
        TreeEntryGrid grid = this.getControl("treeentryentity");
        grid.addCellClickListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs before binding so the grid columns are configured and the sub-entries ordered
        // before the data is shown.
        this.disableFilter();
        this.subentryentityPseqAsc();

    }

    /**
     * Turns off the column filter on the logstatustxt column of the tree grid only; every other
     * column keeps its filter setting.
     */
    protected void disableFilter() {
        EntryGrid entryGrid = this.getControl("treeentryentity");
        List<Control> controls = entryGrid.getControls();
        for (Control control : controls) {
            if ("logstatustxt".equals(control.getKey())) {
                entryGrid.setColumnProperty(control.getKey(), "filter", Boolean.FALSE);
            }
        }
    }

    /**
     * Bubble-sorts sub-entry rows by pseq through the model: n-1 passes, each comparing neighbours
     * j and j+1 and moving the larger one down. For example, pseq 3,1,2 becomes 1,3,2 and then
     * 1,2,3 in the first pass. Equal values are never moved, so ties keep their order. A null or
     * empty entry does nothing and skips the view refresh.
     */
    private void subentryentityPseqAsc() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("subentryentity");
        if (entry != null && entry.size() > 0) {
            for (int i = 0; i < entry.size() - 1; i++) {
                for (int j = 0; j < entry.size() - 1 - i; j++) {
                    int req = entry.get(j).getInt("pseq");
                    int req2 = entry.get(j + 1).getInt("pseq");
                    if (req > req2) {
                        this.getModel().moveEntryRowDown("subentryentity", j);
                    }
                }
            }
            // The moves change the model only, so the grid is refreshed once to show the new
            // order.
            this.getView().updateView("subentryentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // A null event, or a property with a missing or blank name, is ignored; otherwise each
        // change in the set is handled with the same property name.
        if (event == null) {
            return;
        }
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isBlank(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            propertyChanged(changeData, propertyName);
        }
    }

    private void propertyChanged(ChangeData changeData, String propertyName) {
        // 值校验
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        changeData.getDataEntity();
        // 如果值相同不触发
        if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }
        // 获取当前行
        int rowIndex = changeData.getRowIndex();
        if ("executetrule".equals(propertyName)) {
            this.executetrule(rowIndex);
        }
    }

    /**
     * Rebuilds the parameter sub-entry of tree row rowIndex. The existing sub-rows are cleared
     * first, so a new rule replaces the parameters rather than adding to them, and clearing the
     * rule leaves the row with none. For a set rule, every visible entry row of the algorithm
     * register record that the rule's resolver points to becomes one sub-row.
     */
    private void executetrule(int rowIndex) {
        DynamicObject executetrule = (DynamicObject) this.getModel().getValue("executetrule", rowIndex);
        if (executetrule != null) {
            this.deleteSubEntryAllRow(rowIndex);
            Long fresolver = executetrule.getLong("fresolver.id");
            // Limits the query to the resolver's register record, and within it to entry rows
            // whose ishide flag is false.
            QFilter qFilter = new QFilter("id", "=", fresolver);
            qFilter.and(new QFilter("entryentity.ishide", "=", Boolean.valueOf(false)));

            DynamicObject treeentryentityDyn = this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
            DynamicObjectCollection subentryentityDynColl =
                treeentryentityDyn.getDynamicObjectCollection("subentryentity");
            // The DataSet is closed by try-with-resources. Its rows come in entryentity.seq order,
            // so the sub-rows are added in ascending pseq.
            try (DataSet ds = QueryServiceHelper.queryDataSet("SchedulePlanFormPlugin", "mrp_algoregister",
                "id, entryentity,entryentity.ptype,entryentity.pentity,entryentity.pentity.number,entryentity.pname,entryentity.seq,entryentity.pvalue_txt,entryentity.pvalue", new QFilter[] {qFilter}, "entryentity.seq")) {
                for (Row row : ds) {
                    // addNew appends the row, so size()-1 is its index. Each setValue then
                    // addresses that sub-row under parent row rowIndex.
                    subentryentityDynColl.addNew();
                    String ptype = row.getString("entryentity.ptype");
                    this.getModel().setValue("pruletype", ptype, subentryentityDynColl.size() - 1, rowIndex);
                    // Only the basedata parameter type gets a pentity; rows of other types leave
                    // it empty.
                    if (ptype != null && ParamTypeEnum.BASEDATA.getParamType().equals(ptype)) {
                        this.getModel().setValue("pentity", row.getString("entryentity.pentity.number"),
                            subentryentityDynColl.size() - 1, rowIndex);
                    }
                    this.getModel().setValue("pname", row.getString("entryentity.pname"),
                        subentryentityDynColl.size() - 1, rowIndex);

                    this.getModel().setValue("pseq", row.getInteger("entryentity.seq"),
                        subentryentityDynColl.size() - 1, rowIndex);

                    this.getModel().setValue("pvalue_txt", row.getString("entryentity.pvalue_txt"),
                        subentryentityDynColl.size() - 1, rowIndex);
                    this.getModel().setValue("pvalue", row.getString("entryentity.pvalue"),
                        subentryentityDynColl.size() - 1, rowIndex);
                }
            }

        } else {
            this.deleteSubEntryAllRow(rowIndex);
        }

        // One refresh after all rows are written, whether rows were added or only removed.
        this.getView().updateView("subentryentity");
    }

    private void deleteSubEntryAllRow(int rowIdx) {
        DynamicObject treeentryentityDyn = this.getModel().getEntryRowEntity("treeentryentity", rowIdx);
        DynamicObjectCollection subentryentityDynColl =
            treeentryentityDyn.getDynamicObjectCollection("subentryentity");
        int size = subentryentityDynColl.size();
        if (size == 0) {
            return;
        }
        // Removes from the last index down so the remaining indices never shift; size 3 removes
        // indices 2, 1, then 0.
        for (int i = size; i > 0; i--) {
            subentryentityDynColl.remove(i - 1);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The key is lower-cased before matching. Only the pvalue_txt button is handled, using the
        // first selected sub-entry row; with no selection nothing opens.
        String key = c.getKey().toLowerCase();
        if ("pvalue_txt".equals(key)) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("subentryentity");
            int[] rowIdx = entryGrid.getSelectRows();
            if (rowIdx.length == 0) {
                return;
            }
            pValueTxtClick(rowIdx[0]);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult result = e.getOperationResult();
        String key = e.getOperateKey();
        Long id = (Long) this.getModel().getValue("id");
        // A handler runs only for a non-null, successful result; failed operations and unlisted
        // keys fall through with no follow-up.
        boolean isSuccess = result != null && result.isSuccess();
        if (isSuccess && IMMEDIATEEXECUTE.equals(key)) {
            afterDoImmediateexecute(e, id);
        } else if (isSuccess && PUBLISH.equals(key)) {
            afterDoPublish(e, id);
        } else if (isSuccess && UNPUBLISH.equals(key)) {
            afterDoUnPublish(e, id);
        } else if (isSuccess && "releaselock".equals(key)) {
            afterDoreleaseLock(e, id);
        } else if (isSuccess && "immediatestop".equals(key)) {
            afterDoimmediateStop(e, id);
        } else if (isSuccess && "selectlog".equals(key)) {
            afterDoselectLog(e, id);
        }
    }

    /**
     * Opens the sch_schedule record whose key is the plan's planid, read-only in a new main tab;
     * the event and the plan id are not used.
     */
    private void afterDoselectLog(AfterDoOperationEventArgs e, Long id) {
        BillShowParameter param = new BillShowParameter();
        param.setPkId(this.getModel().getValue("planid"));
        param.setFormId("sch_schedule");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setBillStatus(BillOperationStatus.VIEW);
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }

    /**
     * Seeds the parameter dialog from the sub-row's pentity, pruletype and current pvalue. The
     * "paramdefcallback" action makes closedCallBack write the result back.
     */
    private void pValueTxtClick(int rowindex) {

        FormShowParameter parameter = new FormShowParameter();
        DynamicObject pentity =
            this.getModel().getEntryEntity("subentryentity").get(rowindex).getDynamicObject("pentity");
        String paramType = this.getModel().getEntryEntity("subentryentity").get(rowindex).getString("pruletype");
        String value = this.getModel().getEntryEntity("subentryentity").get(rowindex).getString("pvalue");
        ScheduleUtils.setInitParameter(parameter, paramType, value, pentity, true);
        parameter.setCloseCallBack(new CloseCallBack(this, "paramdefcallback"));
        this.getView().showForm(parameter);
    }

    /**
     * Returns the first selected row of the named grid, or -1 when nothing is selected.
     */
    private int getSelectRows(String key) {
        EntryGrid grid = this.getView().getControl(key);
        int[] rows = grid.getSelectRows();
        if (rows.length > 0) {
            return rows[0];
        }
        return -1;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // The publish-settings dialog returns a map whose "op" entry picks the action. Only 0
        // saves and runs the plan; any other value, or an empty or null map, does nothing.
        if (PUBLISH.equals(evt.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> csettings = (Map<String, Object>)evt.getReturnData();
            if (null == csettings || csettings.isEmpty()) {
                return;
            }
            Integer action = (Integer)csettings.get("op");
            switch (action) {
                case 0:
                    getPageCache().put("op", "save");
                    this.save(csettings);
                    break;
                default:
                    break;
            }
        } else if (StringUtils.equals(evt.getActionId(), "paramdefcallback") && returnData != null) {
            // The result goes to the sub-row selected when the dialog closes, found by the same
            // first-selected-row rule the click used; with no selection it is dropped.
            int srowIdx = this.getSelectRows("subentryentity");
            if (srowIdx < 0) {
                return;
            }
            Map<String, Object> dataMap = (Map<String, Object>)returnData;
            Object returnDataMap = dataMap.get("returnData");
            if (returnDataMap instanceof Map) {
                Map<String, Object> param = (Map<String, Object>)returnDataMap;
                String type = (String)param.get("type");
                String paramValue = (String)param.get("paramvalue");
                DynamicObject row = this.getModel().getEntryEntity("subentryentity").get(srowIdx);
                // For basedata, pvalue takes the chosen record's id and pentity is loaded as a
                // bos_entityobject by the returned number, while pvalue_txt holds the display
                // text. A missing basedatavalue sets only the text. Other types store the same
                // string in pvalue_txt and pvalue.
                if ("basedata".equals(type)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> basedatavalue = (Map<String, Object>)param.get("basedatavalue");
                    if (basedatavalue != null) {
                        row.set("pvalue", basedatavalue.get("id"));
                        String formId = (String)basedatavalue.get("number");
                        row.set("pentity", BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_entityobject"));
                    }
                    row.set("pvalue_txt", paramValue);
                }else {
                    row.set("pvalue_txt", paramValue);
                    row.set("pvalue", paramValue);
                }
                // The row is set directly on the data object, so the grid is refreshed explicitly.
                this.getView().updateView("subentryentity");
            }
        }
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        if ("planselector".equals(evt.getFieldKey()) || "executetrule".equals(evt.getFieldKey())) {
            // Only clicks in the planselector or executetrule columns record the row index; every
            // click re-sorts the sub-entries.
            getPageCache().put("currentRow", String.valueOf(evt.getRow()));
        }
        subentryentityPseqAsc();
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {}

    private void afterDoImmediateexecute(AfterDoOperationEventArgs e, Object id) {

        // The plan is reloaded from the database, so the checks below use the saved job id and
        // tree rows rather than unsaved form edits.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, MSPLAN_SCHEDULEPLAN);
        String jobId = obj.getString("jobid");
        // Execution is refused when a sch_task of this plan's job has status BEGIN. An empty job
        // id skips this check.
        if (!jobId.isEmpty()) {
            QFilter qf1 = new QFilter("job.id", "=", jobId);
            QFilter qf2 = new QFilter(STATUS, "=", "BEGIN");
            if (QueryServiceHelper.exists("sch_task", new QFilter[] {qf1, qf2})) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("综合执行方案正在运行中。不能执行。",
                        "SchedulePlanListPlugin_24", "mpscmm-msplan-formplugin",
                        new Object[0]));
                return;
            }
        }
        // Each rule's resolver is asked for its status. The job is created only if none of them
        // reports a start status.
        if (!checkRunCondition(obj)) {
            return;
        }
        ScheduleUtils.createScheduleJob(obj.getPkValue(), this.getView());

    }

    /**
     * Checks rules in tree-row order and stops at the first one that blocks; an empty tree passes.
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
     * Asks the rule's status service about the rule's last log. Only a nonzero log id with a
     * resolver id present triggers a call.
     */
    private Boolean send(SchedulePlanEntityModel rule) {
        try {
            Long logid = rule.getLogid();
            ExecuteRuleModel fresolverStatusModel = rule.getFresolverstatusModel();

            if (logid != null && logid != 0 && fresolverStatusModel.getId() != null) {
                Object result;
                String cloud = fresolverStatusModel.getCloud().toLowerCase();
                // Algorithm type "5" calls invokeService with the resolver's src as the cloud.
                // Every other type calls invokeBizService with the lower-cased cloud, except that
                // app id "iscb" switches the cloud to "isc".
                if ("5".equals(fresolverStatusModel.getAlgotype())) {
                    cloud = fresolverStatusModel.getSrc();
                    log.info("check invokeBizService cloud:" + cloud + ",Appid:" + fresolverStatusModel.getAppid()
                        + ",Triggerevent:" + fresolverStatusModel.getTriggerevent() + ",getMethod:"
                        + fresolverStatusModel.getMethod());
                    result = DispatchServiceHelper.invokeService(cloud, fresolverStatusModel.getAppid(),
                        fresolverStatusModel.getTriggerevent(), fresolverStatusModel.getMethod(),
                        new Object[] {rule.getLogid()});
                } else {
                    log.info("check invokeBizService cloud:" + cloud + ",Appid:" + fresolverStatusModel.getAppid()
                        + ",Triggerevent:" + fresolverStatusModel.getTriggerevent() + ",getMethod:"
                        + fresolverStatusModel.getMethod());
                        if ("iscb".equals(fresolverStatusModel.getAppid())) {
                            cloud = "isc";
                        }
                        result = DispatchServiceHelper.invokeBizService(cloud, fresolverStatusModel.getAppid(),
                            fresolverStatusModel.getTriggerevent(), fresolverStatusModel.getMethod(),
                            new Object[] {rule.getLogid()});
                }

                // The returned status is matched by equals against the comma-split startstatus
                // entries, which are not trimmed. With "A,B", a status of "B" blocks execution;
                // with "A, B", only " B" would match.
                Map<String, Object> resultmap = (Map<String, Object>)result;
                if (resultmap.get(STATUS) != null) {
                    Set<String> startstatus =
                        new HashSet<>(Arrays.asList(fresolverStatusModel.getStartstatus().split(",")));
                    if (startstatus.contains(resultmap.get(STATUS))) {
                        this.getView().showTipNotification(
                            String.format(
                                ResManager.loadKDString("%s正在运行中。不能执行。", "SchedulePlanListPlugin_25",
                                    "mpscmm-msplan-formplugin", new Object[0]),
                                fresolverStatusModel.getPlanentity()));
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the call or in reading its result is only logged, and the rule then
            // counts as not running.
            log.warn("invokeBizService error" + e.getMessage());
        }
        return true;
    }

    /**
     * 发布按钮事件
     */
    private void afterDoPublish(AfterDoOperationEventArgs e, Object id) {
        // 打开发布设置单据
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, MSPLAN_SCHEDULEPLAN);
        // The settings form gets the plan id and current status. Its close callback carries the
        // "publish" action, which closedCallBack turns into save.
        Map<String, Object> para = new HashMap<>();
        para.put("formId", MSPLAN_CALSETTING);
        para.put("id", obj.getPkValue());
        para.put("bstatus", obj.getString(STATUS));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setCloseCallBack(new CloseCallBack(this, PUBLISH));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void afterDoUnPublish(AfterDoOperationEventArgs e, Object id) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, MSPLAN_SCHEDULEPLAN);
        // A plan that is not published is left untouched, with no message. Otherwise the release
        // settings are undone, logs and status are cleared, and the plan is saved and the view
        // refreshed.
        if (obj.getBoolean("ispublished")) {
            obj.set("ispublished", false);
            CalSetingUtils.unrelease(obj);
            ScheduleUtils.clearLogAndStatus(obj, true);
            SaveServiceHelper.update(obj);
            this.getView().invokeOperation("refresh");
        }
    }

    private void afterDoreleaseLock(AfterDoOperationEventArgs e, Object id) {

        StringBuilder error = new StringBuilder();
        // 读取单据
        DynamicObject obj =
            BusinessDataServiceHelper.loadSingle(id, MSPLAN_SCHEDULEPLAN, "id,number,runstatus");
        // Only id, number and runstatus are loaded; a runstatus of "A" is the case reported as
        // still running.
        if ("A".equals(obj.getString("runstatus"))) {
            error.append(String.format(
                ResManager.loadKDString("综合方案执行“%1$s”状态为运行中，请先终止计划。%2$s", "SchedulePlanListPlugin_13",
                    "mpscmm-msplan-formplugin", new Object[0]),
                obj.getString("number"), "\n"));
        }
        // 释放锁
        MutexFactory.createDataMutex().release(id.toString(), ENTITY, MRP_MUTEX_OPERATION_KEY);
        // The lock is released in both cases. A running plan changes only the message, from a
        // success notice to one asking to stop the plan first.
        if (error.length() != 0) {
            this.getView().showMessage(error.toString());
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("释放成功",
                "SchedulePlanListPlugin_14", "mpscmm-msplan-formplugin", new Object[0]));
        }
    }

    private void afterDoimmediateStop(AfterDoOperationEventArgs e, Object id) {
        StringBuilder error = new StringBuilder();
        // The full entity type is loaded so the tree rows can be updated and saved together with
        // the plan.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id,
            EntityMetadataCache.getDataEntityType(MSPLAN_SCHEDULEPLAN));
        disableSingleJob(obj, error);
        // The plan is saved and refreshed even when stopping was refused. The collected error text
        // then appears under a failure title instead of the success notice.
        SaveServiceHelper.update(obj);
        this.getView().invokeOperation("refresh");
        if (error.length() > 0) {
            this.getView().showMessage(
                ResManager.loadKDString("终止存在失败", "SchedulePlanListPlugin_18",
                    "mpscmm-msplan-formplugin", new Object[0]),
                error.toString(), MessageTypes.Default);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("终止成功。",
                "SchedulePlanListPlugin_23", "mpscmm-msplan-formplugin", new Object[0]));
        }
    }

    /**
     * Refuses with a message, joined to earlier ones by a line break, unless runstatus is "A" and
     * the plan has a job id. Otherwise the running task is stopped, runstatus is set to "D" and
     * each tree row's log status gets the manual-stop text. The caller saves these changes.
     */
    private boolean disableSingleJob(DynamicObject obj, StringBuilder error) {
        String jobId = obj.getString("jobid");
        obj.getString("planid");
        String billno = obj.getString("number");
        JobDispatcherProxy job = new JobDispatcherProxy();
        // The task stopped is this plan's own run: the task of the plan's job that is running.
        DynamicObject runningTask = QueryServiceHelper.queryOne("sch_task", "id",
            new QFilter[] {new QFilter("job.id", "=", jobId), new QFilter(STATUS, "=", "BEGIN")});
        String taskid = runningTask == null ? null : runningTask.getString("id");
        String status = obj.getString("runstatus");
        if (!"A".equals(status)) {
            if (error.length() > 0) {
                error.append("\r\n");
            }
            String msg =
                ResManager.loadKDString("运行状态不为运行中，不允许终止运算。", "SchedulePlanListPlugin_20",
                    "mpscmm-msplan-formplugin", new Object[0]);
            error.append(msg);
            return false;
        }
        if (jobId.isEmpty()) {
            if (error.length() > 0) {
                error.append("\r\n");
            }
            error.append(String.format(ResManager.loadKDString(
                "%s: 未找到后台调度任务。", "SchedulePlanListPlugin_21",
                "mpscmm-msplan-formplugin", new Object[0]), billno));
            return false;
        }
        job.stopTask(taskid);
        obj.set("runstatus", "D");
        DynamicObjectCollection dynCollection = obj.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject dyn : dynCollection) {
            dyn.set("logstatustxt",
                ResManager.loadKDString("手工终止", "SchedulePlanListPlugin_28",
                    "mpscmm-msplan-formplugin", new Object[0]));
        }
        return false;
    }

    private void save(Map<String, Object> csetting) {
        // Reloads the plan by the form's id and passes the publish settings to
        // ScheduleUtils.saveAndRun before refreshing the view and reporting success.
        DynamicObject o =
            BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), MSPLAN_SCHEDULEPLAN);
        ScheduleUtils.saveAndRun(o, csetting);
        this.getView().invokeOperation("refresh");
        this.getView()
            .showSuccessNotification(ResManager.loadKDString("发布成功。", "SchedulePlanListPlugin_4",
                "mpscmm-msplan-formplugin", new Object[0]));
    }
}
