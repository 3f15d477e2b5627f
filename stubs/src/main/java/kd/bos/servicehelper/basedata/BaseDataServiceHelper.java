/* Stand-in for the host platform: base data services. A new base data object is assigned to its
 * creating organisation (an empty use organisation takes the create organisation). The stand-in
 * keeps no cache of loaded objects (every load reads storage), so clearing an object's cache has
 * nothing to drop. */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {
    public static void baseDataAddnewHandler(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            if (o.containsProperty("useorg") && o.containsProperty("createorg") && o.get("useorg_id") == null) {
                o.set("useorg_id", o.get("createorg_id"));
            }
        }
    }

    public static void clearCache(DynamicObject dataEntity) {
    }
}
