/* Stand-in for the host platform: an open report form. Its filter fields are the form's fields; a
 * query (the stand-in's user action) hands their values, the quick filters of the list's column
 * heads (filterColumns) and the sort chosen on a column head (sortColumn) to the form plug-ins'
 * verifyQuery and beforeQuery, runs the first report list of the metadata ("reportLists"), lets the
 * plug-ins set the columns' sort and filter, then calls afterQuery. Opened with a query parameter,
 * it fills the filter from it and queries at once. */
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends BaseView {
    private List<QFilter> headFilters = new ArrayList<>();
    private String sortInfo;

    public ReportView(FormShowParameter parameter, BaseView parent) {
        super(parameter, parent);
    }

    @Override
    public BaseView open() {
        super.open();
        ReportQueryParam given = parameter instanceof ReportShowParameter ? ((ReportShowParameter) parameter).getQueryParam() : null;
        if (!isCancelled() && given != null && !given.getFilter().getFilterItems().isEmpty()) {
            for (Map.Entry<String, Object> item : given.getFilter().getFilterItems().entrySet()) {
                model.setValue(item.getKey(), item.getValue());
            }
            query();
        }
        return this;
    }

    /** The key of the report list a query runs (the first of the metadata's "reportLists"). */
    public String mainListKey() {
        JSONObject lists = meta.getJSONObject("reportLists");
        return lists == null || lists.isEmpty() ? null : lists.keySet().iterator().next();
    }

    /** Stand-in: the user runs the query; false when a plug-in refused it. */
    public boolean query() {
        ReportQueryParam queryParam = new ReportQueryParam();
        ReportQueryParam given = parameter instanceof ReportShowParameter ? ((ReportShowParameter) parameter).getQueryParam() : null;
        if (given != null) {
            queryParam.getCustomParam().putAll(given.getCustomParam());
        }
        DynamicObject data = model.getDataEntity();
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p == data.getDynamicObjectType().getPrimaryKey() || (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp))) {
                continue;
            }
            Object value = data.get(p);
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection picked = new DynamicObjectCollection(
                    EntityMetadataCache.getDataEntityType(((MulBasedataProp) p).getBaseEntityId()), null);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    picked.add(row.getDynamicObject("fbasedataid"));
                }
                value = picked;
            }
            queryParam.getFilter().addFilterItem(p.getName(), value);
        }
        for (QFilter f : headFilters) {
            queryParam.getFilter().getHeadFilters().add(f.copy());
        }
        queryParam.setSortInfo(sortInfo);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(queryParam)) {
                return false;
            }
        }
        firePlugins(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(queryParam);
            }
        });
        ReportList list = getControl(mainListKey());
        list.query(queryParam);
        List<SortAndFilterEvent> columns = new ArrayList<>();
        for (AbstractReportColumn c : list.getColumns()) {
            columns.add(new SortAndFilterEvent(c instanceof ReportColumn ? ((ReportColumn) c).getFieldKey() : null));
        }
        firePlugins(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).setSortAndFilter(columns);
            }
        });
        firePlugins(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).afterQuery(queryParam);
            }
        });
        return true;
    }

    /** Stand-in: the user sets the quick filters of the list's column heads and the query runs again. */
    public boolean filterColumns(List<QFilter> filters) {
        headFilters = new ArrayList<>(filters);
        return query();
    }

    /** Stand-in: the user sorts the list on a column head ("<column> asc|desc") and the query runs again. */
    public boolean sortColumn(String sortInfo) {
        this.sortInfo = sortInfo;
        return query();
    }
}
