/* Stand-in for the host platform: finds which of some base data records are referenced by stored
 * records of other entities. It looks through the reference fields (header, entries, sub-entries,
 * multi-select) of every entity's metadata that point at the base data, in the stand-in's tables. */
package kd.bos.servicehelper.basedata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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
        Map<Object, String> result = new HashMap<>();
        for (String number : Metadata.allNumbers()) {
            if ((includeEntities == null || includeEntities.contains(number))
                && (excludeEntities == null || !excludeEntities.contains(number))) {
                find(Metadata.entityType(number), number, entityType.getName(), pks, fieldKey, result);
            }
        }
        return result;
    }

    private static void find(DynamicObjectType t, String number, String target, Object[] pks, String fieldKey,
                             Map<Object, String> result) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MulBasedataProp) {
                if (target.equals(((MulBasedataProp) p).getBaseEntityId()) && match(p, fieldKey)) {
                    query(p.getAlias(), "fbasedataid", number, pks, result);
                }
            } else if (p instanceof DynamicCollectionProperty) {
                find(((DynamicCollectionProperty) p).getItemType(), number, target, pks, fieldKey, result);
            } else if (p instanceof BasedataProp && target.equals(((BasedataProp) p).getBaseEntityId())
                && match(p, fieldKey) && t.getAlias() != null) {
                query(t.getAlias(), p.getAlias(), number, pks, result);
            }
        }
    }

    private static boolean match(IDataEntityProperty p, String fieldKey) {
        return p.getAlias() != null && (fieldKey == null || fieldKey.equals(p.getName()));
    }

    private static void query(String table, String column, String number, Object[] pks, Map<Object, String> result) {
        for (Object pk : pks) {
            if (result.containsKey(pk)) {
                continue;
            }
            try (PreparedStatement ps = Database.connection().prepareStatement(
                "SELECT 1 FROM " + table + " WHERE " + column + " = ?")) {
                ps.setObject(1, pk);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        result.put(pk, number);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
