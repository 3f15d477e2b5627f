/*
 * Sync task for one bill type. The superclass copies the tables and calls collectBasedataIds for
 * each snapshot table. This class records the distinct basedata ids found there in the
 * BillSyncResult that createEmptyResult made. createEmptyResult must run before
 * collectBasedataIds, because collectBasedataIds writes into that same result object.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mservice.service.datasync.model.BillSyncResult;

/**
 * 单据的同步任务：把单据（表头、分录、子分录及多语言表）复制到快照表，并收集快照中引用的基础资料 ID，
 * 交给同步执行器再同步这些基础资料。
 */
@SuppressWarnings("rawtypes")
public class BillEntitySyncCallable extends AbstractEntitySyncCallable<BillEntityType, BillSyncResult> {

    /**
     * The result that createEmptyResult last created; collectBasedataIds adds to it.
     */
    private BillSyncResult result;

    public BillEntitySyncCallable(BillEntityType bt, DynamicObject newHisEntry, FilterCondition[] filters,
                                  AtomicInteger offset, Map paramMap) {
        super(bt, newHisEntry, filters, offset, paramMap);
    }

    @Override
    protected BillSyncResult createEmptyResult() {
        // Kept in a field as well as returned, so later collection goes into the object the caller
        // holds.
        result = new BillSyncResult();
        return result;
    }

    /**
     * 快照表中各基础资料字段引用到的 ID（非空、非 0），按基础资料类型汇总。
     */
    @Override
    protected void collectBasedataIds(DBRoute dbRoute, String tableName, DbMetadataTable table, boolean isSplitTable) {
        for (EntityType entity : bt.getAllEntities().values()) {
            // Only the entity whose alias matches the table name, ignoring case, is read for this
            // table.
            if (!table.getName().equalsIgnoreCase(entity.getAlias())) {
                continue;
            }
            for (IDataEntityProperty p : entity.getProperties()) {
                // A property is skipped when it has no column alias or no referenced entity id.
                if (!(p instanceof BasedataProp) || p.getAlias() == null || ((BasedataProp) p).getBaseEntityId() == null) {
                    continue;
                }
                MainEntityType refType = MetadataServiceHelper.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                // References to anything other than basedata, for example bills, are not
                // collected.
                if (!(refType instanceof BasedataEntityType)) {
                    continue;
                }
                // Reads the distinct non-null values of that column from the snapshot table.
                String sql = "select distinct " + p.getAlias() + " from " + tableName + " where " + p.getAlias() + " is not null";
                try (DataSet ds = DB.queryDataSet(getClass().getName(), dbRoute, sql)) {
                    while (ds.hasNext()) {
                        Object id = ds.next().get(0);
                        // The text check drops both a numeric 0 and "0", as well as blank strings.
                        // Example: values 0, 1001 and " " keep only 1001.
                        if (id != null && !"0".equals(id.toString()) && !id.toString().trim().isEmpty()) {
                            // The ids go into a set per basedata type, so the same id found in
                            // several tables or columns is kept once.
                            result.getRelations().computeIfAbsent((BasedataEntityType) refType, k -> new HashSet<>()).add(id);
                        }
                    }
                }
            }
        }
    }
}
