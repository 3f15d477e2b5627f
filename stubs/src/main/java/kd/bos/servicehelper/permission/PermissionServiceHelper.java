/* Stand-in for the host platform's permission service. The stand-in has one user (RequestContext's),
 * who holds every permission: it may view every entity that has metadata, in every enabled org. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Metadata;

public class PermissionServiceHelper {
    public static void clearAllCache() {
    }

    /**
     * Ignores user and app; the platform checks the user's granted permissions.
     */
    public static boolean hasViewPermission(Long userId, String appId, String entityNumber) {
        return Metadata.exists(entityNumber);
    }

    /** The orgs in which the user holds the permission item on the entity: every enabled org. */
    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNumber, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        if (hasViewPermission(userId, appId, entityNumber)) {
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("enable", "=", "1")})) {
                orgs.add(org.getLong("id"));
            }
        }
        return orgs;
    }
}
