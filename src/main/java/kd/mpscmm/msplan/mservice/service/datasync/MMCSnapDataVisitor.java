/*
 * Reads rows from the snapshot tables kept for a data-sync version. A public entry point first
 * picks a history entry of the msplan_ds_version bill: either the one whose id is given, or the
 * first active one in a loaded version. doDataVisit then reads t_msplan_dv_syncinfo for that entry
 * to map lower-cased entity tags to table names. It hands that map, with a per-thread entity-type
 * cache, to DataSyncORMImpl, which runs the query. The SQL tree the delegate would build is logged
 * first, and an empty result is returned as a freshly built empty DataSet with the same row meta.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import com.google.common.base.Objects;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.mpscmm.msplan.mservice.service.datasync.delegate.DataSyncORMImpl;
import kd.mpscmm.msplan.mservice.service.datasync.delegate.MsPlanEntityTypeCacheMap;

/**
 * Stateless apart from the per-thread cache, so one instance can serve many calls, but calls on
 * the same thread share that cache.
 */
public class MMCSnapDataVisitor {

    private static final Log logger = LogFactory.getLog(MMCSnapDataVisitor.class);

    /**
     * Per-thread map of entity types, wrapped in a MsPlanEntityTypeCacheMap on each visit; the
     * setId overload clears it first, the other overload reuses whatever earlier calls on the
     * thread left in it.
     */
    private static final ThreadLocal<Map<String, IDataEntityType>> tlEntityTypeCache = ThreadLocals.create(() -> new HashMap<>(20));

    public DataSet localFastDataVisit(Long versionId, Long hisEntryId, Long setId, String metaKey, String selectFields, QFilter[] filters, String orderBys){
        DynamicObject hisEntry;
        // A null or 0 history-entry id both mean "use the latest active entry"; any other value
        // must belong to versionId or nothing is found.
        if (hisEntryId != null && hisEntryId != 0L) {
            hisEntry = loadSpecifiedHisEntry(versionId, hisEntryId);
        } else {
            hisEntry = loadLatestHisEntry(versionId);
        }
        // Callers get null rather than an empty DataSet when no usable history entry exists.
        if (hisEntry == null) {
            return null;
        }

        return doDataVisit(hisEntry, setId, metaKey, selectFields, filters, orderBys);
    }

    /**
     * Same entry selection as the setId overload, but visits every settings row of the version
     * whose entity type is metaKey and merges the results.
     */
    public DataSet localFastDataVisitMegreDatas(Long versionId, Long hisEntryId, String metaKey, String selectFields, QFilter[] filters, String orderBys){
        DynamicObject hisEntry;
        if (hisEntryId != null && hisEntryId != 0L) {
            hisEntry = loadSpecifiedHisEntry(versionId, hisEntryId);
        } else {
            hisEntry = loadLatestHisEntry(versionId);
        }
        if (hisEntry == null) {
            return null;
        }
        DataSet dataSet = null;
        // Restricts the version's settings rows to those for metaKey, so each row found
        // contributes one settings id to visit.
        QFilter filter = new QFilter("id", "=", versionId);
        filter.and("entryentity.settings.entitytype", "=", metaKey);
        DynamicObjectCollection colls = QueryServiceHelper.query("msplan_ds_version", "entryentity.settings.entitytype ,entryentity.settings.id ", filter.toArray());
        // With no matching settings rows the loop never runs and null is returned.
        for (DynamicObject coll : colls) {
            if(dataSet == null){
                dataSet = doDataVisit(hisEntry, coll.getLong("entryentity.settings.id"), metaKey, selectFields, filters, orderBys);
            }else{
                DataSet tempset = doDataVisit(hisEntry, coll.getLong("entryentity.settings.id"), metaKey, selectFields, filters, orderBys);
                // Rows from several settings are combined and duplicates removed; e.g. settings 11
                // and 12 yielding rows {r1,r2} and {r2,r3} give {r1,r2,r3}.
                dataSet = dataSet.union(tempset).distinct();
            }
        }
        return dataSet;
    }

