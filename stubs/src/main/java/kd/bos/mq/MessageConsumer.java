/* Stand-in for the host platform: the consumer of a queue's messages. */
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
