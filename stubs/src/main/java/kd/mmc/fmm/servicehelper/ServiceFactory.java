/* Stand-in for another application of the host (mmc fmm, manufacturing foundation): its service
 * factory and the process route query this project calls, reading the host entity pdm_route. */
package kd.mmc.fmm.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ServiceFactory {
    public static Object getService(String serviceName) {
        if ("MsProcessRouteQueryService".equals(serviceName)) {
            return new ProcessRouteQueryService();
        }
        throw new IllegalArgumentException("fmm 没有服务 " + serviceName);
    }

    /** The audited, enabled routes of a material's production info in an org, by id (the other dimensions are not kept here). */
    public static class ProcessRouteQueryService {
        public Map<Object, DynamicObject> queryProcessRouteMap(DynamicObject material, DynamicObject org, DynamicObject manuversion,
                                                               DynamicObject auxproperty, DynamicObject requireType, DynamicObject wbs,
                                                               DynamicObject project, DynamicObject tracknumber, Object other) {
            Map<Object, DynamicObject> routes = new LinkedHashMap<>();
            if (material == null || org == null) {
                return routes;
            }
            for (DynamicObject route : BusinessDataServiceHelper.load("pdm_route", "id", new QFilter[] {
                new QFilter("material", "=", material.getPkValue()), new QFilter("createorg", "=", org.getPkValue()),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")})) {
                routes.put(route.getPkValue(), route);
            }
            return routes;
        }
    }
}
