/* Stand-in for the host platform: a business event raised by an operation on an entity: the
 * entity, the operation and the primary keys of the bills it ran on. */
package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

public class EntityEvent extends KDBizEvent {
    private final String entityNumber;
    private final String operation;
    private final List<String> businesskeys;

    public EntityEvent(long eventId, String eventNumber, String entityNumber, String operation, List<String> businesskeys) {
        super(eventId, eventNumber);
        this.entityNumber = entityNumber;
        this.operation = operation;
        this.businesskeys = businesskeys == null ? new ArrayList<>() : new ArrayList<>(businesskeys);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
