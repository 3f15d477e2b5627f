/*
 * Drives a report form that lists synchronised data for a chosen data version and sync settings.
 * On bind it creates an instance id in "instid", hides the export-all button and gives the
 * settings picker a filter that matches nothing. Choosing a data version clears the dependent
 * fields and rebuilds the settings filter from that version's datasyncselector entries, and
 * beforeF7Select narrows the settings and history pickers in the same way. verifyQuery requires
 * both filters and an active history entry before a query runs. afterQuery stores task parameters
 * in the report cache and submits the "srclistap" query keyed by instid, and beforeClosed removes
 * cache entries built from that id.
 */
package kd.mpscmm.msplan.datasync.report.form;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.log4j.Logger;

/**
 * 实时同步物料列表
 */
public class SyncDataListFormPlugin extends AbstractReportFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Used only in beforeClosed, to log a failed read of the instance id.
     */
    private static Logger logger = Logger.getLogger(SyncDataListFormPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only dataversion gets an after-select listener, while hisno and syncsettings get
        // before-select listeners, which is why beforeF7Select switches on the property name.
        final BasedataEdit dvF7 = getView().getControl("dataversion");
        dvF7.addAfterF7SelectListener(this);

        final BasedataEdit hisnoF7 = getView().getControl("hisno");
        hisnoF7.addBeforeF7SelectListener(this);

        final BasedataEdit setF7 = getView().getControl("syncsettings");
        setF7.addBeforeF7SelectListener(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Fresh id from the msplan_ds_version id sequence; it keys the task submitted in
        // afterQuery and the cache entries removed in beforeClosed.
        this.getModel().setValue("instid", ORM.create().genLongId("msplan_ds_version"));
        getView().updateView("instid");

        final BasedataEdit f7 = getView().getControl("syncsettings");
        // An "in" filter over an empty set matches no rows, so the settings picker stays empty
        // until afterF7Select installs the version's real number set.
        f7.setQFilter(new QFilter("number", "in", new HashSet<>()));
        // 隐藏导出全部excel按钮
        getView().setVisible(Boolean.FALSE, "exportexcel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        final FormOperate operate = (FormOperate) e.getSource();
        final String operateKey = operate.getOperateKey();
        // Exports only the rows of the srclistap grid and downloads the generated file; every
        // other operation key passes through untouched.
        if ("exportnow".equals(operateKey)) {
            final ReportList srcRpt = (ReportList) this.getControl("srclistap");
            final String exportExcel = srcRpt.exportExcel();
            getView().download(exportExcel);
            getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "SyncDataListFormPlugin_0", "mpscmm-msplan-report"));
        }
    }


    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("refresh".equals(args.getOperateKey())) {
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        // Task parameters are stored under the list's page id and the control id "srclistap",
        // naming "dataversion" as the report and carrying the query parameter as the other param.
        final IReportCache cache = ReportCacheManager.getInstance().getCache();

        final ReportList srcRpt = (ReportList) this.getControl("srclistap");
        final ReportListModel model = (ReportListModel) srcRpt.getReportModel();
        final String pageId = model.getPageId();
        String ctrlId = "srclistap";
        final ReportTaskParam tp = new ReportTaskParam();
        tp.setReportName("dataversion");
        tp.setPluginClassName(srcRpt.getReportPluginClassName());
        tp.setDataSource(srcRpt.getDataSource());
        tp.setQueryDataSource(srcRpt.getDataSourceId());
        tp.setOtherParam(queryParam);
        cache.setReportTaskParam(pageId, ctrlId, tp);

        // The key is read as "instid", the same field afterBindData sets.
        srcRpt.submitTask(queryParam, String.valueOf(this.getModel().getValue("instid")));
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 查询条件必录
        FilterInfo filter = queryParam.getFilter();
        DynamicObject selectedVersion = filter.getDynamicObject("dataversion");
        DynamicObject selectedSettings = filter.getDynamicObject("syncsettings");
        StringBuilder tips = new StringBuilder();
        // When both are missing, the tip becomes the version message, then the settings fragment
        // formatted with "、" as its leading separator, then a closing '。', so a single
        // notification covers both fields.
        if (selectedVersion == null) {
            tips.append(ResManager.loadKDString("请选择数据版本。", "SyncDataListFormPlugin_1", "mpscmm-msplan-report"));
            if (selectedSettings == null) {
                tips.append(String.format(ResManager.loadKDString("%s“同步设置”", "SyncDataListFormPlugin_2", "mpscmm-msplan-report"), "、"));
            }
            tips.append('。');
        } else if (selectedSettings == null) {
            tips.append(ResManager.loadKDString("请选择同步设置。", "SyncDataListFormPlugin_3", "mpscmm-msplan-report"));
        } else {
            // Runs only when both values are chosen: it looks for the selected version with a
            // history entry whose activestatus is "A", which is the entry
            // CurrentDataListQueryPlugin later reads; try-with-resources closes the DataSet.
            QFilter f = new QFilter("hisentity.activestatus", "=", "A");
            try (DataSet hisDs = ORM.create().queryDataSet(getClass().getName(),
                    "msplan_ds_version", "id, hisentity.id, hisentity.activestatus",
                    new QFilter[]{new QFilter("id", "=", selectedVersion.get("id")), f})) {
                if (!hisDs.hasNext()) {
                    tips.append(ResManager.loadKDString("指定的“数据版本”中没有激活状态的同步历史记录。", "SyncDataListFormPlugin_4", "mpscmm-msplan-report"));
                }
            }
        }
        if (tips.length() > 0) {
            this.getView().showTipNotification(tips.toString());
        }
        // The page id goes into the custom params even when validation fails; a missing
        // custom-param map is created and set on the query first.
        Map<String, Object> customParam = queryParam.getCustomParam();
        if (customParam == null) {
            customParam = new HashMap<>();
            queryParam.setCustomParam(customParam);
        }
        customParam.put("_pageCacheId", this.getView().getPageId());

        // False whenever any tip was collected, so the query runs only with a version, settings
        // and an active history entry.
        return tips.length() == 0;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String instId;
        try {
            // If reading the id throws, the error is logged and shown, and no cache entry is
            // removed.
            instId = String.valueOf(this.getModel().getValue("instid"));
        } catch (Throwable ex) {
            logger.error("获取模型ID失败", ex);
            this.getView().showMessage(ex.getMessage());
            return;
        }
        // Keys are the id, a dot, then a suffix; for example, id 123 gives "123.queryArgs".
        instId += ".";
        final DistributeSessionlessCache globalCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        globalCache.remove(instId + "queryArgs");
        globalCache.remove("");
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        DynamicObject data;
        data = this.getModel().getDataEntity();
        DynamicObject ver = data.getDynamicObject("dataversion");
        // The chosen settings are cleared and the picker reset to the empty filter first, so
        // clearing the version leaves nothing selectable.
        data.set("syncsettings", null);
        final BasedataEdit f7 = (BasedataEdit) getView().getControl("syncsettings");
        final List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "in", new HashSet<>()));
        f7.setQFilters(filters);
        if (ver == null) {
            return;
        }
        // The same list object is reused: cleared, then given the single "in" filter built from
        // the reloaded version's selector entries.
        filters.clear();
        ver = BusinessDataServiceHelper.loadSingleFromCache(ver.get("id"), "msplan_ds_version", "id, datasyncselector");
        final Set<String> numbers = new HashSet<>();
        {
            final DynamicObjectCollection settingsList = ver.getDynamicObjectCollection("datasyncselector");
            for (DynamicObject settings : settingsList) {
                // Each selector row points to a settings record through fbasedataid; its number is
                // collected, and repeats collapse in the set.
                settings = settings.getDynamicObject("fbasedataid");
                String num = settings.getString("number");
                numbers.add(num);
            }
        }
        filters.add(new QFilter("number", "in", numbers));
        f7.setQFilters(filters);
    }

    /**
     * A version change clears syncsettings and materials, refreshes both fields and empties both
     * report grids, so results from the previous version do not stay on screen.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        final String prop = e.getProperty().getName();
        if ("dataversion".equals(prop)) {
            DynamicObject data = this.getModel().getDataEntity();
            data.set("syncsettings", null);
            data.set("materials", null);
            this.getView().updateView("syncsettings");
            this.getView().updateView("materials");
            final ReportList srcRpt = (ReportList) this.getControl("reportlistap");
            srcRpt.initEmptyGrid();
            final ReportList srclistap = (ReportList) this.getControl("srclistap");
            srclistap.initEmptyGrid();
            return;
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // Every column gets sorting and quick filtering turned on, whatever the base class set.
        for (SortAndFilterEvent event : allColumns) {
            // 默认开启排序、开启快速过滤
            event.setFilter(true);
            event.setSort(true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // With no version chosen, both pickers open without any extra filter.
        Object dvvalue = getModel().getValue("dataversion");
        if(Objects.nonNull(dvvalue)){
            DynamicObject ver = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) dvvalue).get("id"), "msplan_ds_version", "id, datasyncselector");
            switch (beforeF7SelectEvent.getProperty().getName()){
                case "syncsettings":
                    if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter){
                        // Builds the same number set as afterF7Select and sets it directly on the
                        // list filter parameter, but only when the picker opens as a list.
                        Set<String> numbers = ver.getDynamicObjectCollection("datasyncselector").stream().map
                                (d -> d.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
                        ListShowParameter lparam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        ListFilterParameter listFilterParameter = lparam.getListFilterParameter();
                        listFilterParameter.setQFilters(Lists.newArrayList(new QFilter("number", "in", numbers)));
                    }
                    break;
                case "hisno":
                    if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter){
                        ListShowParameter lparam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        ListFilterParameter listFilterParameter = lparam.getListFilterParameter();
                        // History records are limited to those whose parent is the selected
                        // version's primary key.
                        listFilterParameter.setFilter(new QFilter("parent","=",ver.getPkValue()));
                    }
                    break;
            }
        }
    }
}
