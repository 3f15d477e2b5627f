/*
 * Result of a bill sync task, which also carries the basedata ids referenced by its snapshot.
 */
package kd.mpscmm.msplan.mservice.service.datasync.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.BasedataEntityType;

/**
 * 单据同步结果：另带单据快照引用到的基础资料（基础资料类型 -> 被引用的 ID），这些基础资料随后一并同步。
 */
public class BillSyncResult extends CallableResult {
    /**
     * Starts empty and is filled through getRelations, which returns this map itself. The sets
     * drop duplicate ids.
     */
    private final Map<BasedataEntityType, Set<Object>> relations = new HashMap<>();

    public Map<BasedataEntityType, Set<Object>> getRelations() {
        return relations;
    }
}
