package kd.mpscmm.msplan.mservice.service.batchtask.util;

import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;

/**
 * The control queues over MQ: the master registers its own, the nodes that ran a child publish the
 * finished child to it.
 */
public final class MQManager {

    public static final String REGION = "mmc";

    private MQManager() {
    }

    public static String registControlQueue(String calcName, String calcId, Class<? extends MessageConsumer> consumerClass) {
        String queueName = MQUtils.buildQueueName(calcName, calcId);
        try {
            // The consumer class needs a no-argument constructor. A reflection failure is rethrown
            // as a business exception carrying only its message.
            MQFactory.get().registerConsumer(REGION, queueName, consumerClass.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
        return queueName;
    }

    public static void publishControl(String queueName, Object message) {
        MessagePublisher pub = MQFactory.get().createSimplePublisher(REGION, queueName);
        try {
            pub.publish(message);
        } finally {
            // The publisher is closed even when publishing throws.
            pub.close();
        }
    }
}
