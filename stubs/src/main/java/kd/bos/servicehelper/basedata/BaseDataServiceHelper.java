/* Stand-in for the host platform: base data services. The stand-in keeps no cache of loaded
 * objects (every load reads storage), so clearing an object's cache has nothing to drop. */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataServiceHelper {
    public static void clearCache(DynamicObject dataEntity) {
    }
}
