package kd.mpscmm.msplan.mservice.service.check;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * The container check's values in the shared cache: the instance id each child event found, kept
 * for an hour.
 */
public final class CheckRedisUtils {

    private static final String REGION = "msplan_containercheck";

    private static final int TIMEOUT_SECONDS = 3600;

    private CheckRedisUtils() {
    }

    public static String getInsttanceIdKey(String taskId, String uuid) {
        return String.format("containercheck_instanceid_%s_%s", taskId, uuid);
    }

    public static String getCacheValue(String key) {
        Object value = cache().get(key);
        // A missing key returns null. Any other value is returned as its text.
        return value == null ? null : value.toString();
    }

    public static void setCacheValue(String key, String value) {
        // Entries expire after 3600 seconds, so a lookup more than an hour after the child ran
        // finds nothing.
        cache().put(key, value, TIMEOUT_SECONDS);
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
