/* Stand-in for the host platform: a publisher of messages to one queue. */
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    /** Publishes with a partition key (for a partition publisher: the application id). */
    void publish(Object message, String key);

    void close();
}
