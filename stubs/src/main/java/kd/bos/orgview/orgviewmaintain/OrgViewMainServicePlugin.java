/* Stand-in for the host platform: the operation service of the org-view maintenance. On "save" each
 * view schema (a new one gets its id first) goes through saveViewSchema, then the org nodes the page
 * added or moved (option "_org_option_params_": lists "_addNode_" and "_updateNode_" of {id,
 * parentid}) are kept in the view's org structure (bos_org_structure); on "delete" the schemas go
 * through deleteViewSchema and their structure rows are dropped. */
package kd.bos.orgview.orgviewmaintain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgViewMainServicePlugin extends AbstractOperationServicePlugIn {
    private static final String SCHEMA = "bos_org_viewschema";
    private static final String STRUCTURE = "bos_org_structure";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if ("save".equals(e.getOperationKey())) {
            for (DynamicObject schema : e.getDataEntities()) {
                if (schema.getLong("id") == 0L) {
                    schema.set("id", ID.genLongId());
                }
                saveViewSchema(schema);
                saveNodes(schema.getLong("id"));
            }
        } else if ("delete".equals(e.getOperationKey())) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject schema : e.getDataEntities()) {
                ids.add(schema.getLong("id"));
            }
            deleteViewSchema(ids);
            DeleteServiceHelper.delete(STRUCTURE, new QFilter[] {new QFilter("view", "in", ids)});
        }
    }

    protected void saveViewSchema(DynamicObject schemaObj) {
        SaveServiceHelper.save(new DynamicObject[] {schemaObj});
    }

    protected void deleteViewSchema(List<Long> schemaIds) {
        DeleteServiceHelper.delete(SCHEMA, new QFilter[] {new QFilter("id", "in", schemaIds)});
    }

    private void saveNodes(long viewId) {
        String params = getOption().getVariableValue("_org_option_params_", "");
        if (params.isEmpty()) {
            return;
        }
        JSONObject nodes = JSON.parseObject(params);
        List<DynamicObject> rows = new ArrayList<>();
        for (String key : new String[] {"_addNode_", "_updateNode_"}) {
            JSONArray list = nodes.getJSONArray(key);
            for (Object n : list == null ? new JSONArray() : list) {
                Map<?, ?> node = (Map<?, ?>) n;
                String id = String.valueOf(node.get("id"));
                if (id.isBlank() || "null".equals(id)) {
                    continue;
                }
                long org = Long.parseLong(id);
                String parent = String.valueOf(node.get("parentid"));
                DynamicObject row = BusinessDataServiceHelper.loadSingle(STRUCTURE, "id,view,org,parent",
                    new QFilter[] {new QFilter("view", "=", viewId), new QFilter("org", "=", org)});
                if (row == null) {
                    row = BusinessDataServiceHelper.newDynamicObject(STRUCTURE);
                    row.set("view_id", viewId);
                    row.set("org_id", org);
                }
                row.set("parent_id", parent.isBlank() || "null".equals(parent) ? null : Long.valueOf(parent));
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
