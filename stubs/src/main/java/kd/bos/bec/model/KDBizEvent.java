/* Stand-in for the host platform: a business event as the event centre delivers it (its id and
 * the number of the event raised). */
package kd.bos.bec.model;

public class KDBizEvent {
    private final long eventId;
    private final String eventNumber;

    public KDBizEvent(long eventId, String eventNumber) {
        this.eventId = eventId;
        this.eventNumber = eventNumber;
    }

    public long getEventId() {
        return eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }
}
