/*
 * Adds a dynamic filter grid to a report form and sends its condition to the query. After new data
 * is created, it applies any "initValue" defaults and then picks a report model configuration from
 * the form id and the current header values. It opens the filter grid page in the
 * "flex_filtergrid" container for that configuration, and it caches that page's id and the header
 * fields that decide the match. When one of those fields changes, the configuration is chosen
 * again and the filter page is reopened only if the match changed. Before each query, the grid's
 * condition and the configuration id are written into the query's custom parameters.
 */
package kd.mpscmm.msplan.reportext;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.mpscmm.common.util.ConvertUtils;
import kd.mpscmm.msplan.business.report.ReportExtHelper;

/**
 * 看这个类名，好像是给报表添加扩展功能的，实际上，他是给报表添加了动态过滤条件的功能。
 */
public class ReportExtFormPlugin extends AbstractReportFormPlugin {
    private static final String KEY_FLEX_FILTERGRID = "flex_filtergrid";
    private static final String CACHE_MATCHED_KEYS = "matchedKeys";
    private static final String CACHE_FILTER_VIEW_PAGE_ID = "filterViewPageId";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults must be applied first, because initFilterView reads the model values to pick
        // the matching configuration.
        this.initValue();
        this.initFilterView();
        this.cacheAllMatchedKeys(); // 把过滤型模型指定的字段都查询出来
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // The matched-key set is empty until cacheAllMatchedKeys has stored something, so changes
        // to other fields never trigger a reload.
        if (this.getMatchedKeys().contains(name)) {
            // 关键字段发生了改变
            // 如果动态过滤条件变了，要重新取过滤字段
            this.reloadFilterViewIfNecessary();
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        this.addParamsBeforeQuery(queryParam);
    }

    /**
     * Reads the condition from the filter grid on the cached sub-page and puts it into the query
     * parameters read on the query side.
     */
    private void addParamsBeforeQuery(ReportQueryParam queryParam) {
        IFormView filterView = this.getFilterView();
        if (filterView == null) {
            return;
        }
        // 参数名：dynamicFilterCondition，值：filtergrid的过滤条件值
        FilterGrid filterGrid = filterView.getControl("filtergridap");
        Map<String, Object> customParam = queryParam.getCustomParam();
        // The old condition is removed first, so a query with an emptied grid does not reuse a
        // condition from an earlier query.
        customParam.remove("dynamicFilterCondition");
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        // With no filter rows, neither parameter is added, and the query sees no dynamic
        // condition.
        if (!filterRows.isEmpty()) {
            // 报表模型配置ID
            customParam.put("reportModelConfigId", this.getCachedReportModelConfigId(filterView));
            // 序列化后的动态过滤条件
            customParam.put("dynamicFilterCondition", SerializationUtils.toJsonString(filterCondition));
        }
    }

    /**
     * 从过滤视图的显示参数中读取报表模型配置ID
     *
     * @param formView 动态过滤条件的 filterview 对象
     * @return 报表模型配置ID
     */
    private long getCachedReportModelConfigId(IFormView formView) {
        return ConvertUtils.toLong(formView.getFormShowParameter().getCustomParam("reportModelConfigId"));
    }

    /**
     * Returns the header field names cached by cacheAllMatchedKeys, or an empty set when none were
     * cached.
     */
    private Set<String> getMatchedKeys() {
        String json = this.getPageCache().get("matchedKeys");
        return json == null
                ? Collections.emptySet()
                : SerializationUtils.fromJsonString(json, Set.class);
    }

    private String getMatchedValue(String matchedKey) {
        Object value = this.getModel().getValue(matchedKey);
        return toMatchedValue(value);
    }

