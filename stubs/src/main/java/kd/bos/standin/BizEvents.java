/* Stand-in for the host platform's business event centre: an operation on an entity raises an
 * entity event; every enabled subscription (evt_subscription: entity, operation, the service
 * plug-in class) to that entity and operation gets it, in this thread, through its plug-in's
 * handleEvent. */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class BizEvents {
    private BizEvents() {
    }

    /** Raises the event of an operation on these bills; the results of the subscribed plug-ins, in order. */
    public static List<Object> raise(String entityNumber, String operation, List<String> businessKeys) {
        QFilter filter = new QFilter("entity", "=", entityNumber).and("operation", "=", operation).and("enable", "=", "1");
        List<Object> results = new ArrayList<>();
        for (DynamicObject sub : Orm.find("evt_subscription", new QFilter[] {filter}, "number", -1)) {
            IEventServicePlugin plugin;
            try {
                plugin = (IEventServicePlugin) Class.forName(sub.getString("plugin")).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("事件订阅 " + sub.getString("number") + " 的插件无法创建", e);
            }
            results.add(plugin.handleEvent(new EntityEvent(ID.genLongId(), entityNumber + "_" + operation, entityNumber,
                operation, businessKeys)));
        }
        return results;
    }
}
