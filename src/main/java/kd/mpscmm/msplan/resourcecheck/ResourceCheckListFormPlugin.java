/*
 * Drives the resource-check configuration list (msplan_resourcecheck): it validates the selected
 * configurations before the execute, select-execute, set-default and unset-default operations,
 * asks for confirmation, and re-invokes confirmed operations with an "afterconfirm" option so the
 * checks are skipped on the second pass. After an operation completes, afterDoOperation builds
 * result data and starts a job through the inherited createJob; set and unset write the default
 * flag and refresh the list. Select-execute instead opens a list of the target business entity,
 * and closedCallBack turns the picked bill ids into a job. The page cache carries the id of a
 * single dynamic-display configuration from beforeDoOperation to the task callback. The class also
 * offers a validation test, a parameter form, a hyperlink to the last check result and an
 * app-based list filter.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.ResourceCheckDataValidService;
import kd.mpscmm.msplan.resourcecheck.consts.ResourceCheckConsts;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查方案菜单列表
 */
public class ResourceCheckListFormPlugin extends ResourceCheckExecBaseFormPlugin {
    private static final Log logger = LogFactory.getLog(ResourceCheckListFormPlugin.class);
    /**
     * Operation keys; the same strings serve as confirmation callback ids and as action ids in
     * closedCallBack.
     */
    private static final String OP_EXECCHECK_SEL = "execcheck_select";
    private static final String OP_EXECCHECK = "execcheck";
    private static final String OP_PARAMSET = "paramset";
    private static final String OP_SETDEFAULTVALUE = "setdefaultvale";
    private static final String OP_UNSETDEFAULTVALUE = "unsetdefaultvale";
    private static final String OP_OPTEST = "optest";
    /**
     * Page-cache key holding either "0" or the id of the one selected configuration that shows its
     * result by dynamic SQL.
     */
    private static final String CACHE_SHOWDIRSQLRESULTID = "cache_showdirresultid";

