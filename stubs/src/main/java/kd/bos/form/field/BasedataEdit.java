/* Stand-in for the host platform: the edit control of a base data field; its F7 pick (the
 * stand-in's user action f7Select) fires the before-F7 listeners, which may filter or cancel, refuses
 * a record the picker's list would not show, then sets the picked value and fires the after-F7
 * listeners. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Metadata;
import kd.bos.standin.Query;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        beforeListeners.add(l);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener l) {
        afterListeners.add(l);
    }

    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Stand-in: the picker the user would see, after the before-F7 listeners ran; null when cancelled. */
    public BeforeF7SelectEvent beforeF7Select(int row) {
        ListShowParameter p = new ListShowParameter();
        String entity = getProperty() instanceof BasedataProp ? ((BasedataProp) getProperty()).getBaseEntityId()
            : getProperty() instanceof MulBasedataProp ? ((MulBasedataProp) getProperty()).getBaseEntityId() : null;
        p.setFormId("bos_listf7");
        p.setBillFormId(entity);
        p.setLookUp(true);
        p.setMultiSelect(getProperty() instanceof MulBasedataProp);
        p.getListFilterParameter().getQFilters().addAll(qFilters);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, p, row);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeListeners)) {
            l.beforeF7Select(e);
        }
        return e.isCancel() ? null : e;
    }

    /** Stand-in: the user picks these ids in the F7 picker of the given row; false when cancelled or
     * when the picker's list (its filters and the listeners') does not show one of them (an error
     * message says which). */
    public boolean f7Select(int row, Object... pks) {
        BeforeF7SelectEvent e = beforeF7Select(row);
        if (e == null) {
            return false;
        }
        List<QFilter> filters = new ArrayList<>(e.getFormShowParameter().getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        List<DynamicObject> listed = Query.load(Metadata.entityType(((ListShowParameter) e.getFormShowParameter()).getBillFormId()),
            filters.toArray(new QFilter[0]), null, -1);
        for (Object pk : pks) {
            if (listed.stream().noneMatch(o -> Query.equalValues(o.getPkValue(), pk))) {
                view.showErrorNotification(String.format("F7 列表中没有所选数据：%s。", pk));
                return false;
            }
        }
        view.getModel().setValue(key, getProperty() instanceof MulBasedataProp ? pks : pks[0], row);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        for (AfterF7SelectListener l : new ArrayList<>(afterListeners)) {
            l.afterF7Select(new AfterF7SelectEvent(this, rows, row));
        }
        return true;
    }
}
