/*
 * Runs the maintenance form for a data-sync version. It keeps the sync-setting multi-select
 * (datasyncselector) and the settings entry grid in step, and it starts, stops and watches a
 * background sync job for the saved version. It also manages the history rows in hisentity by
 * clearing, activating and viewing them. beforeDoOperation guards or prepares each operation, and
 * afterDoOperation carries it out, with grid clicks and F7 selection calling the same helpers. A
 * distributed cache region named MMC-DATASYNC holds the per-version running flag read by exist and
 * the lock key written by tryLock. While the sync service reports status A, the progress bar polls
 * through onProgress until the run ends, then refreshes the form.
 */
package kd.mpscmm.msplan.datasync.formplugin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.mvc.base.BaseView;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;

import org.apache.log4j.Logger;

/**
 * 数据同步版本维护单
 */
public class DataVersionFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener, CellClickListener, ProgresssListener {

    /**
     * Used only to log the page id of a detail report before it is opened.
     */
    private static Logger logger = Logger.getLogger(DataVersionFormPlugin.class);

    /** 清空同步数据 */
    private static final String OPER_CLEARSYNCDATAS = "clearsyncdatas";

    /**
     * Operate key that makes a history row the active one; beforeDoOperation guards it the same
     * way as clearing.
     */
    private static final String OPER_ACTIVATE = "activatestatus";

    /** 数据查看 */
    private static final String OPER_DATAVIEWER = "dataviewer";
    /** 选择同步方案 */
    private static final String OPER_SHOWDATASYNCSELECTOR = "showdatasyncselector";

    /** 同步方案选择控件 */
    private static final String CTRL_DATASYNCSELECTOR = "datasyncselector";

    /**
     * Key of the entry grid whose rows each hold one sync setting; sync2EntryGrid and the
     * deleteentry branch keep it aligned with the datasyncselector multi-select.
     */
    private static final String CTRL_SYNCSETTINGS = "entryentity";
    /**
     * Field key, inside each entryentity row, of the sync-setting base data value.
     */
    private static final String ENTRY_SYNCSETTING = "settings";

    @Override
    public void initialize() {
        super.initialize();

    }