    /**
     * Visits without a settings id, so every sync-info row of the entry is mapped by its full tag.
     */
    public DataSet localFastDataVisit(Long versionId, Long hisEntryId, String metaKey, String selectFields, QFilter[] filters, String orderBys){
        DynamicObject hisEntry;
        if (hisEntryId != null && hisEntryId != 0L) {
            hisEntry = loadSpecifiedHisEntry(versionId, hisEntryId);
        } else {
            hisEntry = loadLatestHisEntry(versionId);
        }
        if (hisEntry == null) {
            return null;
        }

        return doDataVisit(hisEntry, metaKey, selectFields, filters, orderBys);
    }

    /**
     * Returns null for a null id, a version that cannot be loaded, or one whose billstatus is not
     * "C" or whose billstatusfield is not 1.
     */
    public static DynamicObject loadLatestHisEntry(Long versionId) {
        if (versionId == null) {
            return null;
        }
        String fields = "id, datasyncselector.fbasedataid," +
            "entryentity.settings, hisentity.syncstatus, hisentity.startdatetime, hisentity.activestatus";
        fields += ",subentryentity.hissettings,subentryentity.hismainentity, " +
            "subentryentity.hisfilter_tag, subentryentity.hisstatus, billstatusfield, billstatus";
        DynamicObject dataVer = BusinessDataServiceHelper.loadSingleFromCache(versionId, "msplan_ds_version", fields);
        if (dataVer == null) {
            return null;
        }

        String status = dataVer.getString("billstatus");
        int useStatus = dataVer.getInt("billstatusfield");
        if (!"C".equals(status) || useStatus != 1) {
            return null;
        }

        DynamicObjectCollection hisEntrys = dataVer.getDynamicObjectCollection("hisentity");
        // Sorts the loaded history rows in place with DataVersionSyncHisEntrySorter, then returns
        // the first whose activestatus is "A", so which entry counts as latest is decided by that
        // sorter's order.
        hisEntrys.sort(new DataVersionSyncHisEntrySorter());
        for (DynamicObject e : hisEntrys) {
            if ("A".equals(e.getString("activestatus"))) {
                return e;
            }
        }
        return null;
    }

    /**
     * Unlike loadLatestHisEntry, checks neither bill status nor the entry's activestatus; any
     * entry matching both ids is returned.
     */
    private DynamicObject loadSpecifiedHisEntry(Long versionId, Long hisEntryId) {
        String fields = "id, datasyncselector.fbasedataid," +
            "entryentity.settings, hisentity.syncstatus, hisentity.startdatetime, hisentity.activestatus";
        fields += ", subentryentity.hissettings,subentryentity.hismainentity, " +
            "subentryentity.hisfilter_tag, subentryentity.hisstatus, billstatusfield, billstatus";
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", versionId), new QFilter("hisentity.id", "=", hisEntryId)};
        DynamicObject dataVer = BusinessDataServiceHelper.loadSingleFromCache("msplan_ds_version", fields, filters);
        if (dataVer == null) {
            return null;
        }

        DynamicObjectCollection entrys = dataVer.getDynamicObjectCollection("hisentity");
        // The load can still carry other history rows, so the entry is picked again by primary
        // key; Objects.equal compares with equals and tolerates a null key.
        List<DynamicObject> collects = entrys.stream().filter(e -> Objects.equal(e.getPkValue(), hisEntryId)).collect(Collectors.toList());
        if (collects == null || collects.isEmpty()) {
            return null;
        }

        return collects.get(0);
    }

