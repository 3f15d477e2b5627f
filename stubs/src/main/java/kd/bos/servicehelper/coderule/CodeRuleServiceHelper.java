/* Stand-in for the host platform: bill numbers by code rule. A code rule is a record of the host
 * entity bos_coderule (entity number, org or none for all, prefix, serial width, last serial); a
 * number is the prefix and the next serial, zero-padded. An entity without an enabled rule gets none. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {
    private static DynamicObject rule(String entityNumber, String orgId) {
        QFilter f = new QFilter("bizobject", "=", entityNumber).and("enable", "=", "1")
            .and(QFilter.isNull("org").or("org", "=", orgId == null ? 0L : Long.valueOf(orgId)));
        return BusinessDataServiceHelper.loadSingle("bos_coderule", "id", new QFilter[] {f});
    }

    public static boolean isExist(String entityNumber, DynamicObject dataEntity, String orgId) {
        return rule(entityNumber, orgId) != null;
    }

    /** The next number of the rule, or null when there is none. */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = rule(entityNumber, orgId);
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        String digits = String.valueOf(serial);
        return rule.getString("prefix") + "0".repeat(Math.max(0, rule.getInt("width") - digits.length())) + digits;
    }
}
