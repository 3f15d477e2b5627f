/* Stand-in for the host platform: an open list of an entity (or an F7 picker). Its rows are the
 * entity's stored objects that match the list's filters (setFilter lets the list plug-ins add
 * some); the stand-in's user selects rows, runs operations on them, opens them, or picks them in a
 * picker (pick returns them to the opener), or clicks a row's hyperlink. An operation of type "copy"
 * opens the first selected row's bill as a new bill holding a copy of its values, its show parameter
 * marked "iscopy" (with the row's id as its pkId). */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormModel;
import kd.bos.standin.Metadata;
import kd.bos.standin.Operations;
import kd.bos.standin.Query;

public class ListView extends BaseView {
    private List<DynamicObject> rows = new ArrayList<>();

    public ListView(ListShowParameter parameter, BaseView parent) {
        super(parameter, parent);
        if (parameter.getBillFormId() == null) {
            parameter.setBillFormId(parameter.getFormId());
        }
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    protected String entityNumber() {
        return getBillFormId();
    }

    @Override
    protected List<String> pluginClasses() {
        List<String> names = new ArrayList<>();
        kd.bos.form.FormShowParameter p = parameter;
        com.alibaba.fastjson.JSONObject entityMeta = Metadata.form(getBillFormId());
        if (!((ListShowParameter) p).isLookUp() && entityMeta != null && entityMeta.getJSONArray("listPlugins") != null) {
            names.addAll(entityMeta.getJSONArray("listPlugins").toJavaList(String.class));
        }
        names.addAll(p.getCustPlugins());
        return names;
    }

    /** A list has no model. */
    @Override
    protected MainEntityType modelType() {
        return null;
    }

    /** The list's data are its rows. */
    @Override
    protected void loadData() {
        refresh();
    }

    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            BillList list = new BillList();
            list.setKey(key);
            list.setView(this);
            list.setEntityId(getBillFormId());
            return list;
        }
        return super.createControl(key);
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    /** Re-queries the rows: the list's filters, those the plug-ins add in setFilter, the grid's filter. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        SetFilterEvent e = new SetFilterEvent(this, filters);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        filters.addAll(e.getCustomQFilters());
        if (getBillList().getFilter() != null) {
            filters.add(getBillList().getFilter());
        }
        filters.addAll(getBillList().getFilterParameter().getQFilters());
        String order = e.getOrderBy() != null ? e.getOrderBy() : parameter.getListFilterParameter().getOrderBy();
        rows = Query.load(Metadata.entityType(getBillFormId()), filters.toArray(new QFilter[0]), order, -1);
    }

    /** The objects the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    /** Stand-in: the user selects these rows (by primary key). */
    public void select(Object... pks) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (DynamicObject o : rows) {
                if (Query.equalValues(o.getPkValue(), pk)) {
                    row.setPrimaryKeyValue(o.getPkValue());
                    if (o.containsProperty("number")) {
                        row.setNumber(o.getString("number"));
                    }
                    if (o.containsProperty("name")) {
                        row.setName(o.getString("name"));
                    }
                    if (o.containsProperty("billno")) {
                        row.setBillNo(o.getString("billno"));
                    }
                }
            }
            selected.add(row);
        }
        getBillList().setSelectedRows(selected);
    }

    /** Stand-in: in a picker, the user picks these rows and confirms: they go back to the opener. */
    public void pick(Object... pks) {
        select(pks);
        returnDataToParent(getSelectedRows());
        close();
    }

    /** Stand-in: the user opens a row's bill (pk) or a new one (null); list plug-ins may cancel. */
    public BaseView openBill(Object pk) {
        return showBill(pk, false);
    }

    private BaseView showBill(Object pk, boolean copy) {
        BillShowParameter p = "base".equals(Metadata.entityType(getBillFormId()).getFormKind())
            ? new kd.bos.base.BaseShowParameter() : new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (copy) {
            p.setCustomParam("iscopy", true);
        }
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        for (AbstractFormPlugin pl : new ArrayList<>(plugins)) {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).beforeShowBill(e);
            }
        }
        if (e.isCancel()) {
            return null;
        }
        showForm(p);
        BaseView bill = lastShownForm();
        if (copy) {
            ((FormModel) bill.getModel()).setDataEntity((DynamicObject) OrmUtils.clone(bill.getModel().getDataEntity(),
                bill.getModel().getDataEntityType(), true, true));
            bill.setStatus(OperationStatus.ADDNEW);
        }
        return bill;
    }

    /** Stand-in: the user clicks the hyperlink of a field in a row (by primary key); list plug-ins hear of it. */
    public void hyperLinkClick(String fieldName, Object pk) {
        int index = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (Query.equalValues(rows.get(i).getPkValue(), pk)) {
                index = i;
            }
        }
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(this,
            new kd.bos.form.events.BillListHyperLinkClickEvent(getBillList(), fieldName, index, new ListSelectedRow(pk)));
        for (AbstractFormPlugin pl : new ArrayList<>(plugins)) {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).billListHyperLinkClick(args);
            }
        }
    }

    /** Stand-in: the user searches in the filter panel with these values (field path to value, null
     * for none): the list plug-ins hear of it, then the rows are those that match every value. */
    public void filterContainerSearch(java.util.Map<String, Object> values) {
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(this, values);
        for (AbstractFormPlugin pl : new ArrayList<>(plugins)) {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).filterContainerSearchClick(args);
            }
        }
        QFilter filter = null;
        for (java.util.Map.Entry<String, Object> v : values.entrySet()) {
            if (v.getValue() != null) {
                QFilter f = new QFilter(v.getKey(), "=", v.getValue());
                filter = filter == null ? f : filter.and(f);
            }
        }
        getBillList().setFilter(filter);
        refresh();
    }

    @Override
    protected void prepareOperate(FormOperate operate) {
        operate.setListSelectedData(getSelectedRows());
    }

    @Override
    protected OperationResult runOperation(FormOperate operate) {
        if ("copy".equals(Operations.type(meta, operate.getOperateKey()))) {
            showBill(getSelectedRows().get(0).getPrimaryKeyValue(), true);
            return new OperationResult();
        }
        String entity = getBillFormId();
        DynamicObject[] data = kd.bos.standin.Orm.load(Metadata.entityType(entity), getSelectedRows().getPrimaryKeyValues());
        OperationResult result = Operations.execute(operate.getOperateKey(), entity, data, operate.getOption());
        refresh();
        return result;
    }
}
