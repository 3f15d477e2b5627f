/* Stand-in for the host platform: base data helpers. A new base data object is assigned to its
 * creating organisation: an empty use organisation (useorg) takes the create organisation. */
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
}
