/*
 * Runs the data-sync operations for data versions: queries over snapshot data, starting and
 * stopping a sync run, progress reporting, snapshot table lookup and dropping snapshot tables.
 * Every interface call except the two runDataVersion overloads and activeDataVersion goes through
 * callImpl, so a failure comes back as a map with ok=false rather than as an exception. Starting a
 * run takes a lock key in the shared distributed cache, then appends and saves a history entry,
 * sets an executor flag and hands the work to two background runnables. Stopping removes the lock
 * key, the executor flag and the step-log key, then marks the history rows still in status A as C
 * with SQL. The status query reads the newest history entry and its detail rows and returns them
 * with a computed progress value.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.datasync.api.IMMCDataSyncService;
import kd.mpscmm.msplan.mservice.service.datasync.func.DataSyncHistoryUpdater;
import kd.mpscmm.msplan.mservice.service.datasync.func.DataSyncRunnable;

public class MMCDataSyncService implements IMMCDataSyncService {
    private static Log logger = LogFactory.getLog(MMCDataSyncService.class);

    private static CacheFactory fac = CacheFactory.getCommonCacheFactory();
    /**
     * Static, so all instances share it. It holds three kinds of keys per version: "<id>_lock" for
     * the lock, a hash "<id>" with field "executor" for a running sync, and "<id>.execution" for
     * the current step text.
     */
    private static DistributeSessionlessCache cache = fac.getDistributeSessionlessCache("MMC-DATASYNC");

    /**
     * Route for the history, detail and syncinfo tables. Several methods build an equal new
     * DBRoute("scm") inline instead of using this field.
     */
    private static final DBRoute mmcRoute = new DBRoute("scm");

    /**
     * Catches Throwable, including Errors, logs it and returns ok=false, ec "99999" and a message
     * with the exception class and text. Callers therefore get a result map even when a
     * KDBizException is thrown on purpose, for example by queryLatestSnapTableNameImpl.
     */
    private Map<String, Object> callImpl(FuncImpl impl) {
        try {
            return impl.apply();
        } catch (Throwable e) {
            logger.error("mmc-datasync, system failed", e);
            HashMap<String, Object> ret = new HashMap<String, Object>();
            ret.put("ok", Boolean.FALSE);
            ret.put("ec", "99999");
            ret.put("em", "mmc-datasync, system-failed, class: " + e.getClass().getName()
                    + ", msg: " + e.getMessage());
            return ret;
        }
    }

    @Override
    public Map<String, Object> executeDataQuery(Long versionId, String metaKey, String selectFields, QFilter[] filters,
                                                String orderBys) {
        return callImpl(() -> executeDataQueryImpl(versionId, metaKey, selectFields, filters, orderBys));
    }

    @Override
    public Map<String, Object> executeDataQuery(Long versionId, String metaKey, String selectFields, QFilter[] filters) {
        // Same as the overload above, with null passed for orderBys.
        return callImpl(() -> executeDataQueryImpl(versionId, metaKey, selectFields, filters, null));
    }

    @Override
    public Map<String, Object> executeDataQueryWithHisVersion(Long versionId, Long hisEntryId,
                                                              String metaKey, String selectFields, QFilter[] filters,
                                                              String orderBys) {
        // Unlike executeDataQuery, there is no check that a history entry exists before the
        // visitor is called. The result's "id" is the cache id of the DataSet, which the caller
        // uses to read the rows.
        return callImpl(() -> {
            Map<String, Object> ret = new HashMap<String, Object>();
            DataSet ds = new MMCSnapDataVisitor().localFastDataVisitMegreDatas(versionId, hisEntryId, metaKey, selectFields, filters, orderBys);
            ret.put("ok", Boolean.TRUE);
            ret.put("id", ds.cache(new CacheHint()).getCacheId());
            return ret;
        });
    }

    @Override
    public Map<String, Object> executeDataQueryWithHisVersionAndSet(Long versionId, Long hisEntryId, Long setId,
                                                                    String metaKey, String selectFields, QFilter[] filters,
                                                                    String orderBys) {
        return callImpl(() -> {
            Map<String, Object> ret = new HashMap<String, Object>();
            // Passes setId through to the visitor, so the query can be narrowed to one sync
            // setting of the given history entry.
            DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, hisEntryId, setId, metaKey, selectFields, filters, orderBys);
            ret.put("ok", Boolean.TRUE);
            ret.put("id", ds.cache(new CacheHint()).getCacheId());
            return ret;
        });
    }

    /**
     * Returns ok=false with ec "10002" when the version has no history entry for
     * loadLatestHisEntry to find. Otherwise it caches the visitor's DataSet and returns its cache
     * id under "id".
     */
    private Map<String, Object> executeDataQueryImpl(Long versionId, String metaKey, String selectFields,
                                                     QFilter[] filters, String orderBys) {
        Map<String, Object> ret = new HashMap<String, Object>();

        DynamicObject hisEntry = MMCSnapDataVisitor.loadLatestHisEntry(versionId);
        if (hisEntry == null) {
            ret.put("ok", Boolean.FALSE);
            ret.put("ec", "10002");
            ret.put("em", ResManager.loadKDString("未找到可用的历史版本。", "MMCDataSyncService_0", "mpscmm-msplan-mservice", new Object[0]));
            return ret;
        }

        // hisEntryId is passed as null here; the entry loaded above is used only as the existence
        // check.
        DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, metaKey, selectFields, filters, orderBys);
        ret.put("ok", Boolean.TRUE);
        ret.put("id", ds.cache(new CacheHint()).getCacheId());
        return ret;
    }

    @Override
    public Map<String, Object> addDataVersion(Long versionId) {
        return callImpl(() -> addDataVersionImpl(versionId));
    }

    @Override
    public Map<String, Object> runDataVersion(Long versionId) {
        Map<String, Object> resultMap = new HashMap<>(2);
        // The result of the sync start is discarded, so the caller gets only "logId", which equals
        // versionId, whether or not the start succeeded.
        callImpl(() -> addDataVersionImpl(versionId));
        resultMap.put("logId", versionId);
        return resultMap;
    }

    @Override
    public Map<String, Object> runDataVersion(Long versionId, Long hisEntryid) {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Object> activeDataVersion(Long versionId, Long hisEntryid, Boolean runFlag, Boolean isfromdb) {
        Map<String, Object> rsMap = new HashMap<>(2);
        rsMap.put("logId", versionId);
        rsMap.put("entryIndex", 0);
        if(runFlag) {
            // Success maps from addDataVersionImpl hold only "ok". Both its failure maps and
            // callImpl's failure map also hold "em", so the check below detects any failure. On
            // failure it sets entryIndex -1 and copies em into errorMsg.
            Map<String, Object> ret = callImpl(() -> addDataVersionImpl(versionId, isfromdb));
            if (ret.containsKey("ok") && ret.containsKey("em")) {
                rsMap.put("entryIndex", -1);
                rsMap.put("errorMsg", ret.get("em"));
                return rsMap;
            }
        } else {
            if (Objects.nonNull(hisEntryid) && !Objects.equals(hisEntryid, 0L)) {
            }
        }
        return rsMap;
    }

    /**
     * Starts a sync run. It takes the lock, refuses if a run is still active, appends a new
     * history entry with status A, renumbers seq, sets the executor flag, saves the version, and
     * then starts the sync runnable and the history updater in the background.
     */
    private Map<String, Object> addDataVersionImpl(Long versionId, Boolean isfromdb) {
        Map<String, Object> ret = new HashMap<String, Object>();

        // The lock exists when the "<id>_lock" key is present. A key still present from an earlier
        // call makes this return ec "10000" until releasLock removes it.
        if (!tryLock(versionId)) {
            ret.put("ok", Boolean.FALSE);
            ret.put("ec", "10000");
            ret.put("em", ResManager.loadKDString("版本被锁定，请释放版本锁后进行数据同步。", "MMCDataSyncService_1",
                    "mpscmm-msplan-mservice", new Object[0]));
            return ret;
        }

        DynamicObject dataVer = BusinessDataServiceHelper.loadSingle(versionId, "msplan_ds_version");

        DynamicObjectCollection hisEntrys = dataVer.getDynamicObjectCollection("hisentity");
        if (!hisEntrys.isEmpty()) {
            // Sorting first makes index 0 in the check below the entry that
            // DataVersionSyncHisEntrySorter places first.
            hisEntrys.sort(new DataVersionSyncHisEntrySorter());
        }
        // Refuses with ec "10001" only when the first entry is in status A and the executor flag
        // is still in the cache. An entry left in A after the flag expired or was removed does not
        // block a new run.
        if (!hisEntrys.isEmpty() && "A".equals(hisEntrys.get(0).getString("syncstatus"))
                && exist(versionId)) {
            ret.put("ok", Boolean.FALSE);
            ret.put("ec", "10001");
            ret.put("em", ResManager.loadKDString("数据版本同步中，请等待本次同步完成再进行后续操作。", "MMCDataSyncService_2",
                    "mpscmm-msplan-mservice", new Object[0]));
            return ret;
        }

        DynamicObject newHisEntry = (DynamicObject) hisEntrys.getDynamicObjectType().createInstance();
        // The sync number is the version number plus the new entry's 1-based count. For example,
        // number "V1" with 3 existing entries gives "V1_4".
        newHisEntry.set("sycnno", String.format("%s_%s", dataVer.getString("number"), hisEntrys.size() + 1));
        newHisEntry.set("startdatetime", System.currentTimeMillis());
        newHisEntry.set("syncstatus", "A");
        newHisEntry.set("executor", RequestContext.get().getCurrUserId());

        // Copies the version's last modifier and modify time into the entry, recording which edit
        // of the version this run used.
        newHisEntry.set("versioneditor", dataVer.get("modifier"));
        newHisEntry.set("versionedittime", dataVer.get("modifytime"));
        // isfromdb is set only when the flag is true. Otherwise the field keeps the value the new
        // instance was created with.
        if(isfromdb) {
            newHisEntry.set("isfromdb", true);
        }

        // The new entry is sorted in with the others and seq is then rewritten from 0 in the
        // sorted order. This keeps seq contiguous whatever position the sorter gives the new
        // entry.
        hisEntrys.add(newHisEntry);
        hisEntrys.sort(new DataVersionSyncHisEntrySorter());
        int i = 0;
        for (DynamicObject entry : hisEntrys) {
            entry.set("seq", i++);
        }

        // The flag is set before the save and before the runnables start, so exist() already
        // reports a running sync while they work.
        regist(versionId);

        BusinessDataWriter.save(dataVer.getDataEntityType(), new Object[]{dataVer});

        // Each task name contains the versionId and is passed to executeOnceIncludeRequestContext.
        // The sync work receives the saved version and its new entry; the history updater receives
        // only the version.
        ThreadPools.executeOnceIncludeRequestContext("mmc-datasync-" + versionId, new DataSyncRunnable(dataVer, newHisEntry));
        ThreadPools.executeOnceIncludeRequestContext("mmc-datasync-log-saver-" + versionId, new DataSyncHistoryUpdater(dataVer));

        ret.put("ok", Boolean.TRUE);
        return ret;
    }

    /**
     * Mirrors the overload above step for step, except that it never sets isfromdb.
     */
    private Map<String, Object> addDataVersionImpl(Long versionId) {
        Map<String, Object> ret = new HashMap<String, Object>();

        if (!tryLock(versionId)) {
            ret.put("ok", Boolean.FALSE);
            ret.put("ec", "10000");
            ret.put("em", ResManager.loadKDString("版本被锁定，请释放版本锁后进行数据同步。", "MMCDataSyncService_1",
                    "mpscmm-msplan-mservice", new Object[0]));
            return ret;
        }

        DynamicObject dataVer = BusinessDataServiceHelper.loadSingle(versionId, "msplan_ds_version");

        DynamicObjectCollection hisEntrys = dataVer.getDynamicObjectCollection("hisentity");
        if (!hisEntrys.isEmpty()) {
            hisEntrys.sort(new DataVersionSyncHisEntrySorter());
        }
        if (!hisEntrys.isEmpty() && "A".equals(hisEntrys.get(0).getString("syncstatus"))
                && exist(versionId)) {
            ret.put("ok", Boolean.FALSE);
            ret.put("ec", "10001");
            ret.put("em", ResManager.loadKDString("数据版本同步中，请等待本次同步完成再进行后续操作。", "MMCDataSyncService_2",
                    "mpscmm-msplan-mservice", new Object[0]));
            return ret;
        }

        DynamicObject newHisEntry = (DynamicObject) hisEntrys.getDynamicObjectType().createInstance();
        newHisEntry.set("sycnno", String.format("%s_%s", dataVer.getString("number"), hisEntrys.size() + 1));
        newHisEntry.set("startdatetime", System.currentTimeMillis());
        newHisEntry.set("syncstatus", "A");
        newHisEntry.set("executor", RequestContext.get().getCurrUserId());

        newHisEntry.set("versioneditor", dataVer.get("modifier"));
        newHisEntry.set("versionedittime", dataVer.get("modifytime"));

        hisEntrys.add(newHisEntry);
        hisEntrys.sort(new DataVersionSyncHisEntrySorter());
        int i = 0;
        for (DynamicObject entry : hisEntrys) {
            entry.set("seq", i++);
        }

        regist(versionId);

        BusinessDataWriter.save(dataVer.getDataEntityType(), new Object[]{dataVer});

        ThreadPools.executeOnceIncludeRequestContext("mmc-datasync-" + versionId, new DataSyncRunnable(dataVer, newHisEntry));
        ThreadPools.executeOnceIncludeRequestContext("mmc-datasync-log-saver-" + versionId, new DataSyncHistoryUpdater(dataVer));

        ret.put("ok", Boolean.TRUE);
        return ret;
    }

    @Override
    public Map<String, Object> stopDataVersion(Long versionId, Long hisEntryID) {
        return callImpl(() -> stopDataVersionImpl(versionId, hisEntryID));
    }

    /**
     * Removes the lock, the executor flag and the step text first. After that, tryLock and the
     * in-progress check in addDataVersionImpl no longer block a new run, even if the background
     * work is still going.
     */
    private Map<String, Object> stopDataVersionImpl(Long versionId, Long hisEntryID) {
        releasLock(versionId);
        StringBuilder sql = new StringBuilder();
        Long hisEntryId = hisEntryID;

        sql.setLength(0);
        // Only rows still in status A become C, so entries that have already finished keep their
        // final status. hisEntryId is appended as text, so a null id produces "fentryid = null",
        // which matches no row.
        sql.append("update t_msplan_dv_hisentry set fsyncstatus = 'C' where fsyncstatus = 'A' and fentryid = ")
                .append(hisEntryId);
        DB.execute(mmcRoute, sql.toString());

        sql.setLength(0);
        sql.append("update t_msplan_dv_detail set fhisstatus = 'C' where fhisstatus = 'A' and fentryid = ")
                .append(hisEntryId);
        DB.execute(mmcRoute, sql.toString());

        // Reloads the version and clears its cached copy, so readers of the base data see the
        // status rows just changed by SQL.
        BaseDataServiceHelper.clearCache(BusinessDataServiceHelper.loadSingle(versionId, "msplan_ds_version"));

        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("ok", Boolean.TRUE);
        return ret;
    }

    @Override
    public Map<String, Object> activeMinorDataVersion(Long versionId, int minorVersion) {
        return callImpl(() -> activeMinorDataVersionImpl(versionId, minorVersion));
    }

    private Map<String, Object> activeMinorDataVersionImpl(Long versionId, int minorVersion) {
        Map<String, Object> ret = new HashMap<String, Object>();

        return ret;
    }

    @Override
    public Map<String, Object> removeMinorDataVersion(Long versionId, int minorVersion) {
        return callImpl(() -> removeMinorDataVersionImpl(versionId, minorVersion));
    }

    private Map<String, Object> removeMinorDataVersionImpl(Long versionId, int minorVersion) {
        Map<String, Object> ret = new HashMap<String, Object>();

        return ret;
    }

    @Override
    public Map<String, Object> queryDataSyncActionStatus(Long versionId) {
        return callImpl(() -> queryDataSyncActionStatusImpl(versionId));
    }

    /**
     * Builds desc with status, entrys, progress and current for the newest history entry. When the
     * version has no history entry, desc holds only status "N".
     */
    private Map<String, Object> queryDataSyncActionStatusImpl(Long versionId) {
        Map<String, Object> ret = new HashMap<String, Object>();

        Map<String, Object> desc = new HashMap<>();
        ret.put("desc", desc);

        StringBuilder sql = new StringBuilder();
        // TOP 1 with a descending start time picks the most recently started history entry.
        sql.append("SELECT TOP 1 fentryid, fsyncstatus FROM t_msplan_dv_hisentry WHERE fid = ").append(versionId);
        sql.append(" ORDER BY fstartdatetime DESC");

        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), mmcRoute, sql.toString())) {
            if (ds.hasNext()) {
                sql.setLength(0);

                Row row = ds.next();
                Long hisEntryId = row.getLong("fentryid");
                String syncStatus = row.getString("fsyncstatus");

                desc.put("status", syncStatus);

                sql.append("SELECT fdetailid, fhissettings, fhisentity, fhisstatus, fhisstarttime, fhisfinishtime")
                        .append(" FROM t_msplan_dv_detail")
                        .append(" WHERE fentryid = ").append(hisEntryId);

                try (DataSet entryDs = DB.queryDataSet(this.getClass().getName(), mmcRoute, sql.toString())) {
                    List<Map<String, Object>> entrys = new ArrayList<>(1);
                    int notFinishCount = 0;
                    while (entryDs.hasNext()) {
                        Map<String, Object> entry = new HashMap<>();

                        Row next = entryDs.next();

                        entry.put("detailid", next.getLong("fdetailid"));
                        entry.put("hissettings", next.getLong("fhissettings"));
                        entry.put("hisentity", next.getString("fhisentity"));
                        String status = next.getString("fhisstatus");
                        entry.put("hisstatus", status);
                        // Only status A counts as unfinished. Any other status, including C set by
                        // a stop, counts as finished when progress is computed.
                        if ("A".equals(status)) {
                            notFinishCount++;
                        }

                        // Start and finish times are returned as epoch milliseconds and are left
                        // out of the entry while the column is null.
                        Timestamp start = next.getTimestamp("fhisstarttime");
                        if (start != null) {
                            entry.put("hisstarttime", start.getTime());
                        }

                        Timestamp end = next.getTimestamp("fhisfinishtime");
                        if (end != null) {
                            entry.put("hisfinishtime", end.getTime());
                        }

                        entrys.add(entry);
                    }

                    // The remainder of 100 / allCount is credited up front so that a finished run reaches 100.
                    int allCount = entrys.size();
                    int progress;
                    if (allCount > 0) {
                        int item = 100 / allCount;
                        int start = 100 - item * allCount;
                        // With 3 details, item is 33 and start is 1. Two finished details give 1 +
                        // 66 = 67, and three give 100. With 7 details, item is 14 and start is 2,
                        // so all finished gives 2 + 98 = 100.
                        progress = start + ((allCount - notFinishCount) * item);
                    } else {
                        progress = 0;
                    }

                    desc.put("entrys", entrys);
                    desc.put("progress", progress);
                    // The step text written by refreshStepLogString. It is null when nothing was
                    // written or releasLock has removed the key.
                    desc.put("current", cache.get(getExecutionLogKey(versionId)));
                }
            } else {
                desc.put("status", "N");
            }
        }

        ret.put("ok", Boolean.TRUE);
        return ret;
    }

    @Override
    public Map<String, Object> queryLatestSnapTableName(Long versionId, String dbRouteKey, String tableName) {
        return callImpl(() -> queryLatestSnapTableNameImpl(versionId, dbRouteKey, tableName));
    }

    /**
     * Maps a source table to the snapshot table that the newest history entry wrote for it, read
     * from ftextfield in t_msplan_dv_syncinfo.
     */
    private Map<String, Object> queryLatestSnapTableNameImpl(Long versionId, String dbRouteKey, String tableName) {
        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("ok", Boolean.TRUE);

        DynamicObject hisEntry = MMCSnapDataVisitor.loadLatestHisEntry(versionId);
        if (hisEntry == null) {
            // With no history entry the map holds only ok=true and no "tableName" key, so callers
            // must handle a missing name.
            return ret;
        }

        // fsyncentitytag is "route.table", or "route.setting.table" for a run of a sync setting.
        String oldTableName = dbRouteKey + "." + tableName;

        StringBuilder sql = new StringBuilder();
        sql.append("select fsyncentitytag, ftextfield from t_msplan_dv_syncinfo");
        sql.append(" where fentryid = ").append(hisEntry.getLong("id"));
        // Bound parameters match either the exact tag or the same route and table with one setting
        // segment between them. For example, route "scm" and table "t_a" match "scm.t_a" and
        // "scm.x.t_a".
        sql.append(" and (fsyncentitytag = ? or fsyncentitytag like ?) ");
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sql.toString(),
                new Object[]{oldTableName, dbRouteKey + ".%." + tableName})) {
            if (ds.hasNext()) {
                // Only the first matching row is used; any further matches are ignored.
                tableName = ds.next().getString("ftextfield");
            } else {
                DynamicObject version = (DynamicObject) hisEntry.getParent();
                String msg = String.format("SYNC_TABLE_NOT_FOUND, ver: %s, oldRoute: %s, oldTable: %s",
                        version.getString("number"), dbRouteKey, tableName);
                // Thrown inside callImpl, so the caller receives ok=false, ec "99999" and this
                // message rather than the exception.
                throw new KDBizException(msg);
            }
        }

        ret.put("tableName", tableName);
        return ret;
    }

    @Override
    public Map<String, Object> clearDatas(Long hisEntryId) {
        return callImpl(() -> clearDatasImpl(hisEntryId));
    }

    /**
     * Drops every snapshot table recorded for one history entry, together with its "_l" table. It
     * is public and not wrapped by callImpl, so a failing query here throws to the direct caller.
     */
    public Map<String, Object> clearDatasImpl(Long hisEntryId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select fsyncentitytag, ftextfield from t_msplan_dv_syncinfo");
        sql.append(" where fentryid = ").append(hisEntryId);

        Set<String> tables = new HashSet<>();
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sql.toString())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String oldTableName = row.getString("fsyncentitytag");
                String tableName = row.getString("ftextfield");
                // Rows without a snapshot table name have nothing to drop.
                if (StringUtils.isEmpty(tableName)) {
                    continue;
                }

                // The route key is the text of the tag before its first dot, so "scm.x.t_a" gives
                // "scm". Collecting the pairs in a set drops each table at most once.
                String dbRouteKey = oldTableName.split("\\.")[0];
                tables.add(dbRouteKey + "." + tableName);
            }
        }

        for (Iterator<String> iter = tables.iterator(); iter.hasNext(); ) {
            String next = iter.next();
            // splits[1] is the whole table name only while ftextfield contains no dot.
            String[] splits = next.split("\\.");
            String dbRouteKey = splits[0];
            String tableName = splits[1];
            // When the drop on the recorded route fails, the same table is tried once more on
            // route "scm". A second failure is only logged.
            if (!dropTable(dbRouteKey, tableName)) {
                dropTable("scm", tableName);
            }
        }

        HashMap<String, Object> ret = new HashMap<String, Object>();
        ret.put("ok", Boolean.TRUE);
        return ret;
    }

    @Override
    public Map<String, Object> batchClearDatas(Long[] hisEntryIds, Long startTime, Long finishTime) {
        return callImpl(() -> batchClearDatasImpl(hisEntryIds, startTime, finishTime));
    }

    private static long TS_20201231 = 1612022400000L;

    /**
     * Ids take precedence: when hisEntryIds is non-null the time span is only logged. With no ids
     * and a missing bound nothing is dropped, yet ok=true is still returned.
     */
    public Map<String, Object> batchClearDatasImpl(Long[] hisEntryIds, Long startTime, Long finishTime) {
        if (hisEntryIds != null) {
            logger.warn(String.format("mmc-datasync-batch-table-clear, startTime: %s, finishTime: %s",
                    startTime, finishTime));
            for (Long hisEntryId : hisEntryIds) {
                clearDatasImpl(hisEntryId);
            }
        } else if (startTime != null && finishTime != null) {
            dropTableByTimeSpan(startTime, finishTime);
        }

        HashMap<String, Object> ret = new HashMap<String, Object>();
        ret.put("ok", Boolean.TRUE);
        return ret;
    }

    /**
     * Drops snapshot tables whose names carry a number between min and max, on every route used by
     * versions that have a history entry started inside the span. Each table's "_l" companion is
     * dropped as well.
     */
    private void dropTableByTimeSpan(Long startTime, Long finishTime) {
        Map<String, Set<String>> dropTables = new HashMap<>();

        // Snapshot table names carry seconds elapsed since TS_20201231.
        long min = (startTime - TS_20201231) / 1000;
        long max = (finishTime - TS_20201231) / 1000;

        List<QFilter> filters = new ArrayList<>();
        // Both bounds are inclusive and are applied to the history entry start time, not to the
        // tables' own creation.
        QFilter startFilter = new QFilter("hisentity.startdatetime", ">=", new Date(startTime));
        filters.add(startFilter);
        QFilter endFilter = new QFilter("hisentity.startdatetime", "<=", new Date(finishTime));
        filters.add(endFilter);
        ORM orm = ORM.create();
        Set<String> usedDBRouteKeys = new HashSet<>();
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), "msplan_ds_version",
                "id, hisentity.tblsubentryentity.syncentity", filters.toArray(new QFilter[0]))) {

            while (ds.hasNext()) {
                Row row = ds.next();
                String syncEntity = row.getString("hisentity.tblsubentryentity.syncentity");
                if (syncEntity == null) {
                    continue;
                }

                // Tags with fewer than two dot-separated parts are skipped. The first part of each
                // remaining tag is kept once as a route key.
                String[] parts = syncEntity.split("\\.");
                if (parts.length < 2) {
                    continue;
                }
                if (usedDBRouteKeys.contains(parts[0])) {
                    continue;
                }

                usedDBRouteKeys.add(parts[0]);
            }
        }

        for (String dbRouteKey : usedDBRouteKeys) {
            Set<String> tables = dropTables.get(dbRouteKey);
            if (tables == null) {
                dropTables.put(dbRouteKey, tables = new HashSet<>());
            }

            // The pattern lists both lower- and upper-case prefixes so that either spelling in the
            // catalog matches.
            String sql = "SELECT TABLE_NAME FROM KSQL_USERTABLES WHERE TABLE_NAME like 't_mmc_dc_%' or TABLE_NAME LIKE 'T_MMC_DC_%';";
            try (DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute(dbRouteKey), sql)) {
                while (ds.hasNext()) {
                    String tableName = ds.next().getString(0);
                    if (isNeedDrop(tableName, min, max)) {
                        tables.add(tableName);
                    }
                }
            } catch (Throwable e) {
                logger.warn(String.format("mmc-datasync-batch， failed to load table names from KSQL_USERTABLS, dbRouteKey: %s, ",
                        dbRouteKey));

                // When the KSQL catalog cannot be read, the information_schema of the "scm" route
                // is scanned instead. That scan covers every schema visible there and runs again
                // for each route key whose first query fails; the sets absorb the repeats.
                sql = "SELECT TABLE_SCHEMA, TABLE_NAME FROM information_schema.tables WHERE TABLE_NAME like 't_mmc_dc_%' or TABLE_NAME LIKE 'T_MMC_DC_%';";
                try (DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sql)) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        dbRouteKey = row.getString("TABLE_SCHEMA");
                        // The route key is taken as the schema name after its last underscore. A
                        // schema name without an underscore is used whole.
                        dbRouteKey = dbRouteKey.substring(dbRouteKey.lastIndexOf('_') + 1);
                        tables = dropTables.get(dbRouteKey);
                        if (tables == null) {
                            dropTables.put(dbRouteKey, tables = new HashSet<>());
                        }

                        String tableName = row.getString("TABLE_NAME");
                        if (isNeedDrop(tableName, min, max)) {
                            tables.add(tableName);
                        }
                    }
                } catch (Throwable ex) {
                    logger.warn("mmc-datasync-batch， failed to load table names from MYSQL sys schema.");
                }
            }
        }

        // Each drop has its own try, so one failed table does not stop the others, and a failed
        // main drop still lets the "_l" drop run.
        final String dropSql = "DROP TABLE %s;";
        for (Map.Entry<String, Set<String>> entry : dropTables.entrySet()) {
            DBRoute route = new DBRoute(entry.getKey());
            for (String tableName : entry.getValue()) {
                try {
                    DB.execute(route, String.format(dropSql, tableName));
                } catch (Throwable e) {
                    logger.warn(String.format("mmc-datasync-batch, failed to drop table, db: %s, table: %s.", entry.getKey(), tableName), e);
                }
                try {
                    DB.execute(route, String.format(dropSql, tableName + "_l"));
                } catch (Throwable e) {
                    logger.warn(String.format("mmc-datasync-batch, failed to drop multilang table, db: %s, table: %s.", entry.getKey(), tableName), e);
                }
            }
        }
    }

    /**
     * Lower-cases the name, strips the "t_mmc_dc_" prefix and parses the text up to the next
     * underscore as a number, then tests it against the inclusive range. For example,
     * "T_MMC_DC_12345_a" gives 12345 and is dropped when min <= 12345 <= max.
     */
    private boolean isNeedDrop(String tableName, long min, long max) {
        tableName = tableName.toLowerCase(Locale.ENGLISH);

        if (tableName.startsWith("t_mmc_dc_")) {
            tableName = tableName.substring("t_mmc_dc_".length());
            int idx = tableName.indexOf('_');
            // No underscore after the prefix, or one right at its start, gives false. So does text
            // that is not a number.
            if (idx > 0) {
                tableName = tableName.substring(0, idx);
                try {
                    long act = Long.parseLong(tableName);
                    return min <= act && act <= max;
                } catch (Throwable e) {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Returns true only when the main table was dropped. The "_l" drop is attempted either way,
     * and its outcome does not affect the result.
     */
    private boolean dropTable(String dbRouteKey, String tableName) {
        boolean ret = false;

        String dropSql = "DROP TABLE %s;";
        try {
            DB.execute(new DBRoute(dbRouteKey), String.format(dropSql, tableName));
            ret = true;
        } catch (Throwable e) {
            logger.warn(String.format("mmc-datasync, failed to drop table, db: %s, table: %s.", dbRouteKey, tableName), e);
        }

        try {
            DB.execute(new DBRoute(dbRouteKey), String.format(dropSql, tableName + "_l"));
        } catch (Throwable e) {
            // Ignore.
        }

        return ret;
    }

    /**
     * @return 锁定成功，则返回true；否则返回false。
     */
    public static boolean tryLock(Long versionId) {
        // Checking and writing are separate cache calls. The key is written only when it was
        // absent, so only a call that finds it absent returns true.
        String lockKey = String.valueOf(versionId) + "_lock";
        boolean ret = cache.get(lockKey) == null;
        if (ret) {
            cache.put(lockKey, "1");
        }
        return ret;
    }

    /**
     * Marks a sync as running by writing field "executor" = "1" under the key "<id>", which
     * exist() reads.
     */
    public static void regist(Long versionId) {
        // 12小时过期。
        cache.put(String.valueOf(versionId), "executor", "1");
        // 12 * 3600 = 43200 seconds. After that exist() returns false, and a history entry still
        // in status A no longer blocks a new run.
        cache.expireAfter(String.valueOf(versionId), 12 * 3600);
    }

    /**
     * Step-log key, for example 42 gives "42.execution".
     */
    private static String getExecutionLogKey(Long versionId) {
        return versionId + ".execution";
    }

    /**
     * Removes all three per-version keys, so it also clears the running flag and the step text,
     * not just the lock.
     */
    public static void releasLock(Long versionId) {
        String lockKey = String.valueOf(versionId) + "_lock";
        cache.remove(lockKey);
        cache.remove(String.valueOf(versionId));
        cache.remove(getExecutionLogKey(versionId));
    }

    /**
     * True only when the hash field holds exactly "1".
     */
    public static boolean exist(Long versionId) {
        String val = (String) cache.get(String.valueOf(versionId), "executor");
        return "1".equals(val);
    }

    /**
     * The text is overwritten on each call; queryDataSyncActionStatus shows the latest value as
     * "current".
     */
    public static void refreshStepLogString(Long versionId, String text) {
        cache.put(getExecutionLogKey(versionId), text);
    }

    @Override
    public Map<String, Object> stopDataVersion(Long versionId) {
        return callImpl(() -> stopDataVersionImpl(versionId));
    }

    /**
     * Like the overload that takes an entry id, but it finds the newest history entry itself. When
     * the version has none, only the cache keys are removed and the cache is cleared.
     */
    private Map<String, Object> stopDataVersionImpl(Long versionId) {
        releasLock(versionId);
        StringBuilder sql = new StringBuilder();

        sql.append("SELECT TOP 1 fentryid FROM t_msplan_dv_hisentry where fid = ").append(versionId);
        sql.append(" ORDER BY fstartdatetime DESC");

        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), mmcRoute, sql.toString())) {
            if (ds.hasNext()) {
                Row row = ds.next();
                Long hisEntryId = row.getLong("fentryid");

                sql.setLength(0);
                sql.append("update t_msplan_dv_hisentry set fsyncstatus = 'C' where fsyncstatus = 'A' and fentryid = ")
                        .append(hisEntryId);
                DB.execute(mmcRoute, sql.toString());

                sql.setLength(0);
                sql.append("update t_msplan_dv_detail set fhisstatus = 'C' where fhisstatus = 'A' and fentryid = ")
                        .append(hisEntryId);
                DB.execute(mmcRoute, sql.toString());
            }
        }
        // Runs even when no history row was found, so the version is always reloaded. The
        // loadSingle call then throws, and callImpl reports the error, when the version does not
        // exist.
        BaseDataServiceHelper.clearCache(BusinessDataServiceHelper.loadSingle(versionId, "msplan_ds_version"));

        Map<String, Object> ret = new HashMap<String, Object>();
        ret.put("ok", Boolean.TRUE);
        return ret;
    }
}
