/* Stand-in for the host platform: finds which of some base data records are referenced by stored
 * records of other entities. It looks through the reference fields (header, entries, sub-entries,
 * multi-select) of every entity's metadata that point at the base data, in the stand-in's tables. */
package kd.bos.servicehelper.basedata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.Database;
import kd.bos.standin.Metadata;

public class BaseDataRefrenceHelper {
    /**
     * The referenced ones of pks, each with the number of an entity referring to it. Only the
     * entities in includeEntities are looked at (all when null), none in excludeEntities, and only
     * reference fields named fieldKey when one is given.
     */
    public static Map<Object, String> checkRefrenced(BasedataEntityType entityType, Object[] pks, String fieldKey,
                                                     Set<String> includeEntities, Set<String> excludeEntities) {
        Map<Object, String> result = new LinkedHashMap<>();
        references(entityType.getName(), pks, fieldKey, includeEntities, excludeEntities)
            .forEach((pk, key) -> result.put(pk, key.getRefEntityKey()));
        return result;
    }

    /** Stand-in: the first reference (entity, table, column) to each referenced one of pks (see checkRefrenced). */
    public static Map<Object, BaseDataRefenceKey> references(String target, Object[] pks, String fieldKey,
                                                             Set<String> includeEntities, Set<String> excludeEntities) {
        Map<Object, BaseDataRefenceKey> result = new LinkedHashMap<>();
        for (String number : Metadata.allNumbers()) {
            if ((includeEntities == null || includeEntities.contains(number))
                && (excludeEntities == null || !excludeEntities.contains(number))) {
                find(Metadata.entityType(number), number, target, pks, fieldKey, result);
            }
        }
        return result;
    }

    private static void find(DynamicObjectType t, String number, String target, Object[] pks, String fieldKey,
                             Map<Object, BaseDataRefenceKey> result) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MulBasedataProp) {
                if (target.equals(((MulBasedataProp) p).getBaseEntityId()) && match(p, fieldKey)) {
                    query(number, p.getAlias(), "fbasedataid", pks, result);
                }
            } else if (p instanceof DynamicCollectionProperty) {
                find(((DynamicCollectionProperty) p).getItemType(), number, target, pks, fieldKey, result);
            } else if (p instanceof BasedataProp && target.equals(((BasedataProp) p).getBaseEntityId())
                && match(p, fieldKey) && t.getAlias() != null) {
                query(number, t.getAlias(), p.getAlias(), pks, result);
            }
        }
    }

    private static boolean match(IDataEntityProperty p, String fieldKey) {
        return p.getAlias() != null && (fieldKey == null || fieldKey.equals(p.getName()));
    }

    private static void query(String number, String table, String column, Object[] pks,
                              Map<Object, BaseDataRefenceKey> result) {
        for (Object pk : pks) {
            if (result.containsKey(pk)) {
                continue;
            }
            try (PreparedStatement ps = Database.connection().prepareStatement(
                "SELECT 1 FROM " + table + " WHERE " + column + " = ?")) {
                ps.setObject(1, pk);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        result.put(pk, new BaseDataRefenceKey(number, table, column));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
