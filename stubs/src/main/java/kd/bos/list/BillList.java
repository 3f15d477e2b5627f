/* Stand-in for the host platform: the grid of a list; holds the rows the stand-in's user selected,
 * its filters, and fires row clicks. A list control on a form other than a list page lists what the
 * form's metadata "billLists" names for it ({"entity": ..., "entry": ...}): the stored objects of the
 * entity matching its filter, or their rows of the entry ("headid" in the filter is the object's id). */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String entityId;
    private String entryKey;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private QFilter filter;
    private ListFilterParameter filterParameter = new ListFilterParameter();
    private List<kd.bos.dataentity.entity.DynamicObject> rows = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    /** The grid's key (the control's key unless one was set). */
    public String getEntryKey() {
        return entryKey != null ? entryKey : getKey();
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = rows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
    }

    public void addListRowClickListener(ListRowClickListener l) {
        rowClickListeners.add(l);
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilterParameter(kd.bos.entity.filter.FilterParameter p) {
        this.filterParameter = new ListFilterParameter(new ArrayList<>(p.getQFilters()), p.getOrderBy());
    }

    public void setFilterParameter(ListFilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void refresh() {
        if (view instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) view).refresh();
            return;
        }
        com.alibaba.fastjson.JSONObject lists = kd.bos.standin.Metadata.form(view.getFormShowParameter().getFormId())
            .getJSONObject("billLists");
        com.alibaba.fastjson.JSONObject list = lists == null ? null : lists.getJSONObject(getKey());
        if (list == null) {
            throw new IllegalStateException("列表控件 " + getKey() + " 未在表单的 billLists 中说明");
        }
        entityId = list.getString("entity");
        String entry = list.getString("entry");
        List<QFilter> filters = new ArrayList<>();
        for (QFilter f : filter == null ? filterParameter.getQFilters() : List.of(filter)) {
            filters.add(headId(f));
        }
        rows = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.standin.Query.load(getEntityType(),
                filters.toArray(new QFilter[0]), filterParameter.getOrderBy(), -1)) {
            if (entry == null) {
                rows.add(o);
            } else {
                rows.addAll(o.getDynamicObjectCollection(entry));
            }
        }
    }

    /** The filter with "headid" read as the listed object's id. */
    private static QFilter headId(QFilter f) {
        QFilter copy = new QFilter("headid".equals(f.getProperty()) ? "id" : f.getProperty(), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests(false)) {
            if (QFilter.OR.equals(n.getOp())) {
                copy.or(headId(n.getFilter()));
            } else {
                copy.and(headId(n.getFilter()));
            }
        }
        return copy;
    }

    /** Stand-in: the rows a list control on a form shows (after its last refresh). */
    public List<kd.bos.dataentity.entity.DynamicObject> getRows() {
        return view instanceof kd.bos.mvc.list.ListView ? ((kd.bos.mvc.list.ListView) view).getRows() : rows;
    }

    public void refreshData() {
        refresh();
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    /** Stand-in: the user clicks a row (it becomes the selected row). */
    public void rowClick(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        selectedRows = new ListSelectedRowCollection();
        selectedRows.add(row);
        int index = -1;
        for (int i = 0; i < getRows().size(); i++) {
            if (kd.bos.standin.Query.equalValues(getRows().get(i).getPkValue(), pk)) {
                index = i;
            }
        }
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(new ListRowClickEvent(this, row, index));
        }
    }
}