    /**
     * Wires this plugin as the listener for F7 selection on the setting selector, for cell clicks
     * on the sub entry and history grids, and for progress-bar ticks, so afterF7Select, cellClick
     * and onProgress are called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dsSelector = (BasedataEdit)this.getControl(CTRL_DATASYNCSELECTOR);// 同步方案选择
        dsSelector.addAfterF7SelectListener(this);

        SubEntryGrid subs = (SubEntryGrid)this.getControl("subentryentity"); // 基础资料单据引用明细
        subs.addCellClickListener(this);

        EntryGrid grid = (EntryGrid)this.getControl("hisentity"); // 同步历史
        grid.addCellClickListener(this);

        ProgressBar pb = (ProgressBar)this.getControl("progressbarap");
        pb.addProgressListener(this);

    }

    /**
     * Prepares or vetoes operations before they run; cancelling here means afterDoOperation never
     * sees the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);

        Object src = evt.getSource();
        if (src instanceof Donothing) {
            Donothing oper = (Donothing)src;
            String operKey = oper.getOperateKey();

            if (OPER_SHOWDATASYNCSELECTOR.equals(operKey)) {
                IDataModel model = this.getModel();
                // beginInit/endInit wrap the rebuild so rewriting the selector collection does not
                // raise field-change events; endInit sits in finally so the model never stays in
                // init mode if a step throws.
                model.beginInit();

                try {
                    DynamicObject data = model.getDataEntity();
                    DynamicObjectCollection selections = data.getDynamicObjectCollection(CTRL_DATASYNCSELECTOR);
                    // The selector is rebuilt from the grid so the F7 dialog opened later in
                    // afterDoOperation starts with exactly the settings already in the grid; rows
                    // with an empty setting are skipped.
                    selections.clear();

                    int size = model.getEntryRowCount(CTRL_SYNCSETTINGS);
                    for (int i = 0; i < size; i++) {
                        if (model.getValue(ENTRY_SYNCSETTING, i) == null) {
                            continue;
                        }
                        DynamicObject row = selections.addNew();
                        row.set("fbasedataid", model.getValue(ENTRY_SYNCSETTING, i));
                    }

                } finally {
                    model.endInit();
                    this.getView().updateView(CTRL_DATASYNCSELECTOR);
                }
            } else if (OPER_CLEARSYNCDATAS.equals(operKey) || OPER_ACTIVATE.equals(operKey)) {
                // Clearing and activating are refused when billstatus is C, and also while the
                // cache still flags a sync as running for this version id.
                String billstatus = (String)this.getModel().getValue("billstatus");
                if ("C".equals(billstatus)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("数据已审核，不允许操作。", "DataVersionFormPlugin_0", "mpscmm-msplan-formplugin"));
                    evt.setCancel(true);
                    return;
                }

                if (exist((Long)this.getModel().getValue("id"))) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("数据版本同步中，请等待本次同步完成再进行后续操作。", "DataVersionFormPlugin_1",
                            "mpscmm-msplan-formplugin"));
                    evt.setCancel(true);
                    return;
                }
            }
        } else if ((src instanceof UnAudit) || (src instanceof Audit) || (src instanceof Save) || (src instanceof Submit)
            || (src instanceof UnSubmit)) {
            // Every save, submit, unsubmit, audit and unaudit stamps the current user and time;
            // afterDoOperation then refreshes these two fields on screen.
            DynamicObject data = this.getModel().getDataEntity();
            long userId = UserServiceHelper.getCurrentUserId();
            this.getModel().setValue("modifier", userId);
            data.set("modifytime", new Timestamp(System.currentTimeMillis()));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * After binding, the first history row is selected and row 0 drives which data-viewer buttons
     * are hidden, matching the selection that is shown.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        EntryGrid hisGrid = (EntryGrid)this.getControl("hisentity"); // 同步历史
        hisGrid.selectRows(0);

        startSelfProgressChecker();

        hideDataViewerCtrl(0);
    }

    /**
     * 页面自检进度
     */
    private void startSelfProgressChecker() {

        // The bar is hidden first, and it is started only when the sync service reports status A
        // for a saved version; starting it makes the platform call onProgress repeatedly.
        this.getView().setVisible(Boolean.FALSE, "progressbarap");

        DynamicObject entity = this.getModel().getDataEntity();

        Long versionId = (Long)entity.getLong("id");

        // An unsaved version has id 0 and nothing to query, so the service is not called.
        if (versionId.longValue() == 0L) {
            // no save data
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
            "IMMCDataSyncService", "queryDataSyncActionStatus", new Object[] {versionId});

        // The service answers with a map: ok as a Boolean, and desc as a map whose status entry
        // gives the run state.
        if (Boolean.TRUE.equals((Boolean)result.get("ok"))) {
            Map<?, ?> statistics = (Map<?, ?>)result.get("desc");
            String status = (String)statistics.get("status");

            // 是否启动了进度条
            if ("A".equals(status)) {
                ProgressBar pb = (ProgressBar)this.getControl("progressbarap");
                pb.start();
            }
        }

    }

    /**
     * 复制 清空子单据明细
     */
    @Override
    public void afterCopyData(EventObject e) {
        // A copied version must not inherit another version's sub entry details or sync history,
        // so both entries are emptied after copying.
        super.afterCopyData(e);
        DynamicObjectCollection subentryentity = getModel().getEntryEntity("subentryentity");
        if (subentryentity != null) {
            getModel().deleteEntryData("subentryentity");
        }
        DynamicObjectCollection hisentity = getModel().getEntryEntity("hisentity");
        if (hisentity != null) {
            getModel().deleteEntryData("hisentity");
        }
    }

