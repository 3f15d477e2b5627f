/*
 * Runs the one-time plan scope initialization against a single preset msplan_planscopeinit record
 * identified by PRE_INS_ID. Only the "init" operation is let through. afterDoOperation checks the
 * stored status and asks for confirmation. confirmCallBack then takes a distributed lock, rechecks
 * the status and, in one transaction, marks the record initialized with a fixed control scope
 * entity list. In the same transaction it creates a type "A" plan scope for each production or
 * inventory org that lacks one. The uninit button is hidden on bind and shown only when the client
 * reports the shortcut registered by setShortCuts. Uninit resets the record's status but leaves
 * created plan scopes and entry rows in place.
 */
package kd.mpscmm.msplan.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.common.consts.PlanScopeInitConst;
import kd.mpscmm.common.enums.PlanScopeInitStatusEnum;

/**
 * 计划范围参数初始化页面插件类
 */
public class PlanScopeInitFormPlugin extends AbstractFormPlugin {

    private static final String KEY_INIT = "init";
    private static final String KEY_UN_INIT = "uninit";
    private static final String KEY_TB_MAIN = "tbmain";
    private static final String KEY_SHORT_CUTS_KEY = "ctrl+alt+o";
    /**
     * customEvent compares this exact string with the event args to recognise the shortcut
     * registered under KEY_SHORT_CUTS_KEY.
     */
    private static final String KEY_SHORT_CUTS_VALUE = "[17,18,79]";
    private static final String CUS_EVT_SHORT_CUTS = "shortCuts";
    private static final String CALL_BACK_INIT = "callBackInit";
    /**
     * One lock key shared by all sessions, so two users confirming at the same moment cannot both
     * run executeInit.
     */
    private static final String LOCK_KEY_INIT = "mpscmm/msplan/msplan_planscopeinit/init";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(KEY_TB_MAIN);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // Replaces the blank new record with the stored preset one, so the page always shows the
        // saved initialization state.
        DynamicObject planScopeInit = BusinessDataServiceHelper.loadSingle(PlanScopeInitConst.PRE_INS_ID,
            "msplan_planscopeinit");
        e.setDataEntity(planScopeInit);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // uninit button
        this.getView().setVisible(Boolean.FALSE, KEY_UN_INIT);
        this.setShortCuts();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Any operation other than a Donothing with key "init" is cancelled with a tip, so only
        // init reaches afterDoOperation.
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing operate = (Donothing)source;
            String operateKey = operate.getOperateKey();
            if (!KEY_INIT.equals(operateKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("计划范围参数初始化不允许扩展修改。", "PlanScopeInitFormPlugin_5", "mpscmm-msplan-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // 其他操作
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("计划范围参数初始化不允许扩展修改。", "PlanScopeInitFormPlugin_5", "mpscmm-msplan-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // 初始化
        String operateKey = e.getOperateKey();
        if (KEY_INIT.equals(operateKey)) {
            // 判断计划范围初始化状态
            String initStatusFromDb = this.getInitStatusFromDb();
            String initStatus = (String)this.getModel().getValue("initstatus");
            if (PlanScopeInitStatusEnum.INIT.getValue().equals(initStatusFromDb)) {
                if (initStatusFromDb.equals(initStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("操作失败，计划范围参数已初始化。", "PlanScopeInitFormPlugin_0",
                        "mpscmm-msplan-formplugin", new Object[0]));
                } else {                    	
                	this.getView().showTipNotification(ResManager.loadKDString("操作失败，其他用户已进行初始化，请重新打开页面。",
                        "PlanScopeInitFormPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
                }
                return;
            }

            String initConfirmMsg = ResManager.loadKDString(
                "初始化后，计划范围参数将开启，制造相关应用将启用计划范围，MRP计算将按计划范围进行供需平衡，相关单据和基础资料中计划范围必录，"
                    + "计划订单、生产工单、生产组件清单、委外工单、委外组件清单、协同计划单等单据入库仓库和供货仓库将按计划范围取值；"
                    + "初始化后无法再回退到非初始化状态，请确认是否初始化？",
                "PlanScopeInitFormPlugin_2", "mpscmm-msplan-formplugin", new Object[0]);
            // The answer arrives in confirmCallBack under CALL_BACK_INIT.
            this.getView().showConfirm(initConfirmMsg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CALL_BACK_INIT, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // 初始化
        if (CALL_BACK_INIT.equals(callBackId) && MessageBoxResult.Yes == result) {
            // tryLock does not wait; if another session holds the lock, the user gets a tip and
            // nothing is changed.
            DLock lock = DLock.create(LOCK_KEY_INIT).fastMode();
            boolean tryLock = lock.tryLock();
            if (!tryLock) {
                this.getView().showTipNotification(ResManager.loadKDString("其他用户正在进行初始化，请重新打开页面。",
                    "PlanScopeInitFormPlugin_3", "mpscmm-msplan-formplugin", new Object[0]));
                return;
            }
            boolean initSuccess;
            // The unlock sits in finally, so the lock is released even if executeInit throws.
            try {
                initSuccess = this.executeInit();
            } finally {
                // 解锁
                lock.unlock();
            }
            if (initSuccess) {
            	// Reloads the saved record so the form shows the new status, init user, date and
            	// entry rows.
            	DynamicObject planScopeInit = BusinessDataServiceHelper.loadSingle(PlanScopeInitConst.PRE_INS_ID,
                        "msplan_planscopeinit");
            	this.getModel().createNewData(planScopeInit);
            	this.getView().updateView();
                this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功。",
                    "PlanScopeInitFormPlugin_4", "mpscmm-msplan-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 反初始化
        if (KEY_UN_INIT.equals(itemKey)) {
            // Reachable only after the shortcut has made the button visible.
            this.unInit();
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        if (CUS_EVT_SHORT_CUTS.equalsIgnoreCase(eventName)) {
            String key = e.getEventArgs();
            // Args other than this exact key-code string leave the button hidden.
            if (KEY_SHORT_CUTS_VALUE.equals(key)) {
                this.getView().setVisible(Boolean.TRUE, PlanScopeInitFormPlugin.KEY_UN_INIT);
            }
        }
    }

    /**
     * 设置快捷键
     */
    private void setShortCuts() {
        // The payload is an array holding an array with one keyDown item for "ctrl+alt+o", sent to
        // the client as a setShortCuts action.
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyDown");
        item.put("shortCuts", PlanScopeInitFormPlugin.KEY_SHORT_CUTS_KEY);
        arrayItem.add(item);

        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    /**
     * 反初始化
     */
    private void unInit() {
        // Sets the flag off and the status back to not initialized and saves. ctrlscopeentry rows
        // and plan scopes created by init are kept. The model is then reloaded from this object.
        DynamicObject planScopeInit = BusinessDataServiceHelper.loadSingle(PlanScopeInitConst.PRE_INS_ID,
            "msplan_planscopeinit");
        planScopeInit.set("enableplanscope", false);
        planScopeInit.set("initstatus", PlanScopeInitStatusEnum.NOT_INIT.getValue());
        SaveServiceHelper.save(new DynamicObject[] {planScopeInit});
        this.getModel().createNewData(planScopeInit);
        this.getView().updateView();
    }
    
    /**
     * 初始化
     */
    private boolean executeInit() {
        // The status is rechecked after the lock is held, because another session may have
        // finished between the check in afterDoOperation and taking the lock.
        String initStatusFromDb = this.getInitStatusFromDb();
        if (PlanScopeInitStatusEnum.INIT.getValue().equals(initStatusFromDb)) {
            this.getView().showTipNotification(ResManager.loadKDString("操作失败，其他用户已进行初始化，请重新打开页面。",
                "PlanScopeInitFormPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
            return false;
        }
        
        // Both saves run under one transaction handle; an exception propagates out of executeInit
        // and confirmCallBack's finally still unlocks.
        try (TXHandle h = TX.required()) {
            // 1-初始化
            init();
            // 2-创建计划范围
            generatePlanScope();
        }
        return true;
    }

    /**
     * 初始化 
     */
    private void init() {
        DynamicObject planScopeInit = BusinessDataServiceHelper.loadSingle(PlanScopeInitConst.PRE_INS_ID,
            "msplan_planscopeinit");
        planScopeInit.set("enableplanscope", true);
        planScopeInit.set("initstatus", PlanScopeInitStatusEnum.INIT.getValue());
        // Records who initialized and when, from the current request context.
        planScopeInit.set("inituser_id", RequestContext.get().getCurrUserId());
        planScopeInit.set("initdate", new Date());

        List<String> ctrlScopeEntityList = this.getCtrlScopeEntityList();
        DynamicObjectCollection ctrlScopeEntry =
            planScopeInit.getDynamicObjectCollection("ctrlscopeentry");
        // The entry is cleared before refilling, so a rerun after uninit does not duplicate rows.
        // The 13 fixed entities get seq 1 to 13 in list order.
        ctrlScopeEntry.clear();
        int seq = 1;
        for (String entity : ctrlScopeEntityList) {
            DynamicObject row = ctrlScopeEntry.addNew();
            row.set("seq", seq++);
            row.set("entity_id", entity);
        }

        SaveServiceHelper.save(new DynamicObject[] {planScopeInit});

    }

    /**
     * 获取控制范围实体列表 
     */
    private List<String> getCtrlScopeEntityList() {
        // List order becomes the seq order of the ctrlscopeentry rows.
        List<String> ctrlScopeEntityList = new ArrayList<>();
        // 计划范围
        ctrlScopeEntityList.add("msplan_planscope");
        ctrlScopeEntityList.add("msplan_planscope_whs");
        // 物料计划范围关系
        ctrlScopeEntityList.add("msplan_matplanscop");
        // 物料要素关系
        ctrlScopeEntityList.add("mds_mdsplandata");
        ctrlScopeEntityList.add("mds_safetystock");
        // 需求计划方案
        ctrlScopeEntityList.add("mrp_planprogram");
        ctrlScopeEntityList.add("mrp_cps_planpro");
        // 计划订单
        ctrlScopeEntityList.add("mrp_planorder");
        // 生产工单
        ctrlScopeEntityList.add("pom_mftorder");
        ctrlScopeEntityList.add("om_mftorder");
        ctrlScopeEntityList.add("pom_mftstock");
        ctrlScopeEntityList.add("om_mftstock");
        // 协同计划单
        ctrlScopeEntityList.add("mrp_collaborativeorder");
        return ctrlScopeEntityList;
    }

    /**
     * 生成计划范围视图
     */
    private void generatePlanScope() {
        // 业务单元：是生产组织或库存组织
        QFilter produceFilter = OrgUnitServiceHelper.getBizOrgFilter("04");
        QFilter inventoryFilter = OrgUnitServiceHelper.getBizOrgFilter("05");
        // The two filters are OR-ed, so an org with both functions is returned once; the id set
        // also removes duplicates.
        QFilter[] orgFilters = {produceFilter.or(inventoryFilter)};
        // 业务单元列表
        DynamicObjectCollection orgList =
            QueryServiceHelper.query("bos_org", "id, number, name", orgFilters);
        Set<Long> orgIdSet = orgList.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());

        // 已有计划范围视图
        QFilter[] planScopeFilters = {new QFilter("type", "=", "A")};
        DynamicObjectCollection planScopeList = QueryServiceHelper.query("msplan_planscope",
            "createorg", planScopeFilters);
        Set<Long> planScopeOrgIdSet =
            planScopeList.stream().map(v -> v.getLong("createorg")).collect(Collectors.toSet());
        // Orgs that already own a type "A" plan scope are dropped. Example: orgs {1,2,3} with an
        // existing scope for 2 leaves {1,3} to create.
        orgIdSet.removeAll(planScopeOrgIdSet);

        // 所有业务单元对应的计划范围已存在则无需创建
        if (orgIdSet.isEmpty()) {
            return;
        }

        // Maps each org id to its row, so the loop can read number and name for the ids that
        // remain.
        Map<Long, DynamicObject> orgMap =
            orgList.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
        List<DynamicObject> newPlanScopeList = new ArrayList<>(orgIdSet.size());
        // 计划范围视图
        long[] planScopeIds = ID.genLongIds(orgIdSet.size());
        int idIdx = 0;
        for (long orgId : orgIdSet) {
            DynamicObject org = orgMap.get(orgId);
            String orgNumber = org.getString("number");
            // Long values are cut: a 70-character org number keeps its first 60 characters, and a
            // name keeps at most 155.
            if (orgNumber.length() > 60) {
                orgNumber = orgNumber.substring(0, 60);
            }
            String orgName = org.getString("name");
            if (orgName.length() > 155) {
                orgName = orgName.substring(0, 155);
            }
            DynamicObject planScope = BusinessDataServiceHelper.newDynamicObject("msplan_planscope");
            planScope.set("id", planScopeIds[idIdx]);
            planScope.set("masterid", planScopeIds[idIdx]);
            planScope.set("createorg_id", (Object)orgId);
            planScope.set("number", orgNumber);
            planScope.set("name", orgName);
            // Type "A" matches the filter used above, so a later run skips these orgs.
            planScope.set("type", "A");
            planScope.set("status", "C");
            planScope.set("enable", "1");
            planScope.set("creator_id", RequestContext.get().getCurrUserId());
            planScope.set("modifier_id", RequestContext.get().getCurrUserId());
            planScope.set("createtime", new Date());
            planScope.set("modifytime", new Date());
            idIdx++;
            newPlanScopeList.add(planScope);
        }

        // All new scopes are saved in one call; nothing is saved when the early return above is
        // taken.
        SaveServiceHelper.save(newPlanScopeList.toArray(new DynamicObject[0]));
    }

    /**
     * 获取数据库中初始化状态
     */
    private String getInitStatusFromDb() {
        // Reads straight from the database rather than the model, so it sees changes made by other
        // sessions.
        QFilter idFilter = new QFilter("id", "=", PlanScopeInitConst.PRE_INS_ID);
        DynamicObject planScopeFromDb = QueryServiceHelper.queryOne("msplan_planscopeinit",
            "initstatus", idFilter.toArray());
        return planScopeFromDb.getString("initstatus");
    }

}
