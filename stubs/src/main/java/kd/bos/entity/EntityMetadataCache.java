/* Stand-in for the host platform: the entity types, built once from the metadata files. */
package kd.bos.entity;

import java.util.Collection;

import kd.bos.standin.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Metadata.entityType(number);
    }

    public static MainEntityType getSubDataEntityType(String number, Collection<String> properties) {
        return Metadata.entityType(number);
    }
}
