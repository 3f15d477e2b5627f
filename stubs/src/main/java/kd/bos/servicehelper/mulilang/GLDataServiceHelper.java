/* Stand-in for the host platform: multi-language data. zh_CN is the only locale here; repairing an
 * entity's data copies each multi-language field's text into its _l table for that locale where a
 * row has none. */
package kd.bos.servicehelper.mulilang;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.id.ID;

public class GLDataServiceHelper {
    public static String getDefaultLocaleId() {
        // Fixed here; the platform returns the default language set for the tenant.
        return "zh_CN";
    }

    public static void repairData(String entity, List<String> fields) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        for (EntityType t : main.getAllEntities().values()) {
            if (t.getAlias() == null) {
                continue;
            }
            String pk = t.getPrimaryKey().getAlias();
            for (String field : fields) {
                if (!(t.getProperty(field) instanceof MuliLangTextProp)) {
                    continue;
                }
                String col = t.getProperty(field).getAlias();
                DB.query(DBRoute.of("scm"), "SELECT " + pk + ", " + col + " FROM " + t.getAlias() + " a WHERE NOT EXISTS (SELECT 1 FROM "
                    + t.getAlias() + "_l b WHERE b." + pk + " = a." + pk + " AND b.flocaleid = 'zh_CN')", rs -> {
                        while (rs.next()) {
                            DB.execute(DBRoute.of("scm"), "INSERT INTO " + t.getAlias() + "_l (fpkid, " + pk + ", flocaleid, " + col
                                + ") VALUES (?, ?, 'zh_CN', ?)", new Object[] {ID.genStringId(), rs.getObject(1), rs.getObject(2)});
                        }
                        return null;
                    });
            }
        }
    }
}
