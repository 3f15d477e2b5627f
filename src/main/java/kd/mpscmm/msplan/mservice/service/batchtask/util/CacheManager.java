package kd.mpscmm.msplan.mservice.service.batchtask.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * The shared (distributed) cache values of one batch task, seen by the master and by the nodes
 * that run its children: the fail and interrupt flags, the fail message, the master's keep-alive.
 * Values without time-out are kept under the task's calc id and go with removeAll; a value with a
 * time-out is kept under a key of its own and expires by itself.
 */
public class CacheManager {

    private static final String REGION = "msplan_batchtask";

    private final String calcId;

    private final DistributeSessionlessCache cache;

    public CacheManager(String calcId) {
        this.calcId = calcId;
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    public void put(String key, String value) {
        // Stored as a field of the calcId entry, which is why removeAll clears all of these at
        // once.
        cache.put(calcId, key, value);
    }

    public void put(String key, String value, int timeoutSeconds) {
        cache.put(calcId + "_" + key, value, timeoutSeconds);
    }

    public String get(String key) {
        // Tries the grouped field first, then the timed key, so a name stored both ways returns
        // the grouped value.
        Object value = cache.get(calcId, key);
        if (value == null) {
            value = cache.get(calcId + "_" + key);
        }
        // Null when absent; callers compare with "1".equals, so absence reads as not set.
        return value == null ? null : value.toString();
    }

    public void removeAll() {
        cache.remove(calcId);
    }
}
