/*
 * Operation plugin for report extension configuration records. It lists the header fields and
 * entry fields that the operation must load: the data source column entry, the extension entry
 * with its nested field-match entry, and the report column entry. It registers
 * ReportExtModelOpValidatePlugin as the validator. When the transaction begins, it stamps or
 * clears the auditor, enabler and disabler with their times, depending on the operation key. The
 * three overrides share no state; each receives its own event arguments from the platform.
 */
package kd.mpscmm.msplan.opplugin.reportext;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 报表扩展配置-插件
 */
public class ReportExtModelOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Field keys added here decide which properties are loaded onto the data entities that the
     * validator and beginOperationTransaction receive. A field that is read or written later but
     * not listed here may be absent from those entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("reportentity");
        e.getFieldKeys().add("reportrangefieldnumber");
        e.getFieldKeys().add("reportrangefieldvalue");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("issysset");
        e.getFieldKeys().add("disableor");
        e.getFieldKeys().add("disabletime");
        e.getFieldKeys().add("enableor");
        e.getFieldKeys().add("enabletime");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("audittime");
        // Entry fields are addressed as entry.field. The nested field-match entry under
        // entryentity uses a three-part path, entryentity.fieldmatchentry.field.
        e.getFieldKeys().add("entryentitydscolumn.id");
        e.getFieldKeys().add("entryentitydscolumn.seq");
        e.getFieldKeys().add("entryentitydscolumn.dsfieldnumber");
        e.getFieldKeys().add("entryentitydscolumn.dsfieldname");
        e.getFieldKeys().add("entryentitydscolumn.dsfieldparam");
        e.getFieldKeys().add("entryentitydscolumn.dsfieldparam_tag");
        // Each entry's own key is added alongside its sub-fields, so the entry collection itself
        // is loaded as well as its columns.
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.id");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("entryentity.extentity");
        e.getFieldKeys().add("entryentity.filterrule");
        e.getFieldKeys().add("entryentity.dsnumber");
        e.getFieldKeys().add("entryentity.fieldmatchentry");
        e.getFieldKeys().add("entryentity.fieldmatchentry.id");
        e.getFieldKeys().add("entryentity.fieldmatchentry.seq");
        e.getFieldKeys().add("entryentity.fieldmatchentry.targetfieldnumber");
        e.getFieldKeys().add("entryentity.fieldmatchentry.matchcalculatetext");
        e.getFieldKeys().add("entryentity.fieldmatchentry.matchcalculateexc");
        e.getFieldKeys().add("entryentity.fieldmatchentry.matchcalculateexc_tag");
        e.getFieldKeys().add("entryentity.fieldmatchentry.matchdsnumber");
        e.getFieldKeys().add("entryentity.fieldmatchentry.srcfieldnumber");
        e.getFieldKeys().add("entryentity.fieldmatchentry.matchconverttype");
        e.getFieldKeys().add("columnentryentity");
        e.getFieldKeys().add("columnentryentity.id");
        e.getFieldKeys().add("columnentryentity.seq");
        e.getFieldKeys().add("columnentryentity.fieldnumber");
        e.getFieldKeys().add("columnentryentity.fieldname");
        e.getFieldKeys().add("columnentryentity.datatype");
        e.getFieldKeys().add("columnentryentity.fieldunvisible");
        e.getFieldKeys().add("columnentryentity.datasourceentity");
        e.getFieldKeys().add("columnentryentity.calculateexc");
        e.getFieldKeys().add("columnentryentity.calculatetext");
        e.getFieldKeys().add("columnentryentity.issyssetfield");
        e.getFieldKeys().add("columnentryentity.srcdsnumber");
        // 增加一些逻辑字段
        e.getFieldKeys().add("columnentryentity.isdynamicfield");
        e.getFieldKeys().add("columnentryentity.fieldparam");
        e.getFieldKeys().add("columnentryentity.fieldparam_tag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ReportExtModelOpValidatePlugin());
    }


    /**
     * One user object and one Date are taken before the loop, so every record in the batch gets
     * the same stamper and the same timestamp. Operation keys other than the four handled here
     * leave the entities untouched.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String opKey = e.getOperationKey();
        Long userId = UserServiceHelper.getCurrentUserId();
        // The current user is loaded from cache with only id, number and name. The auditor,
        // enabler and disabler fields are set to this DynamicObject rather than to a raw id.
        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id,number,name");
        DynamicObject[] dataEntities = e.getDataEntities();
        Date date = new Date();
        // Audit sets the auditor and audit time. Unaudit sets both back to null, so a later audit
        // stamps them afresh.
        if ("audit".equals(opKey)) {
            for (DynamicObject obj : dataEntities) {
                obj.set("auditor", userObj);
                obj.set("audittime", date);
            }
        } else if ("unaudit".equals(opKey)){
            for (DynamicObject obj : dataEntities) {
                obj.set("auditor", null);
                obj.set("audittime", null);
            }
        } else if ("enable".equals(opKey)) {
            for (DynamicObject obj : dataEntities) {
                obj.set("enableor", userObj);
                obj.set("enabletime", date);
                obj.set("disableor", null);
                obj.set("disabletime", null);
            }
        } else if ("disable".equals(opKey)){
            for (DynamicObject obj : dataEntities) {
                obj.set("enableor", null);
                obj.set("enabletime", null);
                obj.set("disableor", userObj);
                obj.set("disabletime", date);
            }
        }
    }
}
