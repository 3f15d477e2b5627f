/* Stand-in for the host platform: a bill conversion rule, read from its rule file
 * (metadata/botp/*.json; format in the README): source and target entity, enabled and default
 * flags, run condition, plug-ins, and the stand-in's own parts of the rule (source and target
 * entry, grouping fields, field mappings). */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

public class ConvertRuleElement {
    private final String id;
    private final LocaleString name;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final boolean enabled;
    private final boolean defRule;
    private CRCondition runCondition;
    private final List<String> plugins = new ArrayList<>();
    private final String sourceEntryKey;
    private final String targetEntryKey;
    private final List<String> groupFields = new ArrayList<>();
    private final Map<String, String> mappings = new LinkedHashMap<>();

    /** Stand-in: the rule as its file describes it. */
    public ConvertRuleElement(JSONObject json) {
        id = json.getString("id");
        name = new LocaleString(json.getString("name"));
        sourceEntityNumber = json.getString("source");
        targetEntityNumber = json.getString("target");
        enabled = !Boolean.FALSE.equals(json.getBoolean("enabled"));
        defRule = Boolean.TRUE.equals(json.getBoolean("default"));
        sourceEntryKey = json.getString("sourceEntry");
        targetEntryKey = json.getString("targetEntry");
        if (json.getJSONArray("plugins") != null) {
            plugins.addAll(json.getJSONArray("plugins").toJavaList(String.class));
        }
        if (json.getJSONArray("group") != null) {
            groupFields.addAll(json.getJSONArray("group").toJavaList(String.class));
        }
        if (json.getJSONObject("mappings") != null) {
            json.getJSONObject("mappings").forEach((k, v) -> mappings.put(k, String.valueOf(v)));
        }
        JSONArray rows = json.getJSONArray("condition");
        if (rows != null && !rows.isEmpty()) {
            FilterCondition fc = new FilterCondition();
            for (Object o : rows) {
                JSONObject r = (JSONObject) o;
                SimpleFilterRow row = new SimpleFilterRow();
                row.setFieldName(r.getString("field"));
                row.setCompareType(r.getString("compare"));
                if (r.getString("logic") != null) {
                    row.setLogic(r.getString("logic"));
                }
                JSONArray values = r.getJSONArray("values");
                for (Object v : values == null ? new JSONArray() : values) {
                    row.getValue().add(new FilterValue(v));
                }
                fc.getFilterRow().add(row);
            }
            runCondition = new CRCondition();
            runCondition.setFilterCondition(fc);
        }
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDefRule() {
        return defRule;
    }

    /** Null when the rule has no condition (it applies to every row). */
    public CRCondition getRunCondition() {
        return runCondition;
    }

    /** Stand-in: the conversion plug-ins' class names, in the order they run. */
    public List<String> getPlugins() {
        return plugins;
    }

    /** Stand-in: the source entry whose rows are converted (null: one row per source bill). */
    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    /** Stand-in: the target entry that gets one row per source row (null: none). */
    public String getTargetEntryKey() {
        return targetEntryKey;
    }

    /** Stand-in: source fields whose equal values put rows into one target bill (empty: one bill per source bill). */
    public List<String> getGroupFields() {
        return groupFields;
    }

    /** Stand-in: target field ("entry.field" for the target entry's) to source field. */
    public Map<String, String> getMappings() {
        return mappings;
    }

    @Override
    public String toString() {
        return id + " " + name;
    }
}
