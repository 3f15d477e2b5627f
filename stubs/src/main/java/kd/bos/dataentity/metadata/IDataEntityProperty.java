/* Stand-in for the host platform: a property of a data entity type (a field, a reference or an entry). */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The database column (for an entry or multi-select base data: its table). */
    String getAlias();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    int getOrdinal();

    boolean isDbIgnore();

    /** The table group of a field kept in an extension table of its entity (none here). */
    default String getTableGroup() {
        return null;
    }
}
