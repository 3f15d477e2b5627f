/*
 * Keeps per-plan-order text values in the distributed cache region mpscmm-planorder, keyed by a
 * type and a plan order id. The drop-status type is the only type this class exposes. Callers put,
 * read and clear values through the static methods, and each call looks the region up again.
 */
package kd.mpscmm.common.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 计划订单缓存：按类型缓存计划订单的状态（如投放中），键为计划订单id
 */
public class PlanOrderCacheMrg {

	private static final String REGION = "mpscmm-planorder";
	private static final String TYPE_DROPSTATUS = "planorder_dropstatus";

	private PlanOrderCacheMrg() {
	}

	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
	}

	/**
	 * 投放状态缓存类型
	 */
	public static String getType4PlanOrderDropStatus() {
		return TYPE_DROPSTATUS;
	}

	public static String getCache(String type, String id) {
		Object value = cache().get(type, id);
		// A cached value comes back as its toString(); a missing entry gives null.
		return value == null ? null : value.toString();
	}

	public static void putCache(String type, String id, String value) {
		cache().put(type, id, value);
	}

	/**
	 * Ids are removed one at a time, and an empty array removes nothing.
	 */
	public static void clearCaches(String type, String[] ids) {
		for (String id : ids) {
			cache().remove(type, id);
		}
	}
}
