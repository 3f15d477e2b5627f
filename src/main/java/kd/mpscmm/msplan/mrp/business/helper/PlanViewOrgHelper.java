/*
 * Gathers the ids of the orgs in the structure of any enabled view schema of tree type 16. One
 * query finds the schemas and a second reads their structure nodes; a set removes duplicate orgs.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划组织视图帮助类
 */
public class PlanViewOrgHelper {
    // 维度组织视图的组织类型ID
    private static final long PLAN_VIEW_TYPE = 16L;

    /**
     * 计划组织视图（组织类型 16 的可用视图方案）的组织结构中的全部组织
     */
    public static Set<Long> getOrgIdsByPlanView() {
        Set<Long> viewIds = new HashSet<>();
        for (DynamicObject view : QueryServiceHelper.query("bos_org_viewschema", "id",
            new QFilter[] {new QFilter("treetypeid", "=", PLAN_VIEW_TYPE), new QFilter("enable", "=", "1")})) {
            viewIds.add(view.getLong("id"));
        }
        Set<Long> orgIds = new HashSet<>();
        // With no matching schema the structure query is skipped, so the in filter never gets an
        // empty set and the result is an empty set.
        if (viewIds.isEmpty()) {
            return orgIds;
        }
        for (DynamicObject node : QueryServiceHelper.query("bos_org_structure", "org",
            new QFilter[] {new QFilter("view", "in", viewIds)})) {
            orgIds.add(node.getLong("org"));
        }
        return orgIds;
    }
}
