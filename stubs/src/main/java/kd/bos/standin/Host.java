/* Stand-in for the host platform's client and server: opens forms and lists for the stand-in's
 * user (building them from the metadata and firing their plug-ins' events), runs reports, and
 * raises what the platform raises on its own (upgrades, business events). */
package kd.bos.standin;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;

public final class Host {
    private Host() {
    }

    /** Opens a form (a bill or base data form opens new). */
    public static BaseView openForm(String formId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        return openForm(p);
    }

    /** Opens a bill or base data form on a stored object. */
    public static BaseView openForm(String formId, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        return openForm(p);
    }

    public static BaseView openForm(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens the list of an entity. */
    public static ListView openList(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(entity);
        p.setBillFormId(entity);
        return (ListView) open(p, null);
    }

    /** Upgrades an application: the upgrade service around its SQL statements (see Upgrade). */
    public static kd.bos.service.upgrade.UpgradeResult upgrade(String serviceClass, String ver, String dbKey,
                                                                String sqlFileName, String sql) {
        return Upgrade.run(serviceClass, ver, dbKey, sqlFileName, sql);
    }

    /** Opens a form from another (its parent), as IFormView.showForm does. */
    public static BaseView open(FormShowParameter parameter, BaseView parent) {
        BaseView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter, parent)
            : parameter instanceof ReportShowParameter || isReport(parameter.getFormId()) ? new ReportView(parameter, parent)
            : new BaseView(parameter, parent);
        return view.open();
    }

    private static boolean isReport(String formId) {
        return Metadata.exists(formId) && "report".equals(Metadata.form(formId).getString("kind"));
    }

    /** Opens a report form, enters these filter values (firing their events) and runs its query. */
    public static ReportView queryReport(String formId, Map<String, Object> filterValues) {
        ReportShowParameter p = new ReportShowParameter();
        p.setFormId(formId);
        ReportView view = (ReportView) open(p, null);
        for (Map.Entry<String, Object> v : filterValues.entrySet()) {
            view.getModel().setValue(v.getKey(), v.getValue());
        }
        view.query();
        return view;
    }

    /** Raises the business event of an operation on these bills (see BizEvents). */
    public static java.util.List<Object> raiseEvent(String entityNumber, String operation, java.util.List<String> businessKeys) {
        return BizEvents.raise(entityNumber, operation, businessKeys);
    }
}
