/*
 * Builds entity types whose tables point at snapshot tables and caches them in a map supplied by
 * the caller. get keys the cache by entity number plus the snapshot mapping's hash. build reads
 * the runtime metadata and renames every table that snapshotTable resolves. It then builds the
 * type from the first entity, or falls back to the ordinary type when nothing was renamed.
 */
package kd.mpscmm.msplan.mservice.service.datasync.delegate;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 快照实体类型：按同步标识（"路由.原表" 或 "路由.设置号.原表"，小写）-> 快照表，把实体的表换成快照表后得到的实体类型。
 * 没有任何表被同步的实体保持原实体类型（读现行数据）。类型缓存在给定的 Map 中，键带上快照表映射，换了快照就不会取到旧类型。
 */
public class MsPlanEntityTypeCacheMap {
    private final Map<String, IDataEntityType> cache;
    private final Map<String, String> tagToSnapshotTable;

    public MsPlanEntityTypeCacheMap(Map<String, IDataEntityType> cache, Map<String, String> tagToSnapshotTable) {
        this.cache = cache;
        this.tagToSnapshotTable = tagToSnapshotTable;
    }

    public IDataEntityType get(String entityNumber) {
        // The mapping is read at each call, so after its contents change the key changes too. The
        // old cached type is then no longer returned for that mapping.
        return cache.computeIfAbsent(entityNumber + "#" + tagToSnapshotTable.hashCode(), k -> build(entityNumber));
    }

    private IDataEntityType build(String entityNumber) {
        String id = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        boolean swapped = false;
        for (Entity<?, ?> entity : meta.getEntitys()) {
            // Route and table are matched in lower case, because the mapping keys are lower case.
            String snapshot = snapshotTable(meta.getDBRouteKey(), entity.getTableName());
            if (snapshot != null) {
                // The table names of the metadata read just above are changed in place before the
                // type is built.
                entity.setTableName(snapshot);
                swapped = true;
            }
        }
        // When nothing was renamed, the ordinary type is returned and reads current data.
        return swapped ? meta.getEntitys().get(0).buildDataEntityType() : MetadataServiceHelper.getDataEntityType(entityNumber);
    }

    /** 原表的快照表：先按 "路由.原表" 找，再找任一同步设置下的 "路由.设置号.原表"。 */
    private String snapshotTable(String dbRouteKey, String table) {
        // Entities with an empty table name are never renamed.
        if (StringUtils.isEmpty(table)) {
            return null;
        }
        String route = dbRouteKey.toLowerCase();
        String name = table.toLowerCase();
        String direct = tagToSnapshotTable.get(route + "." + name);
        if (direct != null) {
            return direct;
        }
        // Fallback for keys that carry a setting number. Example: route "scm" and table "t_a"
        // first try "scm.t_a", then any key of the form "scm.<setting>.t_a". The first match in
        // the map's iteration order wins.
        for (Map.Entry<String, String> e : tagToSnapshotTable.entrySet()) {
            String[] parts = e.getKey().split("\\.");
            if (parts.length == 3 && parts[0].equals(route) && parts[2].equals(name)) {
                return e.getValue();
            }
        }
        return null;
    }
}
