/*
 * Looks up data used in customer-specified handling, with one query per method. One method finds
 * the conversion rule and consistency rule type of the best matching consistency plan for a source
 * object. The other groups material ids by material group.
 */
package kd.mpscmm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 客户指定工具类
 */
public class CustomerSpecifiedUtil {

    /**
     * 客户指定适用的一致性配置方案：来源单据为该业务对象、已审核且可用的方案中，规则分类为“C”
     * （客户指定记录打开时所查的分类）的规则类型分录，优先级数值最小者。
     * @param sourceEntity 来源业务对象标识
     * @return botp：转换规则ID，ruletype：一致性规则类型ID；没有适用方案时为空
     */
    public static Map<String, Object> getConsistConfPlanInfo(String sourceEntity) {
        // The map stays empty when no plan matches, so callers have to check whether the keys are
        // present.
        Map<String, Object> info = new HashMap<>(2);
        QFilter qFilter = new QFilter("srcbill", "=", sourceEntity);
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("entryentity.ruletype.ruletype", "=", "C");
        // Sorting by priority and then id, with a limit of 1, returns the row with the smallest
        // priority, and ties go to the lowest plan id. For example, entries with priority 3 and 1
        // give the one with 1.
        DynamicObjectCollection rows = QueryServiceHelper.query("msplan_consistentcfplan",
                "id, entryentity.ruletype ruletype, entryentity.botp botp, entryentity.priority priority",
                new QFilter[]{qFilter}, "priority asc, id asc", 1);
        if (!rows.isEmpty()) {
            DynamicObject row = rows.get(0);
            info.put("botp", row.getString("botp"));
            // ruletype is stored as a Long and botp as a String.
            info.put("ruletype", row.getLong("ruletype"));
        }
        return info;
    }

    /**
     * @param materialGroupIds 物料分类ID
     * @return 物料分类ID与其下物料ID
     */
    public static Map<Long, Set<Long>> getGroup2MaterialMap(Set<Long> materialGroupIds) {
        Map<Long, Set<Long>> group2Mids = new HashMap<>(materialGroupIds.size());
        // An empty set returns an empty map without running a query.
        if (materialGroupIds.isEmpty()) {
            return group2Mids;
        }
        QFilter qFilter = new QFilter("group", "in", materialGroupIds);
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id, group", new QFilter[]{qFilter})) {
            // Groups that have no materials get no key, so the map can have fewer keys than the
            // input set.
            group2Mids.computeIfAbsent(row.getLong("group"), k -> new HashSet<>(4)).add(row.getLong("id"));
        }
        return group2Mids;
    }
}
