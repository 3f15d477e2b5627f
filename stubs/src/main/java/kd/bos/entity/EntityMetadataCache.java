/* Stand-in for the host platform: the entity types, built once from the metadata files; an entity
 * without metadata is a platform error (KDException). */
package kd.bos.entity;

import java.util.Collection;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        if (!Metadata.exists(number)) {
            throw new KDException(new ErrorCode("bos.metadata.notfound", String.format("元数据 %s 不存在。", number)));
        }
        return Metadata.entityType(number);
    }

    public static MainEntityType getSubDataEntityType(String number, Collection<String> properties) {
        return Metadata.entityType(number);
    }
}
