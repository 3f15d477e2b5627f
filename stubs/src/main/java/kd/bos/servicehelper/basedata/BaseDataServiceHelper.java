/* Stand-in for the host platform: which base data an org may use; here what it created. */
package kd.bos.servicehelper.basedata;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        if (!EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("createorg")) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter("createorg", "=", orgId);
    }
}
