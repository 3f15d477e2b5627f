/* Stand-in for the host platform: how a partition publisher spreads messages. */
package kd.bos.mq.support.partition;

public enum PartitionStrategy {
    APP_ID
}
