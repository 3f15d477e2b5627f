/*
 * Versions are addressed by id, and running, activating and stopping can be narrowed to one
 * history entry by the hisEntryId overloads. The query methods share fields, filters and an
 * optional order. Their longer forms add a history entry, and then a set id.
 */
package kd.mpscmm.msplan.mservice.datasync.api;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 数据同步服务：数据版本的快照同步、停止、清理，以及按快照读取数据。每个方法返回结果 Map，"ok" 总有值，失败时
 * "ec" 为错误码、"em" 为错误信息。
 */
public interface IMMCDataSyncService {

    Map<String, Object> executeDataQuery(Long versionId, String metaKey, String selectFields, QFilter[] filters,
                                         String orderBys);

    /**
     * Same query as the overload above, without an order clause.
     */
    Map<String, Object> executeDataQuery(Long versionId, String metaKey, String selectFields, QFilter[] filters);

    Map<String, Object> executeDataQueryWithHisVersion(Long versionId, Long hisEntryId, String metaKey,
                                                       String selectFields, QFilter[] filters, String orderBys);

    /**
     * Narrows the history-entry query further by a set id.
     */
    Map<String, Object> executeDataQueryWithHisVersionAndSet(Long versionId, Long hisEntryId, Long setId,
                                                             String metaKey, String selectFields, QFilter[] filters,
                                                             String orderBys);

    Map<String, Object> addDataVersion(Long versionId);

    Map<String, Object> runDataVersion(Long versionId);

    Map<String, Object> runDataVersion(Long versionId, Long hisEntryid);

    Map<String, Object> activeDataVersion(Long versionId, Long hisEntryid, Boolean runFlag, Boolean isfromdb);

    Map<String, Object> stopDataVersion(Long versionId, Long hisEntryID);

    Map<String, Object> stopDataVersion(Long versionId);

    /**
     * Minor versions are numbered by an int within their version, for both activation and removal.
     */
    Map<String, Object> activeMinorDataVersion(Long versionId, int minorVersion);

    Map<String, Object> removeMinorDataVersion(Long versionId, int minorVersion);

    Map<String, Object> queryDataSyncActionStatus(Long versionId);

    Map<String, Object> queryLatestSnapTableName(Long versionId, String dbRouteKey, String tableName);

    Map<String, Object> clearDatas(Long hisEntryId);

    /**
     * Clears several history entries in one call, bounded by start and finish times given as
     * longs.
     */
    Map<String, Object> batchClearDatas(Long[] hisEntryIds, Long startTime, Long finishTime);
}
