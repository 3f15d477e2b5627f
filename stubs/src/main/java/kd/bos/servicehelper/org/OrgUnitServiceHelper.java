/* Stand-in for the host platform's org service: the filter on bos_org of the business units that
 * have a function (01 sales, 02 purchase, 04 production, 05 inventory: the org's function flags). */
package kd.bos.servicehelper.org;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    private static final Map<String, String> FUNCTIONS = Map.of("01", "fissale", "02", "fispurchase",
        "04", "fisproduce", "05", "fisinventory");

    public static QFilter getBizOrgFilter(String orgFunction) {
        String flag = FUNCTIONS.get(orgFunction);
        if (flag == null) {
            throw new IllegalArgumentException("业务职能 " + orgFunction + " 不存在");
        }
        return new QFilter(flag, "=", Boolean.TRUE);
    }
}
