/* Stand-in for the host platform: confirms that a consumer has handled a message. */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
