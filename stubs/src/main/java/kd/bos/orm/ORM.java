/* Stand-in for the host platform: the ORM object the code creates with ORM.create(); it works on the
 * stand-in's storage like the data service helpers. */
package kd.bos.orm;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.standin.Database;
import kd.bos.standin.Orm;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return Database.newLongId();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.newLongId();
        }
        return ids;
    }

    public DynamicObject newDynamicObject(String entity) {
        return (DynamicObject) Orm.type(entity).createInstance();
    }

    /** Whole objects of the entity that match the filters. */
    public DynamicObjectCollection query(String entity, QFilter[] filters) {
        return query(entity, null, filters, null);
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection(Orm.type(entity), null);
        result.addAll(Arrays.asList(Orm.find(entity, filters, orderBy, -1)));
        return result;
    }

    public DynamicObject queryOne(String entity, QFilter[] filters) {
        DynamicObject[] found = Orm.find(entity, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        return queryOne(entity, filters);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return Orm.queryDataSet(algoKey, entity, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy,
                                int top) {
        return Orm.queryDataSet(algoKey, entity, selectFields, filters, orderBy, top);
    }

    public Object[] save(DynamicObject[] objects) {
        Orm.save(Arrays.asList(objects));
        return Arrays.stream(objects).map(DynamicObject::getPkValue).toArray();
    }

    public void update(DynamicObject[] objects) {
        Orm.save(Arrays.asList(objects));
    }

    public void update(java.util.List<DynamicObject> objects) {
        Orm.save(objects);
    }

    /** Stand-in: a flat query of this entity type, for an ORM whose entity types differ from the
     * metadata's (e.g. with other tables). */
    protected DataSet queryDataSet(String algoKey, MainEntityType type, String selectFields,
                                   QFilter[] filters, String orderBy) {
        return Orm.queryDataSet(algoKey, type, selectFields, filters, orderBy, -1);
    }

    /** Stand-in: the SQL such a query runs: every table of the type is read whole, and the selected
     * fields, filters, order and range are applied to the loaded rows, so they leave the SQL as it is. */
    protected SqlTreeNode getQuerySql(MainEntityType type, String selectFields, QFilter[] filters, String orderBys,
                                      int start, int limit) {
        return sqlNode(type, null, type.getDBRouteKey());
    }

    private SqlTreeNode sqlNode(DynamicObjectType t, String parentFK, String route) {
        String sql = "SELECT * FROM " + t.getAlias() + (parentFK == null ? "" : " WHERE " + parentFK + " IN (?)");
        SqlTreeNode node = new SqlTreeNode(new SqlRequest(route, sql, parentFK));
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                node.getChildren().add(sqlNode(((EntryProp) p).getItemType(), t.getPrimaryKey().getAlias(), route));
            }
        }
        return node;
    }
}