    private DataSet doDataVisit(DynamicObject hisEntry, Long setId, String metaKey, String selectFields, QFilter[] customFilters, String orderBys) {
        DynamicObjectCollection hisSettings = hisEntry.getDynamicObjectCollection("subentryentity");
        // 创建快照时的过滤条件
        QFilter defaultFilter = null;
        // Only sub-entries for this settings id and metaKey, with status "S" and a non-empty
        // filter tag, reach the filter building; their filters are OR-ed together.
        for (DynamicObject hisSettingsEntry : hisSettings) {
        	// With a null setId no entry's settings key equals it, so every entry is skipped.
        	if (!hisSettingsEntry.getDynamicObject("hissettings").getPkValue().equals(setId)) {
        		continue;
        	}
            DynamicObject entityType = hisSettingsEntry.getDynamicObject("hismainentity");
            if (!metaKey.equals(entityType.getString("number"))) {
                continue;
            }

            String status = hisSettingsEntry.getString("hisstatus");
            if (!"S".equals(status)) {
                continue;
            }

            String filterVal = hisSettingsEntry.getString("hisfilter_tag");
            if (StringUtils.isEmpty(filterVal)) {
                continue;
            }

            // The stored filter tag is JSON for a FilterCondition, turned into a QFilter against
            // metaKey's entity type with time and user services attached.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterVal, FilterCondition.class);
            FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(metaKey), filterCondition);
            TimeService timeService = new TimeService();
            fb.setTimeService(timeService);
            UserService userService = new UserService();
            fb.setUserService(userService);
            fb.buildFilter(false);
            if (defaultFilter == null) {
                defaultFilter = fb.getQFilter();
            } else {
                defaultFilter = defaultFilter.or(fb.getQFilter());
            }
        }

		Map<String, String> tables = new HashMap<>();
		// The entry id is a long, so concatenating it yields a plain numeric literal in the SQL.
		try (DataSet ds = DB.queryDataSet(getClass().getName(), new DBRoute("scm"),
				"select fsyncentitytag, ftextfield from t_msplan_dv_syncinfo where fentryid = " + hisEntry.getLong("id"))) {
			while (ds.hasNext()) {
				Row row = ds.next();
				String tag = row.getString("fsyncentitytag");
				String tableName = row.getString("ftextfield");
				// Tags naming this settings id have the ".id." segment removed, e.g. setId 42
				// turns "a.42.b" into key "a.b".
				if (tag.contains(String.valueOf(setId))) {
					String replace = tag.replace(String.format(".%s.", setId), ".");
					tables.put(replace.toLowerCase(), tableName);
					continue;
				}
				
				// Any other tag is kept only when it has exactly two dot-separated parts, e.g.
				// "a.b".
				if (tag.split("\\.").length == 2) {
					tables.put(tag.toLowerCase(), tableName);
				}
			}
		}
		// Clears entity types left by earlier calls on this thread, so the cache starts empty for
		// this call's table map.
		tlEntityTypeCache.get().clear();
		// 委托处理
		MsPlanEntityTypeCacheMap entityTypeCache = new MsPlanEntityTypeCacheMap(tlEntityTypeCache.get(), tables);
		DataSyncORMImpl impl = new DataSyncORMImpl(entityTypeCache);
		QFilter[] actFilters = customFilters;

		try {
			// Building the SQL tree only feeds the log; any failure here is logged and the real
			// query below still runs.
			SqlTreeNode root = impl.getQuerySql(metaKey, selectFields, actFilters, null, 0, -1);
			logSql(root, metaKey);
		} catch (Throwable e) {
			logger.error(String.format("mmc-datasync-fetch-datas-parseSQLFailed-%s", e.getMessage()), e);
		}

		// A random id ties the request log line to the matching result log line.
		String id = UUID.randomUUID().toString();
		logger.warn(String.format("mmc-datasync-fetch-datas-by-delegate, id: %s, meta: %s, fields: %s, orderBys: %s",
				id, metaKey, selectFields, orderBys));
		DataSet ds = impl.queryDataSet(getClass().getName(), metaKey, selectFields, false, actFilters, orderBys);
		logger.warn(String.format("mmc-datasync-fetch-datas-by-delegate, id: %s, ret-is-empty: %s", id, ds.isEmpty()));
		// An empty result is closed and replaced by a built DataSet with the same row meta and no
		// rows.
		if (ds.isEmpty()) {
			Algo algo = Algo.create(this.getClass().getName());
			DataSetBuilder builder = algo.createDataSetBuilder(ds.getRowMeta());
			ds.close();
			ds = builder.build();
		}

