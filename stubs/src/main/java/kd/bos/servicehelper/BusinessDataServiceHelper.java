/* Stand-in for the host platform: loads whole business objects (with entries and references) from
 * the stand-in's storage; the selected-properties arguments are accepted and every property is loaded. */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Orm;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return (DynamicObject) Orm.type(entity).createInstance();
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Orm.loadOne(Orm.type(entity), pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Orm.loadOne(Orm.type(type), pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = Orm.find(entity, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Orm.find(entity, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return Orm.find(entity, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return Orm.find(entity, filters, orderBy, top);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(Orm.type(type), pks);
    }

    /** Loads the references (base data) of the objects and of their rows. */
    public static void loadRefence(Object[] dataEntities, kd.bos.dataentity.metadata.IDataEntityType type) {
        for (Object o : dataEntities) {
            DynamicObject d = (DynamicObject) o;
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : d.getDataEntityType().getProperties()) {
                if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                    loadRefence(d.getDynamicObjectCollection(p.getName()).toArray(), null);
                } else if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
                    d.get(p);
                }
            }
        }
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return Orm.byKey(Orm.load(Orm.type(entity), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return Orm.byKey(Orm.load(Orm.type(type), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return Orm.byKey(Orm.find(entity, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return Orm.byKey(Orm.find(entity, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters,
                                                           String orderBy) {
        return Orm.byKey(Orm.find(entity, filters, orderBy, -1));
    }
}
