/* Stand-in for the host platform's org service: the filter on bos_org of the business units that
 * have a function (01 sales, 02 purchase, 04 production, 05 inventory: the org's function flags),
 * and an org's delegation relations. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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

    /** The delegation relations of an org in a view, kept in bos_org_orgrelation: {"data": [{"orgId", "isDefault"}]},
     * the orgs it delegates to ("toorg") or those delegating to it ("fromorg"). */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean to = !"fromorg".equals(param.getDirectViewType());
        QFilter filter = new QFilter(to ? "org" : "toorg", "=", param.getOrgId()).and("viewtype", "=", param.getToViewType());
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_orgrelation", "org, toorg, isdefault", new QFilter[] {filter})) {
            Map<String, Object> relation = new HashMap<>();
            relation.put("orgId", row.get(to ? "toorg" : "org"));
            relation.put("isDefault", row.getBoolean("isdefault"));
            data.add(relation);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }
}