		return ds;
	}

	/**
	 * Same flow as the setId overload, but every sync-info tag is mapped as stored (lower-cased),
	 * and the thread-local cache is not cleared.
	 */
	private DataSet doDataVisit(DynamicObject hisEntry, String metaKey, String selectFields, QFilter[] customFilters, String orderBys) {
        DynamicObjectCollection hisSettings = hisEntry.getDynamicObjectCollection("subentryentity");
        // 创建快照时的过滤条件
        QFilter defaultFilter = null;
        for (DynamicObject hisSettingsEntry : hisSettings) {
            DynamicObject entityType = hisSettingsEntry.getDynamicObject("hismainentity");
            if (!metaKey.equals(entityType.getString("number"))) {
                continue;
            }

            String status = hisSettingsEntry.getString("hisstatus");
            if (!"S".equals(status)) {
                continue;
            }

            String filterVal = hisSettingsEntry.getString("hisfilter_tag");
            if (StringUtils.isEmpty(filterVal)) {
                continue;
            }

            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterVal, FilterCondition.class);
            FilterBuilder fb = new FilterBuilder(MetadataServiceHelper.getDataEntityType(metaKey), filterCondition);
            TimeService timeService = new TimeService();
            fb.setTimeService(timeService);
            UserService userService = new UserService();
            fb.setUserService(userService);
            fb.buildFilter(false);
            if (defaultFilter == null) {
                defaultFilter = fb.getQFilter();
            } else {
                defaultFilter = defaultFilter.or(fb.getQFilter());
            }
        }

		// Keys are lower-cased, so tags differing only in case map to one key and the later row
		// wins.
		Map<String, String> tables = new HashMap<>();
		try (DataSet ds = DB.queryDataSet(getClass().getName(), new DBRoute("scm"),
				"select fsyncentitytag, ftextfield from t_msplan_dv_syncinfo where fentryid = " + hisEntry.getLong("id"))) {
			while (ds.hasNext()) {
				Row row = ds.next();
				String tag = row.getString("fsyncentitytag");
				String tableName = row.getString("ftextfield");
				tables.put(tag.toLowerCase(), tableName);
			}
		}

		// 委托处理
		MsPlanEntityTypeCacheMap entityTypeCache = new MsPlanEntityTypeCacheMap(tlEntityTypeCache.get(), tables);
		DataSyncORMImpl impl = new DataSyncORMImpl(entityTypeCache);
		// Only the caller's filters are passed to the delegate.
		QFilter[] actFilters = customFilters;

		try {
			SqlTreeNode root = impl.getQuerySql(metaKey, selectFields, actFilters, null, 0, -1);
			logSql(root, metaKey);
		} catch (Throwable e) {
			logger.error(String.format("mmc-datasync-fetch-datas-parseSQLFailed-%s", e.getMessage()), e);
		}

		String id = UUID.randomUUID().toString();
		logger.warn(String.format("mmc-datasync-fetch-datas-by-delegate, id: %s, meta: %s, fields: %s, orderBys: %s",
				id, metaKey, selectFields, orderBys));
		DataSet ds = impl.queryDataSet(getClass().getName(), metaKey, selectFields, false, actFilters, orderBys);
		logger.warn(String.format("mmc-datasync-fetch-datas-by-delegate, id: %s, ret-is-empty: %s", id, ds.isEmpty()));
		if (ds.isEmpty()) {
			Algo algo = Algo.create(this.getClass().getName());
			DataSetBuilder builder = algo.createDataSetBuilder(ds.getRowMeta());
			ds.close();
			ds = builder.build();
		}

		return ds;
	}

    /**
     * Walks the SQL tree depth-first, parent before children, writing each node's route, SQL and
     * parent foreign key to both the log and standard output.
     */
    public static void logSql(SqlTreeNode node, String mt) {
    	SqlRequest req = (SqlRequest) node.getValue();
    	// A node without a request is not logged, but its children are still visited.
    	if (req != null) {
    		String msg = String.format("mmc-datasync-fetch-sql-origin, mt: %s, route: %s, sql: %s, ppk: %s", mt, req.getDbRoute(), req.getSql(), req.getParentFK());
    		logger.warn(msg);
    		System.out.println(msg);
    	}
    	
    	List<SqlTreeNode> children = node.getChildren();
    	// A null children list ends recursion for that branch.
    	if (children == null) {
    		return;
    	}
    	
    	for (SqlTreeNode c: children) {
    		logSql(c, mt);
    	}
    }

}
