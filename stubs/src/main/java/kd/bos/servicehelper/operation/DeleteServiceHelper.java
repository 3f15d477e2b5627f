/* Stand-in for the host platform: deletes business objects (with their rows) from the stand-in's
 * storage, without running any operation. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Orm;
import kd.bos.standin.Storage;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : Orm.find(entity, filters, null, -1)) {
            pks.add(o.getPkValue());
        }
        Storage.delete(Orm.type(entity), pks);
        return pks.size();
    }

    public static void delete(String entity, Object[] pks) {
        MainEntityType t = Orm.type(entity);
        Storage.delete(t, Orm.keys(t, pks));
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        MainEntityType t = Orm.type(type);
        Storage.delete(t, Orm.keys(t, pks));
    }
}
