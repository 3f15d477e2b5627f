/*
 * Copies one entity's rows into newly created snapshot tables on a worker thread and reports the
 * copy table names, per-table row counts and any error in a result object. call() must run
 * createTmpTables before doDataSync, because doDataSync reads the rewritten entityMetadata and
 * skips all work once error is set. createTmpTables creates empty copies of every table of the
 * entity (split, multilingual and main tables) under generated names and rewrites the runtime
 * metadata to point at them. doDataSync pairs original and rewritten table metadata to build
 * insert-select statements, then either copies live rows in id batches or copies an earlier
 * snapshot, and finally copies sub-entry rows by parent range. The shared offset counter both
 * numbers the generated table names and serves as the lock for table creation across workers.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataColumnCollection;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.DbMetadataTableCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService;
import kd.mpscmm.msplan.mservice.service.datasync.model.ICallableResult;
import kd.mpscmm.msplan.mservice.service.datasync.utils.MMFilterUtil;

/**
 * 描述：将单个实体的数据拷贝至临时表，异步工作线程的基类
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class AbstractEntitySyncCallable<P extends MainEntityType, V extends ICallableResult> implements Callable<V> {

    private static Log logger = LogFactory.getLog(AbstractEntitySyncCallable.class);

    private static long TS_20201231 = 1612022400000L;
    // Size of each id batch; the IN-list placeholder built in doDataSync holds exactly this many
    // "?" marks.
    private static final int DEFAULT_BATCH = 5000;

    // Captured on the constructing thread; call() installs it on the worker thread when that
    // thread has no request context.
    protected RequestContext rc = RequestContext.get();
    protected ORM orm = ORM.create();
    // Maps a filter condition to a setting id; only the second constructor sets it, and only the
    // entry for the first filter is read.
    protected Map<FilterCondition, Long> filterMap;

    protected P bt;
    // Its parent is the version object: doDataSync, copyHisDataToNewData and updateStepLog read
    // its id, name, "entryentity" and "hisentity" collections from there.
    protected DynamicObject newHisEntry;
    // Null copies all rows; inside doDataSync a null element also discards every filter parsed
    // before it.
    protected FilterCondition[] filters;

    // Shared counter incremented for every generated table name and also the monitor that
    // serialises createTmpTables.
    protected AtomicInteger offset;

    // Numeric infix of generated table names, fixed per worker.
    protected long ts;
    // Stays 0 unless filterMap maps the first filter; it is part of every table-name key and
    // selects the matching setting row.
    protected long settingid = 0;
    // Set by createTmpTables or by call() when doDataSync throws; a non-null value makes
    // doDataSync return at once and is copied into the result.
    protected Throwable error;
    // Consulted by createTmpTables, under the same "route.settingid.table" key, to reuse an
    // assigned copy name before generating a new one.
    protected Map<String, String> tableNames;
    protected Map<String, Set<Object>> parentIds = new HashMap<>();

    // Runtime metadata whose entity table names createTmpTables replaces with copy names;
    // doDataSync builds the copy layout from its first entity.
    protected EntityMetadata entityMetadata;

    // Rows copied per copy table name; copyDatas and the sub-entry loop add to it per batch, while
    // copyHisDataToNewData overwrites it.
    protected Map<String, Integer> rowCounts = new HashMap<>();

    protected AbstractEntitySyncCallable(P bt, DynamicObject newHisEntry, FilterCondition[] filters, AtomicInteger offset) {
        this.bt = bt;
        this.newHisEntry = newHisEntry;
        this.filters = filters;
        this.offset = offset;
        this.tableNames = new HashMap<>();
        // Example: a clock value of 1234567890123 gives 1234567890123 % 1000000000 = 567890123.
        this.ts = (System.currentTimeMillis() % 1000000000L);
    }

    // Requires a non-null paramMap and at least one filter, since filters[0] is looked up without
    // checks.
    protected AbstractEntitySyncCallable(P bt, DynamicObject newHisEntry, FilterCondition[] filters, AtomicInteger offset, Map paramMap) {
        this.bt = bt;
        this.filterMap = paramMap;
        this.newHisEntry = newHisEntry;
        this.filters = filters;
        this.offset = offset;
        this.tableNames = new HashMap<>();
        SecureRandom secureRandom = new SecureRandom();
        // nextDouble lies in [0,1), so ts lies in 100000..999999; e.g. 0.5 gives 100000 + 450000 =
        // 550000.
        ts = 100000L + (long) (secureRandom.nextDouble() * 900000D);
        if (filterMap.containsKey(filters[0])) {
            this.settingid = filterMap.get(filters[0]);
        }
    }

    // Appends and returns a new row of the history entry's "subentryentity" collection.
    protected DynamicObject createSubEntry() {
        return newHisEntry.getDynamicObjectCollection("subentryentity").addNew();
    }

    // Returns keys of the form "route.settingid.table" mapped to copy names; each copy is made
    // with "create table X as select * from Y where 1=2", which copies the column layout but no
    // rows. On any exception the map built so far is returned and error is set.
    protected Map<String, String> createTmpTables() {
        Map<String, String> currentTableNames = new HashMap<>();
        try {
            // Holding the shared counter's monitor keeps the existence check in genTableName and
            // the following create-table statements of one worker from interleaving with another
            // worker that shares the counter.
            synchronized (offset) {
                String id = MetadataDao.getIdByNumber(bt.getName(), MetaCategory.Entity);
                entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
                String dbKey = entityMetadata.getDBRouteKey();
                List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
                for (Entity<?, ?> entity : entityList) {
                    String old = entity.getTableName();
                    // Example: route "scm", settingid 0 and table "t_a" give the key "scm.0.t_a".
                    String key = dbKey + "." + settingid + "." + old;
                    if (StringUtils.isEmpty(old)) {
                        continue;
                    }
                    String tblName;
                    if (tableNames.get(key) != null) {
                        tblName = tableNames.get(key);
                    } else {
                        tblName = genTableName(dbKey);
                    }
                    // Points the metadata entity at its copy, so the data type built later in
                    // doDataSync carries copy table names.
                    entity.setTableName(tblName);

                    currentTableNames.put(key, tblName);
                    List<SplitTable> splits = entity.getSplitTables();
                    // Each split table "t_a_x" gets a copy "<copy>_x", created once per key.
                    for (SplitTable s : splits) {
                        String splitKey = dbKey + "." + settingid + "." + old + "_" + s.getSuffix();
                        if (!currentTableNames.containsKey(splitKey)) {
                            currentTableNames.put(splitKey, tblName + "_" + s.getSuffix());
                            DB.execute(new DBRoute(dbKey), "/*dialect*/" + "create table " + tblName + "_" + s.getSuffix() + " as select * from " + old + "_" + s.getSuffix() + " where 1=2");
                        }
                    }

                    List<EntityItem<?>> entityItem = entity.getItems();
                    for (EntityItem<?> item : entityItem) {
                        // One multilingual text field is enough to need the "_l" companion copy;
                        // the break keeps it to a single create per entity.
                        if (item instanceof MuliLangTextField) {
                            currentTableNames.put(dbKey + "." + settingid + "." + old + "_l", tblName + "_l");
                            DB.execute(new DBRoute(dbKey), "/*dialect*/" + "create table " + tblName + "_l as select * from " + old + "_l where 1=2");
                            break;
                        }
                    }
                    // The main copy table is created after its split and multilingual copies.
                    DB.execute(new DBRoute(dbKey), "/*dialect*/" + "create table " + tblName + " as select * from " + old + " where 1=2");
                }
            }
        } catch (Exception e) {
            logger.error("mmc-datasync, failed to copy table.", e);
            error = e;
        }
        return currentTableNames;
    }

    // Builds "t_mmc_dc_<ts>_<n>" from the next counter value and, while KSQL_USERTABLES lists that
    // name, takes the next value again; e.g. ts 550000 with the counter at 6 first tries
    // t_mmc_dc_550000_7. Each DataSet is closed before the next query.
    private String genTableName(String dbKey) {
        String tblName = "t_mmc_dc_" + ts + "_" + offset.incrementAndGet();
        String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s'";
        DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute(dbKey), String.format(sql, tblName));
        while (ds.hasNext()) {
            ds.close();
            tblName = "t_mmc_dc_" + ts + "_" + offset.incrementAndGet();
            ds = DB.queryDataSet(this.getClass().getName(), new DBRoute(dbKey), String.format(sql, tblName));
        }
        ds.close();
        return tblName;
    }

    // Builds one insert-select per copied table, fills its "(%s)" slot with a filtered select, and
    // counts rows before inserting so the step log and result hold running totals.
    protected void doDataSync() {
        if (error != null) {
            return;
        }

        // 1.准备工作
        String dbRouteKey = bt.getDBRouteKey();
        DBRoute dbRoute = new DBRoute(dbRouteKey);

        RefObject<DbMetadataDatabase> ref = new RefObject<>(null);
        // Database metadata for the original entity, with the original table names.
        DataEntityTypeMap.Build(bt, ref);
        DbMetadataDatabase db = ref.argvalue;
        DbMetadataTableCollection oldTables = db.getTables();

        // 2.构建新表-元数据
        MainEntityType bt2 = (MainEntityType) entityMetadata.getEntitys().get(0).buildDataEntityType();
        ref = new RefObject<>(null);
        DataEntityTypeMap.Build(bt2, ref);
        db = ref.argvalue;
        DbMetadataTableCollection tables = db.getTables();

        // 3.按表复制, sql表名替换
        List<Object[]> sqls = new ArrayList<>();
        List<Object[]> subEntitySqls = new ArrayList<>();
        HashMap<String, DbMetadataTable> extendTables = new HashMap<>();
        for (int i = 0; i < oldTables.size(); i++) {
            DbMetadataTable table = tables.get(i);
            DbMetadataTable oldTable = oldTables.get(i);
            String oldTableName = oldTable.getName();
            String tableName = table.getName();
            // Tables whose name was not rewritten have no copy and are skipped.
            if (oldTableName.equals(tableName)) {
                continue;
            }
            if (!DB.exitsTable(dbRoute, tableName)) {
                continue;
            }
            StringBuilder querySql = new StringBuilder();
            StringBuilder insertSql = new StringBuilder();
            DbMetadataColumnCollection cols = oldTable.getColumns();
            // Guards against a column name listed twice in the collection, which would repeat it
            // in the select and insert lists.
            HashSet<String> colFilter = new HashSet<>();
            for (int j = 0; j < cols.size(); j++) {
                DbMetadataColumn col = cols.get(j);
                String colName = col.getName();
                String group = col.getTableGroup();
                if (colFilter.contains(colName)) {
                    continue;
                }
                colFilter.add(colName);
                // Grouped columns live in a side table "<table>_<group>"; they are gathered into a
                // synthetic table keyed by the copy name and named after the original, seeded with
                // a cloned primary key and, for child tables, the parent foreign key so side rows
                // stay linked.
                if (!StringUtils.isEmpty(group)) { // 分字段
                    String tableName2 = tableName + "_" + group;
                    String oldTableName2 = oldTableName + "_" + group;
                    DbMetadataTable extendTable = extendTables.get(tableName2);
                    if (extendTable == null) {
                        extendTables.put(tableName2, extendTable = new DbMetadataTable());
                        extendTable.setParentRelation(oldTable.getParentRelation());
                        extendTable.setDataEntityTypeMap(col.getTable().getDataEntityTypeMap());
                        extendTable.setName(oldTableName2);
                        DbMetadataColumnCollection subCols = new DbMetadataColumnCollection(extendTable);
                        extendTable.setColumns(subCols);
                        DbMetadataColumn pk = oldTable.getPrimaryKey();
                        DbMetadataColumn clonePk = pk.clone(pk.getName(), pk.getEnableNull());
                        extendTable.setPrimaryKey(clonePk);
                        subCols.add(clonePk);
                        DbMetadataRelation relation = oldTable.getParentRelation();
                        if (relation != null) {
                            DbMetadataColumn fk = relation.getChildColumn();
                            subCols.add(fk.clone(fk.getName(), fk.getEnableNull()));
                        }
                    }
                    extendTable.getColumns().add(col.clone(col.getName(), col.getEnableNull()));
                } else if (col.getClrType() != ILocaleString.class) {
                    if (querySql.length() == 0) {
                        querySql.append("select ");
                    } else {
                        querySql.append(',');
                    }
                    querySql.append(colName);

                    if (insertSql.length() == 0) {
                        insertSql.append("insert into ");
                        insertSql.append(tableName).append('(');
                    } else {
                        insertSql.append(',');
                    }
                    insertSql.append(colName);
                }
            }
            querySql.append(" from ").append(oldTableName);
            // The "(%s)" slot later receives the filtered select; e.g. "insert into
            // t_c(fid,fnumber) (%s)" with "select fid,fnumber from t_a".
            insertSql.append(") (%s)");
            if (oldTable.isSubEntry()) {
                // Sub-entry tuples hold [query, insert, original table, copy name, side flag], the
                // others [query, insert, copy name, original table, side flag]; consumers read the
                // indexes accordingly.
                subEntitySqls.add(new Object[]{querySql.toString(), insertSql.toString(), oldTable, tableName, false});
            } else {
                sqls.add(new Object[]{querySql.toString(), insertSql.toString(), table.getName(), oldTable, false});
            }
        }
        // Side tables copy every gathered column; the table's own name is the original side table
        // and the map key its copy.
        for (Map.Entry<String, DbMetadataTable> entry : extendTables.entrySet()) {
            DbMetadataTable table = entry.getValue();
            String oldTableName = table.getName();
            String tableName = entry.getKey();
            StringBuilder querySql = new StringBuilder();
            StringBuilder insertSql = new StringBuilder();
            DbMetadataColumnCollection cols = table.getColumns();
            for (int j = 0; j < cols.size(); j++) {
                DbMetadataColumn col = cols.get(j);
                String colName = col.getName();
                if (querySql.length() == 0) {
                    querySql.append("select ");
                } else {
                    querySql.append(',');
                }
                querySql.append(colName);

                if (insertSql.length() == 0) {
                    insertSql.append("insert into ");
                    insertSql.append(tableName).append('(');
                } else {
                    insertSql.append(',');
                }
                insertSql.append(colName);
            }
            querySql.append(" from ").append(oldTableName);
            insertSql.append(") (%s)");
            if (table.isSubEntry()) {
                subEntitySqls.add(new Object[]{querySql.toString(), insertSql.toString(), table, tableName, true});
            } else {
                sqls.add(new Object[]{querySql.toString(), insertSql.toString(), tableName, table, true});
            }
        }

        // 4.查询数据, 并按批次复制数据
        int batch = DEFAULT_BATCH;
        // Produces " where %s in (?,?,...)" with one mark per batch slot; %s is later replaced by
        // the key column.
        StringBuilder placeHolder = new StringBuilder(" where %s in (?");
        for (int i = 1; i < batch; i++) {
            placeHolder.append(",?");
        }
        placeHolder.append(')');

        logger.warn(String.format("mmc-datasync, resolve-bt: %s, sqls.size: %s, extendTables.size: %s",
                bt.getName(), sqls.size(), extendTables.size()));
        // 如果只复制某些条件下的数据,其他数据只要复制结构
        StringBuilder fields = new StringBuilder("id");
        Set<String> fieldsFilter = new HashSet<>();
        StringBuilder filterStr = new StringBuilder();
        List<QFilter> qFilters = new ArrayList<>(2);
        if (filters != null) {
            for (FilterCondition f : filters) {
                if (f == null) {
                    filterStr.setLength(0);
                    qFilters.clear();
                    break;
                }
                QFilter parsed = DataSyncRunnable.parse2QFilter(bt, f);
                qFilters.add(parsed);
                if (parsed != null) {
                    appendColsByFilter(parsed, fields, fieldsFilter);
                    if (filterStr.length() > 0) {
                        filterStr.append(" or ");
                    }
                    filterStr.append('(');
                    MMFilterUtil.qfilter2String(filterStr, parsed);
                    filterStr.append(')');
                }
            }
        }
        try (DataSet main = orm.queryDataSet(this.getClass().getName(), bt.getName(), fields.toString(), qFilters.toArray(new QFilter[qFilters.size()]))) {
            // 同步的单据是否在设置里已经停用
            if (main != null) {
                // Finds the setting row whose "settings" primary key equals settingid.
                DynamicObjectCollection settingEntrys = ((DynamicObject) newHisEntry.getParent()).getDynamicObjectCollection("entryentity");
                DynamicObject entry = settingEntrys.stream().filter(s -> Objects.nonNull(s.get("settings"))
                    && s.getDynamicObject("settings").getPkValue().equals(settingid)).findFirst().orElse(null);
                // Live rows are copied when the entry is marked "isfromdb", no setting row
                // matches, or that row has "issync" set; otherwise the latest earlier snapshot is
                // copied.
                if (Objects.equals(newHisEntry.get("isfromdb"), Boolean.TRUE) || Objects.isNull(entry) || entry.getBoolean("issync")) {
                    Set<Object> ids = new HashSet<>(batch);
                    while (main.hasNext()) {
                        Object id = main.next().get("id");
                        ids.add(id);
                        // A full batch is copied at once; copyDatas clears the set, so it refills
                        // from empty.
                        if (ids.size() == batch) {
                            copyDatas(ids, sqls, dbRoute, placeHolder.toString());
                        }
                    }
                    if (!ids.isEmpty()) {
                        // The remainder needs a placeholder with exactly as many marks as ids,
                        // since the bound array must match; e.g. 12003 ids give two batches of
                        // 5000 and a final one of 2003.
                        batch = ids.size();
                        placeHolder = new StringBuilder(" where %s in (?");
                        for (int i = 1; i < batch; i++) {
                            placeHolder.append(",?");
                        }
                        placeHolder.append(')');
                        copyDatas(ids, sqls, dbRoute, placeHolder.toString());
                    } else if (!Objects.equals(newHisEntry.get("isfromdb"), Boolean.TRUE) && Objects.nonNull(entry) && !entry.getBoolean("issync")) {
                        copyHisDataToNewData(sqls, dbRoute);
                    }
                } else if (!Objects.equals(newHisEntry.get("isfromdb"), Boolean.TRUE) && Objects.nonNull(entry) && !entry.getBoolean("issync")) {
                    copyHisDataToNewData(sqls, dbRoute);
                }
            }
        }
        logger.warn(String.format("mmc-datasync-execute-main-%s, finished", bt.getName()));

        // 子实体: 按父表范围, 排除已复制的行后追加
        batch = DEFAULT_BATCH;
        for (Object[] pair : subEntitySqls) {
            String querySql = (String) pair[0];
            String insertSql = (String) pair[1];
            DbMetadataTable table = (DbMetadataTable) pair[2];
            String tableName = (String) pair[3];
            DbMetadataRelation relation = table.getParentRelation();
            DbMetadataTable parent = relation.getParentTable();
            DbMetadataColumn fk = relation.getChildColumn();
            // 父表已复制到的快照表
            String parentCopy = tables.get(oldTables.indexOf(parent)).getName();

            // 先计算增量同步行数
            StringBuilder rcQuery = new StringBuilder();
            rcQuery.append("select count(1) from ").append(table.getName());
            rcQuery.append(" where ").append(fk.getName()).append(" in (select ").append(parent.getPrimaryKey().getName()).append(" from ").append(parentCopy).append(")");
            rcQuery.append(" and ").append(table.getPrimaryKey().getName()).append(" not in (");
            rcQuery.append("select ").append(table.getPrimaryKey().getName()).append(" from ").append(tableName).append(")");
            DataSet rcDs = DB.queryDataSet(this.getClass().getName(), dbRoute, rcQuery.toString()); // 不包事务
            try {
                if (rcDs.hasNext()) {
                    Integer rc = rcDs.next().getInteger(0);
                    Integer old = rowCounts.get(tableName);
                    if (old == null) old = 0;
                    rowCounts.put(tableName, rc + old);
                }
            } finally {
                rcDs.close();
            }

            StringBuilder selection = new StringBuilder();
            selection.append(querySql);
            selection.append(" where ").append(fk.getName()).append(" in (select ").append(parent.getPrimaryKey().getName()).append(" from ").append(parentCopy).append(")");
            selection.append(" and ").append(table.getPrimaryKey().getName()).append(" not in (");
            selection.append("select ").append(table.getPrimaryKey().getName()).append(" from ").append(tableName).append(')');
            insertSql = String.format(insertSql, selection.toString());

            // The select is embedded in the statement, so no parameters are bound here.
            DB.execute(dbRoute, insertSql);
            Long versionId = ((DynamicObject) newHisEntry.getParent()).getLong("id");
            // A version no longer known to the service means the run was cancelled; the exception
            // ends the loop and call() stores it as error.
            if (!MMCDataSyncService.exist(versionId)) {
                throw new KDBizException(new ErrorCode("DATASYNC_MANU_STOPPED", ResManager.loadKDString("取消操作。", "AbstractEntitySyncCallable_0", "mpscmm-msplan-mservice", new Object[]{})));
            } else {
                updateStepLog(tableName);
            }

            // Index 3 is the copy name and index 4 the side-table flag for sub-entry tuples.
            collectBasedataIds(dbRoute, (String) pair[3], table, (Boolean) pair[4]);
        }
    }

    // Takes the history entry with the latest "startdatetime" other than this one whose
    // "activestatus" is not "D", and fills each copy table from the table that entry recorded for
    // it, setting the row count to that entry's recorded "datacount".
    private void copyHisDataToNewData(List<Object[]> sqls, DBRoute dbRoute) {
        // 取备份中最新一份有效的数据
        DynamicObjectCollection hisentitys = ((DynamicObject) newHisEntry.getParent()).getDynamicObjectCollection("hisentity");
        DynamicObject maxObject = hisentitys.stream().filter(h -> !Objects.equals(h.getPkValue(), newHisEntry.getPkValue()) && !Objects.equals(h.get("activestatus"), "D")).max((t1, t2) -> t1.getDate("startdatetime").compareTo(t2.getDate("startdatetime"))).orElse(null);
        if (Objects.nonNull(maxObject) && !Objects.equals(maxObject.get("activestatus"), "D")) {
            DynamicObjectCollection tblsunentrys = maxObject.getDynamicObjectCollection("tblsubentryentity");
            for (Object[] pair : sqls) {
                String querySql = (String) pair[0];
                String insertSql = (String) pair[1];
                DbMetadataTable oldTable = (DbMetadataTable) pair[3];
                String tableName = (String) pair[2];
                String syncentity1 = String.format("%s.%s", dbRoute.getRouteKey(), oldTable.getName());
                String syncentity2 = String.format("%s.%s.%s", dbRoute.getRouteKey(), settingid, oldTable.getName());
                // A snapshot row matches either the "route.table" or the "route.settingid.table"
                // form of the key.
                DynamicObject tblobj = tblsunentrys.stream().filter(t -> Objects.equals(t.getString("syncentity"), syncentity1) || Objects.equals(t.getString("syncentity"), syncentity2)).findFirst().orElse(null);
                if (Objects.nonNull(tblobj)) {
                    String lastTable = tblobj.getString("tablename");
                    if (StringUtils.isNotEmpty(lastTable)) {
                        // Lower-cases the select and swaps the original table name for the
                        // snapshot table, e.g. "select fid from t_a" becomes "select fid from
                        // <snapshot>".
                        querySql = querySql.toLowerCase().replace(oldTable.getName().toLowerCase(), lastTable);
                        insertSql = String.format(insertSql, querySql);
                        boolean execute = DB.execute(dbRoute, insertSql);
                        if (execute) {
                            // The count is replaced, not added, and only when the statement
                            // reports success.
                            rowCounts.put(tableName, tblobj.getInt("datacount"));
                        }
                    }
                }
                // The cancellation check runs after each table, including tables with no snapshot
                // row.
                DynamicObject version = (DynamicObject) newHisEntry.getParent();
                Long versionId = version.getLong("id");
                if (!MMCDataSyncService.exist(versionId)) {
                    String name = version.getString("name");
                    throw new KDBizException(new ErrorCode("DATASYNC_MANU_STOPPED", String.format(ResManager.loadKDString("数据版本：（%1$s）-%2$s，同步运算被终止或实例缓存被清除。", "AbstractEntitySyncCallable_3", "mpscmm-msplan-mservice", new Object[]{}), name, versionId)));
                } else {
                    updateStepLog(tableName);
                }
            }
        }
    }

    // Walks the filter and all nested filters recursively, appending each property other than "1"
    // and "id" once; e.g. a filter on "org" nesting one on "status" turns "id" into "id, org,
    // status".
    private void appendColsByFilter(QFilter parsed, StringBuilder fields, Set<String> fieldsFilter) {
        if (parsed == null) return;
        String p = parsed.getProperty();
        if (!"1".equals(p) && !"id".equalsIgnoreCase(p) && fieldsFilter.add(p)) {
            fields.append(", ").append(p);
        }
        List<QFilter.QFilterNest> allFilters = parsed.getNests(true);
        for (QFilter.QFilterNest sub : allFilters) {
            appendColsByFilter(sub.getFilter(), fields, fieldsFilter);
        }
    }

    // For each non-sub-entry table, the key column is the parent foreign key of a child table or
    // the primary key otherwise; only rows with keys in the batch that are not already in the copy
    // are counted and inserted, so a key seen in an earlier batch is not inserted twice.
    private void copyDatas(Set<Object> ids, List<Object[]> sqls, DBRoute dbRoute, String placeHolder) {
        for (Object[] pair : sqls) {
            String querySql = (String) pair[0];
            String insertSql = (String) pair[1];
            DbMetadataTable oldTable = (DbMetadataTable) pair[3];
            String tableName = (String) pair[2];

            String relationKey;
            if (oldTable.getParentRelation() != null) {
                DbMetadataColumn relationCol = oldTable.getParentRelation().getChildColumn();
                relationKey = relationCol.getName();
            } else {
                relationKey = oldTable.getPrimaryKey().getName();
            }
            // 先计算增量同步行数
            StringBuilder rcQuery = new StringBuilder();
            rcQuery.append("select count(1) from ").append(oldTable.getName());
            // Fills the placeholder with the key column, e.g. " where fid in (?,...)".
            rcQuery.append(String.format(placeHolder, relationKey));
            rcQuery.append(" and ").append(relationKey).append(" not in (");
            rcQuery.append("select ").append(relationKey).append(" from ").append(tableName).append(")");
            // The count and the insert bind the same id array, so the number of marks must equal
            // the set's size.
            DataSet rcDs = DB.queryDataSet(this.getClass().getName(), dbRoute, rcQuery.toString(), ids.toArray()); // 不包事务
            try {
                if (rcDs.hasNext()) {
                    Integer rc = rcDs.next().getInteger(0);
                    Integer old = rowCounts.get(tableName);
                    if (old == null) old = 0;
                    rowCounts.put(tableName, rc + old);
                }
            } finally {
                rcDs.close();
            }

            StringBuilder subQuery = new StringBuilder();
            subQuery.append(querySql);
            subQuery.append(String.format(placeHolder, relationKey));
            subQuery.append(" and ").append(relationKey).append(" not in (");
            subQuery.append("select ").append(relationKey).append(" from ").append(tableName).append(')');
            insertSql = String.format(insertSql, subQuery.toString());

            DB.execute(dbRoute, insertSql, ids.toArray());
            DynamicObject version = (DynamicObject) newHisEntry.getParent();
            Long versionId = version.getLong("id");
            if (!MMCDataSyncService.exist(versionId)) {
                String name = version.getString("name");
                throw new KDBizException(new ErrorCode("DATASYNC_MANU_STOPPED", String.format(ResManager.loadKDString("数据版本：（%1$s）-%2$s，同步运算被终止或实例缓存被清除。", "AbstractEntitySyncCallable_3", "mpscmm-msplan-mservice", new Object[]{}), name, versionId)));
            } else {
                updateStepLog(tableName);
            }

            collectBasedataIds(dbRoute, (String) pair[2], oldTable, (Boolean) pair[4]);
        }
        // Emptying the caller's set lets doDataSync refill it for the next batch.
        ids.clear();
    }

    /**
     * 收集基础资料ID，需要同步数据的那些基础资料ID汇总
     */
    protected void collectBasedataIds(DBRoute dbRoute, String tableName, DbMetadataTable table, boolean isSplitTable) {
    }

    // Called first in call() to get the result object that carries the history entry, table names,
    // row counts and error.
    protected abstract V createEmptyResult();

    // Publishes the running row count of one copy table to the version's step log; a table without
    // a count shows 0.
    protected void updateStepLog(String tableName) {
        Long versionId = ((DynamicObject) newHisEntry.getParent()).getLong("id");
        Integer rc = rowCounts.get(tableName);
        if (rc == null) rc = 0;
        MMCDataSyncService.refreshStepLogString(versionId, String.format(ResManager.loadKDString("正在同步“%1$s”实体数据，已同步数据行数：“%2$s”。", "AbstractEntitySyncCallable_4", "mpscmm-msplan-mservice", new Object[]{}), bt.getName(), rc));
    }

    @Override
    public final V call() throws Exception {
        // A worker thread may lack a request context; the one captured at construction is
        // installed then.
        RequestContext ctx = RequestContext.get();
        if (ctx == null) {
            logger.warn("mmc-datasync, requestctx lost!");
            RequestContext.set(this.rc);
        }
        try (TraceSpan span = Tracer.create("MMCDataSync", "worker")) {
            // TX.notSupported runs the work outside any transaction of the caller, so the
            // create-table and insert statements are not tied to one.
            try (TXHandle txHandle = TX.notSupported("MMCDataSync-worker")) {
                V ret = createEmptyResult();
                ret.setHisEntry(newHisEntry);
                // Must precede doDataSync, which depends on entityMetadata and error set here; the
                // names are returned even when copying later fails.
                ret.setTableNames(createTmpTables());
                try {
                    // Failures, including cancellation, are returned in the result rather than
                    // thrown.
                    doDataSync();
                } catch (Throwable e1) {
                    logger.error("mmc-datasync, failed to copy table datas.", e1);
                    error = e1;
                }
                ret.setRowCounts(rowCounts);
                ret.setError(error);
                return ret;
            }
        }
    }
}
