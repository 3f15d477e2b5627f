/*
 * Mutable holder for the ICallableResult fields, with no checks. Setters keep the references they
 * are given, and getters return them as they are. Every field is null until it is set.
 */
package kd.mpscmm.msplan.mservice.service.datasync.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 同步任务结果（基础资料同步任务的结果，单据同步结果的基类）。
 */
public class CallableResult implements ICallableResult {
    private DynamicObject hisEntry;
    /**
     * Keeps the caller's map, so later changes to that map show here.
     */
    private Map<String, String> tableNames;
    private Map<String, Integer> rowCounts;
    /**
     * Stays null unless setError is called.
     */
    private Throwable error;

    @Override
    public DynamicObject getHisEntry() {
        return hisEntry;
    }

    @Override
    public void setHisEntry(DynamicObject hisEntry) {
        this.hisEntry = hisEntry;
    }

    @Override
    public Map<String, String> getTableNames() {
        return tableNames;
    }

    @Override
    public void setTableNames(Map<String, String> tableNames) {
        this.tableNames = tableNames;
    }

    @Override
    public Map<String, Integer> getRowCounts() {
        return rowCounts;
    }

    @Override
    public void setRowCounts(Map<String, Integer> rowCounts) {
        this.rowCounts = rowCounts;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public void setError(Throwable error) {
        this.error = error;
    }
}