    /**
     * Returns true if any history row has activestatus "A" and syncstatus "S". Every row is
     * scanned; the loop does not stop early.
     */
    private boolean checkExistEnableRow(DynamicObjectCollection hisEntrys) {
        boolean isEnableRow = false;
        for (int i = 0; i < hisEntrys.size(); i++) {
            DynamicObject his = hisEntrys.get(i);
            String status = his.getString("activestatus");
            String syncstatus = his.getString("syncstatus");
            if ("A".equals(status) && "S".equals(syncstatus)) {
                isEnableRow = true;
            }
        }

        return isEnableRow;
    }

    /**
     * Carries out each operation once it has completed, branching on the operate key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        String operKey = evt.getOperateKey();

        // 清除同步数据
        if (OPER_CLEARSYNCDATAS.equals(operKey)) {
            IDataModel model = this.getModel();
            EntryGrid grid = (EntryGrid)this.getControl("hisentity");
            int[] selections = grid.getSelectRows();

            // Only the first selected history row is used; a selection index past the current row
            // count means the row has since been removed.
            if (selections == null || selections.length == 0) {
                this.getView().showMessage(
                    ResManager.loadKDString("请选择需要删除的历史同步记录。", "DataVersionFormPlugin_2", "mpscmm-msplan-formplugin"));
                return;
            }

            int row = selections[0];
            DynamicObjectCollection hisEntrys = model.getEntryEntity("hisentity");
            if (hisEntrys.size() <= row) {
                this.getView()
                    .showMessage(ResManager.loadKDString("所选同步记录被删除，请重新选择。", "DataVersionFormPlugin_3", "mpscmm-msplan-formplugin"));
                return;
            }

            DynamicObject his = hisEntrys.get(row);
            final Object hisPk = his.get("id");

            // 设置为清空
            his.set("activestatus", "D");

            // Promotes a replacement active row. The loop stops at the first row that is still A.
            // Otherwise, the first B row with syncstatus S becomes A, but only if
            // checkExistEnableRow finds no A-and-S row anywhere, which covers active rows further
            // down the list. Example: rows [cleared, B/S, B/S] give row 1 as A and stop there.
            for (int i = 0; i < hisEntrys.size(); i++) {

                his = hisEntrys.get(i);
                String status = his.getString("activestatus");
                String syncstatus = his.getString("syncstatus");

                if ("A".equals(status)) {
                    break;
                }

                if ("B".equals(status) && "S".equals(syncstatus)) {
                    if (!checkExistEnableRow(hisEntrys)) {
                        his.set("activestatus", "A");
                        break;
                    }
                }
            }

            DynamicObject entity = model.getDataEntity();

            // The change is written straight to storage with BusinessDataWriter.update and the
            // base data cache is dropped, rather than going through a save operation.
            // setDataChanged(false) then keeps the form from treating the edit as unsaved.
            BusinessDataWriter.update(model.getDataEntityType(), new Object[] {entity});
            BaseDataServiceHelper.clearCache(entity);

            BaseView _view = (BaseView)getView();
            _view.updateView("hisentity");

            grid.selectRows(row);
            hideDataViewerCtrl(row);

            getModel().setDataChanged(false);

            // The synced data for the cleared history row is deleted on a pool thread that carries
            // the request context. The form returns at once and does not wait for clearDatas.
            ThreadPools.executeOnceIncludeRequestContext("mmc-datasync-data-clear-%s-%S", new Runnable() {

                @Override
                public void run() {
                    DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMMCDataSyncService", "clearDatas",
                        new Object[] {hisPk});
                }
            });
        }
        // 数据查看
        else if (OPER_DATAVIEWER.equals(operKey)) {
            ReportQueryParam queryParam = new ReportQueryParam();
            DynamicObjectCollection subs = getModel().getEntryEntity("subentryentity");
            // The sub entry row comes from the page cache, written by cellClick when the
            // dataviewer column is clicked, and defaults to 0 when nothing was cached.
            String rowStr = getPageCache().get("subEntityRow");
            int subEntityRow = StringUtils.isBlank(rowStr) ? 0 : Integer.parseInt(rowStr);
            DynamicObject sub = subs.get(subEntityRow);

            DynamicObject selectedVersion = this.getModel().getDataEntity();
            DynamicObject selectedSettings = sub.getDynamicObject("hissettings");
            DynamicObject parentObj = (DynamicObject)sub.getParent();

            // The report is filtered by three keys: the version, the sub row's setting
            // (hissettings), and the history row that owns the sub row (its parent).
            FilterInfo filter = queryParam.getFilter();
            filter.addFilterItem("dataversion", selectedVersion.getPkValue());
            filter.addFilterItem("syncsettings", selectedSettings.getPkValue());
            filter.addFilterItem("hisno", parentObj.getPkValue());

            ReportShowParameter params = new ReportShowParameter();
            params.setFormId("msplan_ds_rpt");
            params.setCloseCallBack(new CloseCallBack(this, "dataviewer"));
            params.setQueryParam(queryParam);
            params.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            String pageId = sub.getString("id");
            logger.warn("mmc-datasync-detail-veiw, " + pageId);
            // The page id joins the version id and the sub row id, so each sub row maps to its own
            // report page id.
            params.setPageId(selectedVersion.getString("id") + "-" + pageId);
            params.setHasRight(true);
            this.getView().showForm(params);
        }

        // 选择同步方案
        else if (OPER_SHOWDATASYNCSELECTOR.equals(operKey)) {
            // Opens the setting F7 dialog programmatically; beforeDoOperation already loaded the
            // grid's settings into it.
            BasedataEdit dsSelector = (BasedataEdit)this.getControl(CTRL_DATASYNCSELECTOR);// 同步方案选择
            dsSelector.click();
        }

        // 取消选择的同步方案
        else if ("deleteentry".equals(operKey)) {
            // After grid rows are deleted, selector entries whose setting id no longer appears in
            // any entryentity row are removed, again inside init mode so no change events fire.
            IDataModel model = this.getModel();
            model.beginInit();

            try {
                DynamicObject data = model.getDataEntity();
                DynamicObjectCollection selections = data.getDynamicObjectCollection(CTRL_DATASYNCSELECTOR);

                DynamicObjectCollection newSelections = model.getEntryEntity("entryentity");
                Set<Long> ids = new HashSet<Long>();
                for (DynamicObject obj : newSelections) {
                    DynamicObject setting = obj.getDynamicObject("settings");
                    if (setting != null) {
                        ids.add(setting.getLong("id"));
                    }
                }

                selections.removeIf(e -> !ids.contains(e.getDynamicObject("fbasedataid").get("id")));

            } finally {
                model.endInit();
                this.getView().updateView(CTRL_DATASYNCSELECTOR);
            }

        }

        // 执行数据同步
        else if ("executedatasync".equals(operKey)) {
            // Sync runs only when billstatusfield equals 1, compared ignoring case; otherwise a
            // tip is shown and nothing is dispatched.
            String billstatusfield = (String)this.getModel().getValue("billstatusfield");
            if (!"1".equalsIgnoreCase(billstatusfield)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("使用状态不为启用，不允许同步。", "DataVersionFormPlugin_4", "mpscmm-msplan-formplugin"));
                return;
            }

            Long pk = (Long)this.getModel().getDataEntity().getLong("id");
            // dispatch returns ok, plus ec and em on failure; failures are shown as "ec:em", for
            // example the lock error 10000.
            Map<String, Object> ret = this.dispatch(pk);
            if (!Boolean.TRUE.equals((Boolean)ret.get("ok"))) {
                this.getView().showMessage(ret.get("ec") + ":" + ret.get("em"));
            }

        }
        // 保存、提交、反提交、审核、反审核
        else if ("save".equals(operKey) || "submit".equals(operKey) || "unsubmit".equals(operKey) || "audit".equals(operKey)
            || "unaudit".equals(operKey)) {

            // Re-aligns the settings grid with the selector after the operation and shows the
            // modifier fields stamped in beforeDoOperation.
            sync2EntryGrid();
            this.getView().updateView("modifier");
            this.getView().updateView("modifytime");

        }
        // 停止数据同步，
        else if ("stopdatasync".equals(operKey)) {
            Long versionId = (Long)this.getModel().getDataEntity().getLong("id");
            EntryGrid grid = (EntryGrid)this.getControl("hisentity");

            if (grid.getSelectRows().length == 0) {
                this.getView().showMessage(
                    ResManager.loadKDString("请选择一条历史同步记录。", "DataVersionFormPlugin_5", "mpscmm-msplan-formplugin"));
                return;
            }

            // The id of the first selected history row is passed with the version id to
            // stopDataVersion. A non-ok reply raises KDBizException carrying ec and em, and only
            // success leads to a refresh.
            int sels = grid.getSelectRows()[0];
            Long hisEntryID = (Long)this.getModel().getValue("hisentity.id", sels);
            @SuppressWarnings("unchecked")
            Map<String, Object> statistics =
                (Map<String, Object>)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMMCDataSyncService",
                    "stopDataVersion", new Object[] {versionId, hisEntryID});

            if (!Boolean.TRUE.equals((Boolean)statistics.get("ok"))) {
                throw new KDBizException("STOP_DATA_SYNC_FAILED, ec: " + statistics.get("ec") + ", em: " + statistics.get("em"));
            }

            this.getView().invokeOperation("refresh");
        }
        // 激活
        else if (OPER_ACTIVATE.equals(operKey)) {
            IDataModel model = this.getModel();
            EntryGrid grid = (EntryGrid)this.getControl("hisentity");
            int[] selections = grid.getSelectRows();

            if (selections == null || selections.length == 0) {
                this.getView()
                    .showMessage(ResManager.loadKDString("请选择需要激活的历史同步记录。", "DataVersionFormPlugin_6", "mpscmm-msplan-formplugin"));
                return;
            }

            int row = selections[0];
            DynamicObjectCollection hisEntrys = model.getEntryEntity("hisentity");
            if (hisEntrys.size() <= row) {
                this.getView()
                    .showMessage(ResManager.loadKDString("所选同步记录被删除，请重新选择。", "DataVersionFormPlugin_3", "mpscmm-msplan-formplugin"));
                return;
            }

            DynamicObject his = hisEntrys.get(row);

            String syncStatus = his.getString("syncstatus");
            // Only rows whose syncstatus is S can be activated; a row that is already A falls
            // through both branches below without change or message.
            if (!"S".equals(syncStatus)) {
                this.getView()
                    .showMessage(ResManager.loadKDString("仅允许激活成功同步的历史数据。", "DataVersionFormPlugin_7", "mpscmm-msplan-formplugin"));
                return;
            }

            String currentStatus = his.getString("activestatus");
            if ("B".equals(currentStatus)) {

                // The selected row becomes A and every other A row is set back to B, so after this
                // branch the selected row is the only active row; the result is persisted the same
                // way as clearing.
                his.set("activestatus", "A");

                for (int i = 0; i < hisEntrys.size(); i++) {
                    DynamicObject otherHis = hisEntrys.get(i);
                    String status = otherHis.getString("activestatus");

                    if (otherHis != his && "A".equals(status)) {
                        otherHis.set("activestatus", "B");
                    }
                }

                DynamicObject entity = model.getDataEntity();

                BusinessDataWriter.update(model.getDataEntityType(), new Object[] {entity});
                BaseDataServiceHelper.clearCache(entity);

                BaseView _view = (BaseView)getView();
                _view.updateView("hisentity");

                grid.selectRows(row);

                getModel().setDataChanged(false);
            } else if ("D".equals(currentStatus)) {
                this.getView()
                    .showMessage(ResManager.loadKDString("历史数据已被清空，不允许进行激活。", "DataVersionFormPlugin_8", "mpscmm-msplan-formplugin"));
                return;
            }
        } else if ("refresh".equals(operKey)) {
            hideDataViewerCtrl(0);
            this.getView().updateView("subentryentity");
        }
    }

    /**
     * 加锁， 同一个版本同时只允许一个线程执行同步
     * 
     * @param versionId
     *            版本pk
     * @return true,成功 false, 被锁定。
     */
    public boolean tryLock(Long versionId) {
        // Check-then-put on the key "<versionId>_lock" in the MMC-DATASYNC region: returns true
        // and writes "1" only when the key is absent, and returns false without writing when it is
        // present.
        String lockKey = versionId + "_lock";

        DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MMC-DATASYNC");
        boolean ret = cache.get(lockKey) == null;
        if (ret)
            cache.put(lockKey, "1");
        return ret;
    }