    /**
     * Returns the comma-separated field list for the validation query in beforeDoOperation, i.e.
     * "id,number,enable,status,idsetfieldtag,resultentitynumber,isdefault,mainentity,isdirshowresult".
     */
    public String getSelectProperties() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",").append("number");
        sb.append(",").append("enable");
        sb.append(",").append("status");
        sb.append(",").append("idsetfieldtag");
        sb.append(",").append("resultentitynumber");
        sb.append(",").append("isdefault");
        sb.append(",").append("mainentity");
        sb.append(",").append("isdirshowresult");
        return sb.toString();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Execute, select-execute, set-default and unset-default share one validation and
        // confirmation path; optest, Save and Submit are handled further down.
        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        if (OP_EXECCHECK.equals(operateKey) || OP_EXECCHECK_SEL.equals(operateKey) || OP_SETDEFAULTVALUE.equals(operateKey)
                || OP_UNSETDEFAULTVALUE.equals(operateKey)) {
            RefObject<String> afterConfirm = new RefObject();
            // 已确认过的操作直接放行
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                return;
            }
            boolean isSetDefValue = OP_SETDEFAULTVALUE.equals(operateKey);
            boolean isUnSetDefValue = OP_UNSETDEFAULTVALUE.equals(operateKey);
            boolean isSelectExec = OP_EXECCHECK_SEL.equals(operateKey);
            Object[] entryPrimaryKeyValues = this.getSelectIdValues();
            QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);
            String selectProperties = this.getSelectProperties();
            // Reads plain rows for the selected ids, with only the fields from
            // getSelectProperties.
            DynamicObjectCollection coll = QueryServiceHelper.query("msplan_resourcecheck", selectProperties, new QFilter[]{qFilter});
            StringBuilder checkMsg = new StringBuilder();
            // mainEntityNumberSet rejects a set-default on two selected configurations with the
            // same main entity; selectRepeatSet collects one "tag_entity" key per row for
            // select-execute.
            Set<String> mainEntityNumberSet = new HashSet(16);
            Set<String> selectRepeatSet = new HashSet(16);
            // Both values are overwritten per row, so after the loop they hold the last row's
            // entity and tag; the permission check and the list picker use them.
            String mainEntityNumber = "";
            String idSetTag = "";
            // Resets the cached id to "0" on every validation pass, which getShowDirSqlResultId
            // reads as 0.
            this.getView().getPageCache().put("cache_showdirresultid", "0");
            for (DynamicObject dy : coll) {
                String number = dy.getString("number");
                String enable = dy.getString("enable");
                String status = dy.getString("status");
                boolean isDef = dy.getBoolean("isdefault");
                boolean isDirSqlShowResult = dy.getBoolean("isdirshowresult");
                mainEntityNumber = dy.getString("mainentity");
                idSetTag = dy.getString("idsetfieldtag");
                // Every operation except unset requires enable "1" and status "C"; this message
                // does not stop the loop, so one line is collected per failing row.
                if (!isUnSetDefValue && (!"1".equals(enable) || !"C".equals(status))) {
                    checkMsg.append(String.format(ResManager.loadKDString("资源检查配置“%1$s”不处于已审核且可用状态。",
                                    "ResourceCheckListFormPlugin_01", "mpscmm-msplan-formplugin", new Object[0]),
                            number));
                }
                // The set-default checks stop the loop at the first failure: already default, a
                // second configuration for the same main entity, or a dynamic-display
                // configuration.
                if (isSetDefValue) {
                    if (isDef) {
                        checkMsg.append(String.format(ResManager.loadKDString("资源检查配置“%1$s”已勾选“业务单据列表进行资源检查”，不允许重复设置。",
                                        "ResourceCheckListFormPlugin_05", "mpscmm-msplan-formplugin", new Object[0]),
                                number));
                        break;
                    } else if (!mainEntityNumberSet.add(mainEntityNumber)) {
                        checkMsg.append(String.format(ResManager.loadKDString("检查范围“%1$s”只允许选择一个配置设置为检查项点。",
                                        "ResourceCheckListFormPlugin_06",
                                        "mpscmm-msplan-formplugin", new Object[0]),
                                mainEntityNumber));
                        break;
                    } else if (isDirSqlShowResult) {
                        checkMsg.append(String.format(ResManager.loadKDString(
                                        "资源检查配置“%1$s”为动态展示结果SQL，该类型不允许设置为业务检查方案。",
                                        "ResourceCheckListFormPlugin_14",
                                        "mpscmm-msplan-formplugin", new Object[0]),
                                number));
                        break;
                    }
                }
                // Unsetting is refused for a row that is not default; for select-execute a
                // dynamic-display row stops the loop, otherwise its key is collected.
                if (isUnSetDefValue && !isDef) {
                    checkMsg.append(String.format(ResManager.loadKDString("资源检查配置“%1$s”未勾选“业务单据列表进行资源检查”，不允许取消设置。",
                                    "ResourceCheckListFormPlugin_09", "mpscmm-msplan-formplugin", new Object[0]),
                            number));
                    break;
                } else if (isSelectExec) {
                    if (isDirSqlShowResult) {
                        checkMsg.append(String.format(ResManager.loadKDString("资源检查配置“%1$s”为动态展示结果SQL，不允许执行选单检查。",
                                        "ResourceCheckListFormPlugin_15", "mpscmm-msplan-formplugin", new Object[0]),
                                number));
                        break;
                    }
                    selectRepeatSet.add(idSetTag + "_" + mainEntityNumber);
                }
                // Only a single selected dynamic-display configuration is cached, so the task
                // callback can open its result directly.
                if (isDirSqlShowResult && coll.size() == 1) {
                    this.getView().getPageCache().put(CACHE_SHOWDIRSQLRESULTID, dy.getString("id"));
                }
            }
            // Any collected message cancels the operation and shows all messages at once.
            if (checkMsg.length() > 1) {
                e.setCancel(true);
                this.getView().showTipNotification(checkMsg.toString());
                return;
            }
            if (isSelectExec) {
                // Two keys mean mixed scopes; for example tag "billid" with entity "a" and tag
                // "billid" with entity "b" give two keys and are refused.
                if (selectRepeatSet.size() > 1) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("只允许选择同一“检查范围”及“返回字段标识”的方案进行选单检查。",
                            "ResourceCheckListFormPlugin_11",
                            "mpscmm-msplan-formplugin", new Object[0]));
                } else {
                    List<Long> allPermissionOrgs = this.filterOrgPermission(mainEntityNumber);
                    // An empty list means either no view permission or no permitted organisation;
                    // both stop before the picker opens.
                    if (null == allPermissionOrgs || allPermissionOrgs.isEmpty()) {
                        this.getView().showTipNotification(
                                String.format(ResManager.loadKDString("您没有检查范围“%1$s”的“查看”权限。",
                                        "ResourceCheckListFormPlugin_12",
                                        "mpscmm-msplan-formplugin", new Object[0]), mainEntityNumber));
                        return;
                    }
                    // Select-execute never shows the confirmation dialog; the job starts from the
                    // picker's close callback.
                    this.openBizBillF7(mainEntityNumber, idSetTag, allPermissionOrgs);
                }
                return;
            }
            FormOperate source = (FormOperate) e.getSource();
            // The operation is cancelled here and the dialog's callback id is the operate key, so
            // confirmCallBack can re-invoke the same operation.
            if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener(operateKey, this);
                String msg = ResManager.loadKDString("您确定要对选择的数据执行检查吗？",
                        "ResourceCheckListFormPlugin_02", "mpscmm-msplan-formplugin", new Object[0]);
                // The default prompt is for execute; set and unset replace it with their own text.
                if (isSetDefValue) {
                    msg = ResManager.loadKDString("您确定要设置所选数据为业务单据列表检查点吗？",
                            "ResourceCheckListFormPlugin_07",
                            "mpscmm-msplan-formplugin", new Object[0]);
                }
                if (isUnSetDefValue) {
                    msg = ResManager.loadKDString("您确定要取消所选数据的业务单据列表检查点吗？",
                            "ResourceCheckListFormPlugin_10",
                            "mpscmm-msplan-formplugin", new Object[0]);
                }
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
                e.setCancel(true);
            }
            return;
        }
        // Loads the full selected configurations and runs the submit-level data validation on each
        // one; each failure adds the number and message as one line.
        if (OP_OPTEST.equals(operateKey)) {
            Object[] entryPrimaryKeyValues = this.getSelectIdValues();
            DynamicObject[] dys = BusinessDataServiceHelper.load(entryPrimaryKeyValues,
                    (DynamicObjectType) EntityMetadataCache.getDataEntityType("msplan_resourcecheck"));
            StringBuilder msg = new StringBuilder();
            for (DynamicObject dy : dys) {
                ResourceCheckDataValidService services = new ResourceCheckDataValidService();
                Map<String, Object> resultMap = services.checkData(dy, "submit", true);
                // The service's "result" entry is unboxed, so it must be present in the returned
                // map.
                boolean isValid = (Boolean) resultMap.get("result");
                if (!isValid) {
                    msg.append(dy.getString("number")).append(" ");
                    msg.append(resultMap.get("msg").toString());
                    msg.append("\r\n");
                }
            }
            // No failing row gives a success toast; otherwise the collected lines open in the
            // detail form.
            if (msg.length() < 1) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("校验测试成功。", "ResourceCheckListFormPlugin_13",
                                "mpscmm-msplan-formplugin", new Object[0]));
            } else {
                this.openShowDetialForm(msg.toString());
            }
        } else if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
            // Save and Submit pass the form's app id to the operation as the "appId" variable.
            operate.getOption().setVariableValue("appId", this.getView().getFormShowParameter().getAppId());
        }

    }

    /**
     * Opens the modal detail form, passing the collected text as the "msgString" custom parameter.
     */
    private void openShowDetialForm(String msg) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_rc_detialshow");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("msgString", msg);
        showParameter.setCloseCallBack(new CloseCallBack(this, "msplan_rc_detialshow"));
        this.getView().showForm(showParameter);
    }

    /**
     * Clears the permission cache before reading, then returns an empty list without view
     * permission on the entity for this app; otherwise it returns the permitted organisation ids
     * for the fixed permission item id.
     */
    private List<Long> filterOrgPermission(String keyEntity) {
        String permItemId = "47150e89000000ac";
        PermissionServiceHelper.clearAllCache();
        Long userId = RequestContext.get().getCurrUserId();
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        boolean hasViewPermission = PermissionServiceHelper.hasViewPermission(userId, appId, keyEntity);
        return hasViewPermission ? PermissionServiceHelper.getAllPermissionOrgs(userId, appId, keyEntity, permItemId) : Collections.emptyList();
    }

    public void openBizBillF7(String bizEntityNumber, String idSetTag, List<Long> allPermissionOrgs) {
        // Opens the business entity list full screen with its filter panel, limited to the
        // permitted organisations; closing it reports under "execcheck_select_f7".
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(bizEntityNumber, true);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "execcheck_select_f7"));
        listShowParameter.setCustomParam("useorgIdFilter", allPermissionOrgs);
        listShowParameter.setShowFilter(true);
        listShowParameter.setShowFullScreen(true);
        listShowParameter.setUseOrgIds(allPermissionOrgs);
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes on execute, set or unset re-invokes the operation; No, or any other callback
        // id, does nothing more here.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (OP_EXECCHECK.equals(callBackId) || OP_SETDEFAULTVALUE.equals(callBackId) || OP_UNSETDEFAULTVALUE.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                // The "afterconfirm" variable makes beforeDoOperation return at once on the
                // re-invoked run.
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation(callBackId, operateOption);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Runs after the operation; the validation and confirmation in beforeDoOperation have
        // already passed.
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if (OP_EXECCHECK.equals(operateKey)) {
            Object[] entryPrimaryKeyValues = this.getSelectIdValues();
            Set<Long> allResourceCheckIds = new HashSet(16);
            Map<Long, Set<Long>> srcMap = new HashMap(16);
            // buildResultData fills allResourceCheckIds and srcMap as output arguments and returns
            // the tag id that createJob receives with them.
            Long tagId = ResourceCheckUtils.buildResultData(entryPrimaryKeyValues, allResourceCheckIds, srcMap);
            this.createJob(tagId, allResourceCheckIds, operateKey, srcMap);
        }
        if (OP_PARAMSET.equals(operateKey)) {
            this.showConfigSetForm();
        }
        if (OP_SETDEFAULTVALUE.equals(operateKey) || OP_UNSETDEFAULTVALUE.equals(operateKey)) {
            // Writes the default flag for the selected ids (true for set, false for unset), then
            // reloads the list so the change shows.
            ResourceCheckUtils.setDefaultValue(this.getSelectIdValues(), OP_SETDEFAULTVALUE.equals(operateKey));
            this.refreshData();
        }
    }

    private void refreshData() {
        // Finds the list control through the inherited list key and reloads its rows.
        BillList billList = (BillList) this.getView().getControl(this.getBillListAp());
        billList.refresh();
    }

    /**
     * Opens the fixed parameter record KEY_PARAMDEFID in edit status as a 1080x400 modal form.
     */
    private void showConfigSetForm() {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("msplan_rc_paramset");
        baseShowParameter.setPkId(ResourceCheckConsts.KEY_PARAMDEFID);
        baseShowParameter.setCustomParam("view", Boolean.TRUE);
        baseShowParameter.setShowTitle(true);
        baseShowParameter.setCaption(ResManager.loadKDString("参数设置",
                "ResourceCheckListFormPlugin_04", "mpscmm-msplan-formplugin", new Object[0]));
        OperationStatus operationStatus = OperationStatus.EDIT;
        baseShowParameter.setStatus(operationStatus);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("1080px");
        css.setHeight("400px");
        baseShowParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return value is ignored for every action id, including a picker closed without a
        // selection.
        if (returnData == null) {
            return;
        }
        if (OP_EXECCHECK.equals(actionId) || OP_EXECCHECK_SEL.equals(actionId)) {
            // Passes the task result and the cached dynamic-display id (0 when none) to the
            // inherited handler, then removes the cache entry.
            this.handleTaskCallBack(closedCallBackEvent.getReturnData(), getShowDirSqlResultId());
            this.getView().getPageCache().remove(CACHE_SHOWDIRSQLRESULTID);
        }
        if ("execcheck_select_f7".equals(actionId)) {
            // Anything but a non-empty row collection is ignored; the picked bill ids and the
            // selected configuration ids are cast to Long and gathered into sets.
            ListSelectedRowCollection returnLSRC = returnData instanceof ListSelectedRowCollection ?
                    (ListSelectedRowCollection) returnData : null;
            if (returnLSRC != null && !returnLSRC.isEmpty()) {
                Object[] bizIds = returnLSRC.getPrimaryKeyValues();
                Set<Long> bizIdSet = Arrays.stream(bizIds).mapToLong(obj -> (Long) obj).boxed()
                        .collect(Collectors.toSet());
                Object[] resourceCheckIds = this.getSelectIdValues();
                Set<Long> resourceCheckIdSet = Arrays.stream(resourceCheckIds)
                        .mapToLong(obj -> (Long) obj).boxed()
                        .collect(Collectors.toSet());
                Set<Long> allResourceCheckIds = new HashSet(16);
                Map<Long, Set<Long>> srcMap = new HashMap(16);
                // This overload also takes the picked business ids; the job is created under the
                // select-execute key, so its result comes back through the branch above.
                Long tagId = ResourceCheckUtils.buildResultData(bizIdSet, resourceCheckIdSet,
                        allResourceCheckIds, srcMap);
                this.createJob(tagId, allResourceCheckIds, OP_EXECCHECK_SEL, srcMap);
            }
        }
    }

    /**
     * Maps a missing, empty or "0" entry to 0 and parses anything else, for example "1234" to
     * 1234.
     */
    private Long getShowDirSqlResultId() {
        String ids = this.getView().getPageCache().get(CACHE_SHOWDIRSQLRESULTID);
        return ids == null || "".equals(ids) || "0".equals(ids) ? 0L : Long.parseLong(ids);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        // Only the "lastcheckresult" column is handled; the default link action is cancelled and
        // the configuration's last result opens instead.
        if (e != null && e.getFieldName() != null) {
            String fieldName = e.getFieldName();
            if ("lastcheckresult".equals(fieldName)) {
                e.setCancel(true);
                BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) e.getHyperLinkClickEvent();
                if (event != null) {
                    // Uses the clicked row from the event, falling back to the first selected row
                    // when the event has none.
                    ListSelectedRow currentRow = event.getCurrentRow() == null ? this.getSelectedRows().get(0) : event.getCurrentRow();
                    Long pkId = (Long) currentRow.getPrimaryKeyValue();
                    DynamicObject resourceCheck = this.getResourceCheck(pkId);
                    // A missing configuration row gives id 0 and an empty entity number, which
                    // leads to the no-result tip below.
                    Long resultId = resourceCheck == null ? 0L : resourceCheck.getLong("lastcheckresultid");
                    String entityNumber = resourceCheck == null ? "" : resourceCheck.getString("resultentitynumber");
                    if (resultId == null || resultId.equals(0L)) {
                        String msg = ResManager.loadKDString("当前资源检查配置没有对应的检查结果数据，请重新检查后刷新处理。",
                                "ResourceCheckListFormPlugin_08", "mpscmm-msplan-formplugin", new Object[0]);
                        this.getView().showTipNotification(msg);
                        e.setCancel(true);
                    } else {
                        this.toResouceCheckResultView(entityNumber, resultId);
                    }
                }
            }
        }
    }

    /**
     * Reads only the last result id and result entity number; callers treat a null row as a
     * configuration without results.
     */
    public DynamicObject getResourceCheck(Long id) {
        String selectFields = "lastcheckresultid,resultentitynumber";
        QFilter qf = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("msplan_resourcecheck", selectFields,
                new QFilter[]{qf});
    }

    /**
     * Opens the result record of the given entity in view status on a new main tab.
     */
    private void toResouceCheckResultView(String entityName, Long resultId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityName);
        showParameter.setPkId(resultId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Inside the msplan or msmpmm app the list shows all configurations; under any other app
        // it is limited to rows whose fieldappid equals that app id.
        super.setFilter(e);
        String showMode = this.getView().getFormShowParameter().getAppId();
        if (!"msplan".equals(showMode) && !"msmpmm".equals(showMode)) {
            e.getQFilters().add(new QFilter("fieldappid", "=", showMode));
        }
    }
}
