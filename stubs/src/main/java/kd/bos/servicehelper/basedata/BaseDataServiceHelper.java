/* Stand-in for the host platform: base data services. A new base data object is assigned to its
 * creating organisation (an empty use organisation takes the create organisation); an org may use
 * the base data it created. The stand-in keeps no cache of loaded objects (every load reads
 * storage), so clearing an object's cache has nothing to drop. */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Creating org only; the platform also admits data assigned to it.
 */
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

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        if (!EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("createorg")) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter("createorg", "=", orgId);
    }
}