    /**
     * Booleans map to "1" or "0", null stays null and every other value becomes its String.valueOf
     * text; for example true gives "1" and a number gives its decimal text.
     */
    private String toMatchedValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else {
            return value == null ? null : String.valueOf(value);
        }
    }

    /**
     * Prefers the entity type id from the form configuration and uses the bare form id only when
     * no configuration is present.
     */
    private String getFormId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        FormConfig formConfig = formShowParameter.getFormConfig();
        return formConfig == null ? formShowParameter.getFormId() : formConfig.getEntityTypeId();
    }

    /**
     * Returns whatever getView gives for the cached page id; the callers treat a null result as
     * having no filter page.
     */
    private IFormView getFilterView() {
        String pageId = this.getPageCache().get("filterViewPageId");
        return this.getView().getView(pageId);
    }

    private void initFilterView() {
        DynamicObject reportModelConfig = ReportExtHelper.getReportModelConfig(this.getFormId(), this::getMatchedValue);
        this.reloadFilterView(reportModelConfig);
    }

    /**
     * Opens the filter grid form inside the "flex_filtergrid" container, and
     * ReportExtFilterFormPlugin builds its columns from the id passed here.
     */
    private void reloadFilterView(DynamicObject reportModelConfig) {
        // 真正发生显示过滤字段页面的关键
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("msplan_report_filtergrid");
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setTargetKey("flex_filtergrid");
        openStyle.setShowType(ShowType.InContainer);
        // pass the matched report model config id to the filter view
        Object reportModelConfigId = this.getReportModelConfigId(reportModelConfig);
        formShowParameter.setCustomParam("reportModelConfigId", reportModelConfigId);
        // 缓存这个 PageId，以便 getFilterView 使用 this.getView().getView(pageId)，并于最终取到这个 SubPage
        this.getPageCache().put("filterViewPageId", formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
    }

    private long getReportModelConfigId(DynamicObject reportModelConfig) {
        // 0 stands for no matching configuration, and the filter page then shows the empty
        // placeholder entity.
        return reportModelConfig == null ? 0L : (long) reportModelConfig.getPkValue();
    }

    /**
     * Collects the "reportrangefieldnumber" value of every cached configuration for this form;
     * these are the header fields whose values choose the configuration.
     */
    private void cacheAllMatchedKeys() {
        Map<Object, DynamicObject> reportModelConfigCache =
                ReportExtHelper.getReportModelConfigFromCache(this.getFormId(), "reportrangefieldnumber");
        Set<String> matchedKeys = reportModelConfigCache.values().stream()
                .map(dynamicObject -> dynamicObject.getString("reportrangefieldnumber"))
                .collect(Collectors.toSet());
        // Nothing is written when the set is empty, and getMatchedKeys then returns an empty set.
        if (!matchedKeys.isEmpty()) {
            this.getPageCache().put("matchedKeys", SerializationUtils.toJsonString(matchedKeys));
        }
    }

    private void reloadFilterViewIfNecessary() {
        IFormView filterView = this.getFilterView();
        if (filterView == null) {
            return;
        }

        DynamicObject reportModelConfig = ReportExtHelper.getReportModelConfig(this.getFormId(), this::getMatchedValue);
        long cachedReportModelConfigId = this.getCachedReportModelConfigId(filterView);
        long currentReportModelConfigId = this.getReportModelConfigId(reportModelConfig);
        // For example, if the page was opened with id 0 and the new values now match configuration
        // 123, the old page is closed and a new one is opened with 123; if both ids are equal,
        // nothing happens.
        if (cachedReportModelConfigId != currentReportModelConfigId) {
            filterView.close();
            this.reloadFilterView(reportModelConfig);
        }
    }

    /**
     * Copies the "initValue" map from the show parameters into the model; keys that are not
     * properties of the model's entity are skipped, and a value that is not a Map is ignored.
     */
    private void initValue() {
        Object initValueObj = this.getView().getFormShowParameter().getCustomParam("initValue");
        if (initValueObj instanceof Map) {
            Map<String, Object> initValueMap = (Map<String, Object>) initValueObj;
            IDataModel model = this.getModel();
            DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
            for (Map.Entry<String, Object> entry : initValueMap.entrySet()) {
                String key = entry.getKey();
                if (properties.containsKey(key)) {
                    model.setValue(key, entry.getValue());
                }
            }
        }
    }
}
