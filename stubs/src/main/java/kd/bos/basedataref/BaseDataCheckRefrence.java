/* Stand-in for the host platform: checks which base data records are referenced by stored records
 * of any entity, through the reference fields (header, entries, multi-select) of every metadata
 * file that point at the base data, in the stand-in's tables; each referenced record gets its first
 * reference (entity, table, column). Every stored row counts, so draft records count too (what
 * setDraftValidReference(true) asks for). */
package kd.bos.basedataref;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.Database;
import kd.bos.standin.Metadata;

public class BaseDataCheckRefrence {
    private boolean draftValidReference;

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType entityType, Object[] pks) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (String number : Metadata.allNumbers()) {
            find(Metadata.entityType(number), number, entityType.getName(), pks, result);
        }
        return result;
    }

    private static void find(DynamicObjectType t, String number, String target, Object[] pks,
                             Map<Object, BaseDataCheckRefrenceResult> result) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MulBasedataProp) {
                if (target.equals(((MulBasedataProp) p).getBaseEntityId()) && p.getAlias() != null) {
                    query(number, p.getAlias(), "fbasedataid", pks, result);
                }
            } else if (p instanceof DynamicCollectionProperty) {
                find(((DynamicCollectionProperty) p).getItemType(), number, target, pks, result);
            } else if (p instanceof BasedataProp && target.equals(((BasedataProp) p).getBaseEntityId())
                && p.getAlias() != null && t.getAlias() != null) {
                query(number, t.getAlias(), p.getAlias(), pks, result);
            }
        }
    }

    private static void query(String number, String table, String column, Object[] pks,
                              Map<Object, BaseDataCheckRefrenceResult> result) {
        for (Object pk : pks) {
            if (result.containsKey(pk)) {
                continue;
            }
            try (PreparedStatement ps = Database.connection().prepareStatement(
                "SELECT 1 FROM " + table + " WHERE " + column + " = ?")) {
                ps.setObject(1, pk);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        result.put(pk, new BaseDataCheckRefrenceResult(new BaseDataRefenceKey(number, table, column)));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