    /**
     * 同步任务是否存在。
     * 
     * @param versionId
     *            版本pk
     * @return true, 同步任务存在
     */
    public static boolean exist(Long versionId) {
        // Looks up field executor under the version id key in the MMC-DATASYNC region; the answer
        // is true only when it holds the string "1".
        DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MMC-DATASYNC");
        String val = (String)cache.get(String.valueOf(versionId), "executor");
        return "1".equals(val);
    }

    /**
     * Orders history rows by startdatetime, newest first, with null rows before all others.
     * Example: start times 5 and 9 compare as 1, so the row starting at 9 sorts ahead. A row with
     * a null startdatetime would throw when compared.
     */
    public static class DataVersionFormSyncHisEntrySorter implements Comparator<DynamicObject> {

        @Override
        public int compare(DynamicObject o1, DynamicObject o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return +1;
            }

            long s1 = o1.getDate("startdatetime").getTime();
            long s2 = o2.getDate("startdatetime").getTime();

            return s1 < s2 ? 1 : s1 == s2 ? 0 : -1;
        }
    }

    /**
     * Builds and shows the sync job for one version. The lock is tried first and fails with ec
     * 10000. Then the stored history is loaded and sorted newest first, and the call fails with ec
     * 10001 when the newest row's syncstatus is A and exist still reports a running job. Otherwise
     * the job is shown and ok is returned.
     */
    private Map<String, Object> dispatch(Long pk) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("PK", pk);
        Map<String, Object> ret = new HashMap<String, Object>();

        // 一个版本同时只允许一个同步任务，显示的加锁
        if (!this.tryLock(pk)) {
            ret.put("ok", Boolean.FALSE);
            ret.put("ec", "10000");
            ret.put("em",
                ResManager.loadKDString("版本被锁定，请释放版本锁后进行数据同步。", "DataVersionFormPlugin_9", "mpscmm-msplan-formplugin"));
            return ret;
        }

        // 检查同步是否已经存在
        DynamicObject dataVer = BusinessDataServiceHelper.loadSingle(pk, "msplan_ds_version");
        DynamicObjectCollection hisEntrys = dataVer.getDynamicObjectCollection("hisentity");
        if (!hisEntrys.isEmpty()) {
            hisEntrys.sort(new DataVersionFormSyncHisEntrySorter());
            if ("A".equals(hisEntrys.get(0).getString("syncstatus"))
                && DataVersionFormPlugin.exist(pk)) {
                ret.put("ok", Boolean.FALSE);
                ret.put("ec", "10001");
                ret.put("em", ResManager.loadKDString("数据版本同步中，请等待本次同步完成再进行后续操作。", "DataVersionFormPlugin_1",
                    "mpscmm-msplan-formplugin"));
                return ret;
            }
        }

        // The job runs the named task class with the version pk as its only parameter (PK). The
        // progress form's close callback uses dispatch_key, which closedCallBack answers with a
        // refresh.
        String className = "kd.mpscmm.msplan.mservice.service.datasync.task.DataSyncCalcTask";
        JobInfo jobInfo =
            createJobInfo("mrp", JobType.REALTIME, ResManager.loadKDString("数据版本同步", "DataVersionFormPlugin_10",
                "mpscmm-msplan-formplugin"), className, params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "dispatch_key");
        String clickClassName = "kd.mpscmm.msplan.mservice.service.datasync.task.DataSyncCalcClickTask";
        JobFormInfo jobFormInfo =
            createJobFormInfo(jobInfo, ResManager.loadKDString("数据版本同步", "DataVersionFormPlugin_10", "mpscmm-msplan-formplugin"),
                closeCallBack, true, true, clickClassName);
        DataVersionFormPlugin.dispatch(jobFormInfo, this.getView(), pk);
        ret.put("ok", Boolean.TRUE);
        return ret;
    }

    /**
     * Opens the msplan_taskprogress form modally under the current page, passing the job as JSON
     * under sch_clientjobinfo together with the service app id and the version id. The caption is
     * the job form caption, falling back to the job name, and is left unset when both are blank.
     */
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view, Long versionid) {
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (!StringUtils.isBlank(jobFormInfo.getCaption())) {
            showParameter.setCaption(jobFormInfo.getCaption());
        } else if (!StringUtils.isBlank(jobFormInfo.getJobInfo().getName())) {
            showParameter.setCaption(jobFormInfo.getJobInfo().getName());
        }

        showParameter.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        String jobInfoStr = SerializationUtils.toJsonString((Object)jobFormInfo);
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("versionid", versionid);
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(showParameter);
    }

    /**
     * Each job gets a fresh random UUID as its id and runs as the current request user in the
     * current language; the user id string from RequestContext must parse as a long.
     */
    private JobInfo createJobInfo(String appId, JobType jobType, String jobName, String taskClassname, Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(jobType);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName(jobName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassname);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setParams(params);
        return jobInfo;
    }

    /**
     * Wraps the job with display options; dispatch passes true for both background running and
     * stopping.
     */
    private JobFormInfo createJobFormInfo(JobInfo jobInfo, String caption, CloseCallBack closeCallBack, boolean isCanBackground,
        boolean isCanStop, String clickClassName) {
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(isCanBackground);
        jobFormInfo.setCanStop(isCanStop);
        jobFormInfo.setClickClassName(clickClassName);
        return jobFormInfo;
    }

    /**
     * After the F7 closes, the grid is aligned with the new selection. The entity is marked
     * business-changed because sync2EntryGrid edits in init mode, which does not flag changes.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        sync2EntryGrid();
        this.getModel().getDataEntity().getDataEntityState().setBizChanged(true);
    }

    /**
     * Makes the entryentity grid match the datasyncselector selection. Rows whose setting was
     * deselected are deleted, and one row is appended for each newly selected setting. Rows with
     * an empty setting are left alone. Example: grid settings {1,2} and selection {2,3} delete the
     * row for 1 and append a row for 3.
     */
    private void sync2EntryGrid() {
        this.getModel().beginInit();

        DynamicObjectCollection dvSettings = this.getModel().getDataEntity().getDynamicObjectCollection("datasyncselector");

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");

        Set<Object> setIds = entrys.stream().filter(e -> (Objects.nonNull(e.get("settings"))))
            .map(e -> e.getDynamicObject("settings").getPkValue()).collect(Collectors.toSet());

        // 获取到已删除的数据
        Set<Object> bdIds = dvSettings.stream().map(d -> d.getDynamicObject("fbasedataid").getPkValue())
            .collect(Collectors.toSet());
        Set<Object> delIds = setIds.stream().filter(s -> !bdIds.contains(s)).collect(Collectors.toSet());
        Set<DynamicObject> collect = entrys.stream().filter(e -> Objects.nonNull(e.get("settings")) && delIds.contains(e.getDynamicObject("settings").getPkValue()))
            .collect(Collectors.toSet());
        for (DynamicObject delObject : collect) {
            // The index is looked up again for each row because every deletion shifts the
            // positions of the rows after it.
            int i = entrys.indexOf(delObject);
            this.getModel().deleteEntryRow("entryentity", i);
        }
        Set<DynamicObject> newObjects = dvSettings.stream().filter(d -> !setIds.contains(d.getDynamicObject("fbasedataid").getPkValue()))
            .map(d -> d.getDynamicObject("fbasedataid")).collect(Collectors.toSet());
        for (DynamicObject newObject : newObjects) {
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("settings", newObject, rowIndex);
        }
        this.getModel().endInit();

        this.getView().updateView("entryentity");
        this.getView().updateView("datasyncselector");
    }

    /**
     * Both the progress dialog of dispatch (dispatch_key) and showdatasyncprogressor reload the
     * form when they close, so new history rows and statuses appear.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("showdatasyncprogressor".equals(evt.getActionId())) {
            this.getView().invokeOperation("refresh");
        } else if ("dispatch_key".equals(evt.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        Object src = evt.getSource();
        // Clicking a history row recomputes the viewer buttons for that row. Clicking the
        // dataviewer column of a sub entry row stores that row for the dataviewer operation,
        // because the operation itself does not receive the row.
        if (src == this.getControl("hisentity")) {
            EntryGrid grid = (EntryGrid)src;
            int[] selections = grid.getSelectRows();

            if (selections == null || selections.length == 0) {
                return;
            }
            int row = selections[0];

            hideDataViewerCtrl(row);
        } else if ((src == this.getControl("subentryentity")) && (OPER_DATAVIEWER.equals(evt.getFieldKey()))) {
            // 记录当前行数
            getPageCache().put("subEntityRow", String.valueOf(evt.getRow()));
        }
    }

    /**
     * When the given history row's activestatus is D or blank, the dataviewer operate item is
     * hidden on every sub entry row; for other statuses nothing is hidden or shown. An empty
     * history entry is skipped.
     */
    private void hideDataViewerCtrl(int hisEntryRow) {
        IDataModel model = this.getModel();
        DynamicObjectCollection hisEntrys = model.getEntryEntity("hisentity");
        if (hisEntrys.isEmpty()) {
            return;
        }
        DynamicObject his = hisEntrys.get(hisEntryRow);
        String syncStatus = his.getString("activestatus");// 使用状态

        SubEntryGrid subEntity = (SubEntryGrid)this.getControl("subentryentity");

        // 清空的时候
        if ("D".equals(syncStatus) || StringUtils.isBlank(syncStatus)) {
            List<String> keys = new ArrayList<String>();
            keys.add("dataviewer");
            int rc = model.getEntryRowCount("subentryentity");
            for (int i = 0; i < rc; i++) {
                subEntity.hideOperateItems("dataviewer", i, keys);
            }
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {

    }

    /**
     * Called on each progress-bar tick while the bar runs. It asks the sync service for the
     * version's status and turns the answer into a percentage stored in the page cache.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        DynamicObject entity = this.getModel().getDataEntity();

        Long versionId = (Long)entity.getLong("id");
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
            "IMMCDataSyncService", "queryDataSyncActionStatus", new Object[] {versionId});

        // 默认进度值
        int ip = 0;
        // 存放进度的Key
        String cacheKey = "running.task.current.progress";

        if (Boolean.TRUE.equals((Boolean)result.get("ok"))) {
            Map<?, ?> statistics = (Map<?, ?>)result.get("desc");

            String status = (String)statistics.get("status");

            // While the status is A, the cached value is raised by one and wraps back to 0 on
            // reaching 100, so a running job never reports 100. For example, a cached 99 becomes
            // 100 and is reset to 0. Any other status, or a non-ok reply, sets 100.
            if ("A".equals(status)) {
                String p = getPageCache().get(cacheKey);
                if (!StringUtils.isEmpty(p)) {
                    ip = Integer.parseInt(p);
                }

                // 每次进入事件就递增1
                ip++;

                // 重新开始一次计数
                if (ip == 100) {
                    ip = 0;
                }
            }
            // 同步任务已经执行结束 或 不在执行中
            else {
                ip = 100;
            }

        }
        // 异常 停止进度
        else {
            ip = 100;
        }

        // 将新的进度值存放到页面缓存中
        getPageCache().put(cacheKey, String.valueOf(ip));
        evt.setProgress(ip);

        // 进度结束时刷新并停止进度条
        if (ip == 100) {
            // At 100 the form is refreshed and the bar is stopped, which ends the polling until
            // startSelfProgressChecker starts it again.
            this.getView().invokeOperation("refresh");
            ProgressBar pb = (ProgressBar)this.getControl("progressbarap");
            pb.stop();
        }
    }
}
