/*
 * Reads the plan-scope switch from the plan application's parameters for the current organization.
 * It also gives BOM child rows a default supply organization, warehouse and location from material
 * production info. getDataId turns a Long, a DynamicObject or a numeric String into a Long id, and
 * anything else into 0. The supply-info method uses it so that missing references come out as 0.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 计划范围（供货范围）工具类
 */
public class PlanScopeHelper {
	/** 计划参数所属应用 */
	private static final String MRP_APP_ID = "0MBBBZ1L5IAW";

	private PlanScopeHelper() {
	}

	/**
	 * 计划参数中是否显式启用了计划范围（enableplanscope）
	 */
	public static boolean isEnablePlanScope() {
		Map<String, Object> param = SystemParamServiceHelper
				.loadAppParameterFromCache(new AppParam(MRP_APP_ID, RequestContext.get().getOrgId()));
		Object enable = param.get("enableplanscope");
		// True for "1" or for "true" in any letter case; a missing or other value gives false.
		return enable != null && ("1".equals(enable.toString()) || Boolean.parseBoolean(enable.toString()));
	}

	/**
	 * 批量取BOM子项的默认供货信息：供货组织取物料生产信息的供货组织（没有则取供应组织），仓库、库位取物料生产信息的默认仓库、库位。
	 * 组织间协作类型（interAssistTypeMap）为空时即按上述取值。
	 * @return 分录键-{entrysupplyorg,entrywarehouse,entrylocation}
	 */
	public static Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(
			Map<String, DynamicObject> bomEntryMaps, Map<String, DynamicObject> entrymaterialMap,
			Map<String, DynamicObject> entrymaterialInfoMap, Map<String, DynamicObject> interAssistTypeMap,
			DynamicObject supplyOrg, DynamicObject manuVersion) {
		Map<String, Map<String, Long>> result = new HashMap<>(bomEntryMaps.size());
		// One result per bomEntryMaps key, each looked up by the same key in entrymaterialInfoMap.
		for (String key : bomEntryMaps.keySet()) {
			DynamicObject materialmft = entrymaterialInfoMap.get(key);
			Map<String, Long> info = new HashMap<>(4);
			Long supplyOrgId = supplyOrg == null ? 0L : supplyOrg.getLong("id");
			// The production info's supply organization replaces the passed one only when it is
			// nonzero. Passed 100 with info 0 gives 100, info 200 gives 200, and neither gives 0.
			if (materialmft != null && getDataId(materialmft.get("supplyorgunitid_id")) != 0L) {
				supplyOrgId = getDataId(materialmft.get("supplyorgunitid_id"));
			}
			info.put("entrysupplyorg", supplyOrgId);
			info.put("entrywarehouse", materialmft == null ? 0L : getDataId(materialmft.get("warehouse_id")));
			info.put("entrylocation", materialmft == null ? 0L : getDataId(materialmft.get("location_id")));
			result.put(key, info);
		}
		return result;
	}

	/**
	 * Null and unsupported types give 0, and a non-numeric String throws NumberFormatException.
	 */
	public static Long getDataId(Object dataObj) {
		Long id = 0L;
		if (dataObj instanceof Long) {
			id = (Long) dataObj;
		} else if (dataObj instanceof DynamicObject) {
			DynamicObject data = (DynamicObject) dataObj;
			id = data.getLong("id");
		} else if (dataObj instanceof String) {
			id = Long.valueOf((String) dataObj);
		}
		return id;
	}
}
