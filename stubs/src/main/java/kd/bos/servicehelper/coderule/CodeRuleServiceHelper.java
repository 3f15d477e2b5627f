/* Stand-in for the host platform: numbers from the code rules (bos_coderule rows: the entity, a
 * prefix and the serial's length; the last serial is kept in the row). An entity without an
 * enabled rule gets no number (null). */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {
    public static synchronized String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "bizobject,prefix,serlength,lastserial",
            new QFilter[] {new QFilter("bizobject", "=", entityNumber), new QFilter("enable", "=", "1")});
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("lastserial") + 1;
        rule.set("lastserial", serial);
        SaveServiceHelper.update(rule);
        String digits = String.valueOf(serial);
        int length = rule.getInt("serlength");
        return rule.getString("prefix") + "0".repeat(Math.max(0, length - digits.length())) + digits;
    }
}
