/* Stand-in for the host platform: one entity (header, entry or sub-entry) of an entity's runtime
 * metadata: its table, fields and split tables (the stand-in's layout has none). */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.standin.Metadata;

public class Entity<T, I> {
    private final EntityMetadata owner;
    private final String key;
    private final JSONObject node;

    Entity(EntityMetadata owner, String key, JSONObject node) {
        this.owner = owner;
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public String getTableName() {
        return node.getString("table");
    }

    public void setTableName(String tableName) {
        node.put("table", tableName);
    }

    /**
     * Always empty in this stub; the platform lists the split tables set in the entity's metadata.
     */
    public List<SplitTable> getSplitTables() {
        return new ArrayList<>();
    }

    public List<EntityItem<?>> getItems() {
        List<EntityItem<?>> items = new ArrayList<>();
        JSONObject fields = node.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                String type = f.getValue() instanceof String ? (String) f.getValue()
                    : ((JSONObject) f.getValue()).getString("type");
                items.add("muliLangText".equals(type) ? new MuliLangTextField(f.getKey()) : new EntityItem<>(f.getKey()));
            }
        }
        return items;
    }

    /** The entity type built from the metadata as it now stands (with the tables set here). */
    public EntityType buildDataEntityType() {
        MainEntityType main = Metadata.buildType(owner.getKey(), owner.getJson());
        return key.equals(owner.getKey()) ? main : main.getAllEntities().get(key);
    }
}
