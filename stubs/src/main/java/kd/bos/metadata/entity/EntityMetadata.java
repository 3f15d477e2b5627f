/* Stand-in for the host platform: the runtime metadata of an entity, a copy of its metadata file:
 * its entities (the header first, then every entry, sub-entries after their entry) whose table
 * names may be changed before a new entity type is built from it. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class EntityMetadata {
    private final String number;
    private final JSONObject json;
    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public EntityMetadata(String number, JSONObject json) {
        this.number = number;
        this.json = json;
        add(number, json);
    }

    private void add(String key, JSONObject node) {
        entitys.add(new Entity<>(this, key, node));
        JSONObject entries = node.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                add(e.getKey(), (JSONObject) e.getValue());
            }
        }
    }

    public String getKey() {
        return number;
    }

    public String getDBRouteKey() {
        return json.getString("dbRoute") == null ? "scm" : json.getString("dbRoute");
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    /** The fields of the header. */
    public List<EntityItem<?>> getItems() {
        return entitys.get(0).getItems();
    }

    /** A field of any of its entities by id (a field's id is its key here), or null. */
    public EntityItem<?> getItemById(String id) {
        for (Entity<?, ?> e : entitys) {
            for (EntityItem<?> item : e.getItems()) {
                if (item.getKey().equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    JSONObject getJson() {
        return json;
    }
}
