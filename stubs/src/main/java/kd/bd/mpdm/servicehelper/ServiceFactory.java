/* Stand-in for another application of the host (mpdm, manufacturing master data): its service
 * factory and the services this project calls, computed from the stand-in's host entities
 * (bd_materialmftinfo, mpdm_programme, mpdm_manuversion). */
package kd.bd.mpdm.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ServiceFactory {
    public static Object getService(String serviceName) {
        switch (serviceName) {
            case "IPlanScopeHelperService":
                return new PlanScopeHelperService();
            case "IProgrammeService":
                return new ProgrammeService();
            case "IAutoSetManuVersionService":
                return new AutoSetManuVersionService();
            default:
                throw new IllegalArgumentException("mpdm 没有服务 " + serviceName);
        }
    }

    private static List<QFilter> usable(String field, Object orgId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(field, "=", orgId));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        return filters;
    }

    /** Inbound org, warehouse and location of materials: their production info in the org (the entrusting org when given). */
    public static class PlanScopeHelperService {
        public Map<Long, Map<String, Object>> getMaterialInwareInfo(Long orgId, Long entrustOrgId, Set<Long> masterIds) {
            List<QFilter> filters = usable("createorg", entrustOrgId != null && entrustOrgId != 0L ? entrustOrgId : orgId);
            filters.add(new QFilter("masterid", "in", masterIds));
            Map<Long, Map<String, Object>> result = new HashMap<>();
            for (DynamicObject info : BusinessDataServiceHelper.load("bd_materialmftinfo", "id", filters.toArray(new QFilter[0]))) {
                Map<String, Object> inware = new HashMap<>();
                inware.put("inwarorg", info.get("inwarorg_id"));
                inware.put("inwarehouse", info.get("inwarehouse_id"));
                inware.put("inwarelocation", info.get("inwarelocation_id"));
                result.putIfAbsent(info.getLong("masterid_id"), inware);
            }
            return result;
        }
    }

    /** The default production programme of a material in an org (param: org, materielmasterid) and its department. */
    public static class ProgrammeService {
        private DynamicObject programme(Map<String, Object> param) {
            List<QFilter> filters = usable("org", param.get("org"));
            filters.add(new QFilter("material", "=", param.get("materielmasterid")));
            return BusinessDataServiceHelper.loadSingle("mpdm_programme", "id", filters.toArray(new QFilter[0]));
        }

        public Object getDefaultDept(Map<String, Object> param) {
            DynamicObject programme = programme(param);
            return programme == null ? null : programme.getDynamicObject("dept");
        }

        public Object getDefaultProgrammer(Map<String, Object> param) {
            return programme(param);
        }
    }

    /** The production versions in force (param: bizorg, material, bomdate) for each request, by its index and material. */
    public static class AutoSetManuVersionService {
        public Map<Object, Map<Object, Set<DynamicObject>>> getBatchManuVersion(List<Map<String, Object>> params) {
            Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>();
            for (int i = 0; i < params.size(); i++) {
                Map<String, Object> param = params.get(i);
                Date date = (Date) param.get("bomdate");
                List<QFilter> filters = usable("createorg", param.get("bizorg"));
                filters.add(new QFilter("material", "=", param.get("material")));
                filters.add(new QFilter("effectdate", "<=", date));
                filters.add(new QFilter("invaliddate", ">=", date));
                Set<DynamicObject> versions = new LinkedHashSet<>();
                for (DynamicObject v : BusinessDataServiceHelper.load("mpdm_manuversion", "id", filters.toArray(new QFilter[0]))) {
                    versions.add(v);
                }
                if (!versions.isEmpty()) {
                    result.computeIfAbsent(i, k -> new HashMap<>()).put(param.get("material"), versions);
                }
            }
            return result;
        }
    }
}
