/*
 * Wraps the platform ORM so callers can name an entity by string. Each name is resolved to a
 * MainEntityType through the cache map given at construction, and the call is then passed to the
 * inherited overload that takes a type. queryDataSet can also drop duplicate rows from the
 * returned DataSet.
 */
package kd.mpscmm.msplan.mservice.service.datasync.delegate;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;

/**
 * 读快照数据的 ORM：实体类型取自快照实体类型（表换成了快照表），查询的就是同步时复制的数据。
 */
public class DataSyncORMImpl extends ORM {
    /**
     * Shared lookup from entity name to entity type; every query on this object resolves its type
     * here.
     */
    private final MsPlanEntityTypeCacheMap entityTypes;

    public DataSyncORMImpl(MsPlanEntityTypeCacheMap entityTypes) {
        this.entityTypes = entityTypes;
    }

    private MainEntityType type(String entityName) {
        // The cast requires the cached entry for the name to be a MainEntityType; any other type
        // fails with ClassCastException.
        return (MainEntityType) entityTypes.get(entityName);
    }

    /**
     * 查询的 SQL（按表）；start、limit 为取数范围，limit < 0 不限。
     */
    public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int start,
                                   int limit) {
        return getQuerySql(type(entityName), selectFields, filters, orderBys, start, limit);
    }

    /**
     * 快照数据的查询结果；distinct 为 true 时去掉重复行。
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, boolean distinct, QFilter[] filters,
                                String orderBys) {
        DataSet ds = queryDataSet(algoKey, type(entityName), selectFields, filters, orderBys);
        // Without distinct the DataSet is returned as it came from the inherited query.
        return distinct ? ds.distinct() : ds;
    }
}
