/*
 * Sync task for one basedata type. The superclass does the copying, and this class only supplies
 * the filter-to-setting map, the setting id and an empty CallableResult.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.mpscmm.msplan.mservice.service.datasync.model.CallableResult;

/**
 * 基础资料的同步任务：把基础资料（及其分录、多语言表）复制到快照表。同步设置中的基础资料带设置的过滤条件；
 * 只因被单据引用而同步的基础资料没有过滤条件（filters 为空），全部复制，快照标识中的设置号为 0。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BasedataEntitySyncCallable extends AbstractEntitySyncCallable<BasedataEntityType, CallableResult> {

    /**
     * @param creates 本次同步的数据统计行（按同步标识），本任务不需要
     */
    public BasedataEntitySyncCallable(BasedataEntityType bt, DynamicObject newHisEntry, FilterCondition[] filters,
                                      AtomicInteger offset, Map<String, DynamicObject> creates, Map paramMap) {
        super(bt, newHisEntry, filters, offset);
        this.filterMap = paramMap;
        // filters must not be null. The setting id is taken only when the first filter is a key of
        // paramMap. With no filters or no matching entry, settingid keeps whatever the superclass
        // set.
        if (filters.length > 0 && paramMap != null && paramMap.containsKey(filters[0])) {
            this.settingid = (Long) paramMap.get(filters[0]);
        }
    }

    @Override
    protected CallableResult createEmptyResult() {
        // Basedata tasks need no extra result data beyond the plain result.
        return new CallableResult();
    }
}
