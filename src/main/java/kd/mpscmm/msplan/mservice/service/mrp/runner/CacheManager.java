/*
 * Hands out the distributed sessionless cache region used for MRP calculation, fetched from the
 * common cache factory on every call.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * MRP 运算的分布式缓存（步骤参数、步骤结果、运算状态）
 */
public class CacheManager {
    private static final String REGION = "mpscmm-msplan-mrpcalc";

    public static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
