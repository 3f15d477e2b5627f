/*
 * Read and write access to the outcome of one entity sync task, shared by the basedata and bill
 * results.
 */
package kd.mpscmm.msplan.mservice.service.datasync.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单个实体同步任务的结果：所属同步历史、快照表（同步标识 -> 新表名）、各快照表的同步行数和任务中的异常。
 */
public interface ICallableResult {

    DynamicObject getHisEntry();

    void setHisEntry(DynamicObject hisEntry);

    /**
     * Keyed by sync tag, with the snapshot table name as the value.
     */
    Map<String, String> getTableNames();

    void setTableNames(Map<String, String> tableNames);

    /**
     * Row count for each snapshot table.
     */
    Map<String, Integer> getRowCounts();

    void setRowCounts(Map<String, Integer> rowCounts);

    Throwable getError();

    void setError(Throwable error);
}
