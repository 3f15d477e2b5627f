/* Stand-in for the host platform's SQL tool: the private columns of the database, which queries may
 * not show (column name in lower case to its table): the columns of the metadata files' fields
 * marked "private": true. */
package kd.bos.base.sql.formplugin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Metadata;

public class DataBaseSystemTableInfo {
    public static Map<String, String> getTableColumnMap() {
        Map<String, String> columns = new HashMap<>();
        for (String number : Metadata.allNumbers()) {
            JSONObject form = Metadata.form(number);
            JSONObject fields = form == null ? null : form.getJSONObject("fields");
            if (fields == null) {
                continue;
            }
            for (String key : fields.keySet()) {
                Object field = fields.get(key);
                if (field instanceof JSONObject && ((JSONObject) field).getBooleanValue("private")) {
                    String column = ((JSONObject) field).getString("column");
                    columns.put((column == null ? "f" + key : column).toLowerCase(Locale.ENGLISH), form.getString("table"));
                }
            }
        }
        return columns;
    }
}
