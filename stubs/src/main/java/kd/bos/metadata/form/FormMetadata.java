/* Stand-in for the host platform: the runtime metadata of a form, built from its metadata file: the
 * header fields, each entry's grid with its fields as columns, and each report list ("reportLists")
 * with the header fields that "listColumns" names as its columns. A control's id is its key. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.control.EntryFieldAp;

public class FormMetadata {
    private final String key;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String number, JSONObject json) {
        this.key = number;
        items.add(new ControlAp<>(number, number, null));
        JSONObject fields = json.getJSONObject("fields");
        for (String field : fields == null ? new ArrayList<String>() : fields.keySet()) {
            items.add(new ControlAp<>(field, field, number));
        }
        addEntries(json.getJSONObject("entries"), number);
        JSONObject lists = json.getJSONObject("reportLists");
        JSONObject columns = json.getJSONObject("listColumns");
        for (String list : lists == null ? new ArrayList<String>() : lists.keySet()) {
            items.add(new ControlAp<>(list, list, number));
            JSONArray cols = columns == null ? null : columns.getJSONArray(list);
            for (Object col : cols == null ? new JSONArray() : cols) {
                items.add(new EntryFieldAp((String) col, (String) col, list));
            }
        }
    }

    private void addEntries(JSONObject entries, String parentId) {
        if (entries == null) {
            return;
        }
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            items.add(new ControlAp<>(e.getKey(), e.getKey(), parentId));
            JSONObject fields = ((JSONObject) e.getValue()).getJSONObject("fields");
            for (String field : fields == null ? new ArrayList<String>() : fields.keySet()) {
                items.add(new EntryFieldAp(field, field, e.getKey()));
            }
            addEntries(((JSONObject) e.getValue()).getJSONObject("entries"), e.getKey());
        }
    }

    public String getKey() {
        return key;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public ControlAp<?> getItem(String id) {
        for (ControlAp<?> item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
