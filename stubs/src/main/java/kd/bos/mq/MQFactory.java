/* Stand-in for the host platform's message queues, in this process. A queue's consumer is declared
 * in metadata/mq/<queue>.json on the class path ({"region": ..., "consumer": class name}), as an
 * application declares its queues, or registered while running (registerConsumer). Each message is
 * handed, as a serialized copy, to the consumer on a pool thread that carries the publisher's
 * request context; a message to a queue without consumer is refused. */
package kd.bos.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.partition.PartitionStrategy;

public class MQFactory {
    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-mq");
        t.setDaemon(true);
        return t;
    });

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            public void publish(Object message) {
                deliver(region, queue, message);
            }

            // The key is ignored in this stub, so the message goes to the queue's consumer exactly
            // as with publish(message); on the platform a partition publisher uses the key to
            // choose the partition.
            public void publish(Object message, String key) {
                deliver(region, queue, message);
            }

            public void close() {
            }
        };
    }

    /**
     * The strategy is ignored in this stub, which returns the simple in-process publisher; the
     * platform's partition publisher spreads messages by that strategy.
     */
    public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy) {
        return createSimplePublisher(region, queue);
    }

    public void registerConsumer(String region, String queue, MessageConsumer consumer) {
        consumers.put(region + "/" + queue, consumer);
    }

    public void unregisterConsumer(String region, String queue) {
        consumers.remove(region + "/" + queue);
    }

    private MessageConsumer consumer(String region, String queue) {
        return consumers.computeIfAbsent(region + "/" + queue, k -> {
            try (InputStream in = MQFactory.class.getClassLoader().getResourceAsStream("metadata/mq/" + queue + ".json")) {
                if (in == null) {
                    return null;
                }
                JSONObject declared = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (!region.equals(declared.getString("region"))) {
                    return null;
                }
                return (MessageConsumer) Class.forName(declared.getString("consumer")).getDeclaredConstructor().newInstance();
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void deliver(String region, String queue, Object message) {
        MessageConsumer consumer = consumer(region, queue);
        if (consumer == null) {
            throw new IllegalStateException(String.format("队列 %s/%s 未声明。", region, queue));
        }
        Object copy = copy(message);
        RequestContext context = RequestContext.get();
        String id = UUID.randomUUID().toString();
        pool.execute(() -> {
            RequestContext.set(context);
            try {
                consumer.onMessage(copy, id, false, messageId -> { });
            } catch (RuntimeException e) {
                LOG.error("MQ consumer of " + queue + " failed", e);
            }
        });
    }

    private static Object copy(Object message) {
        if (!(message instanceof Serializable)) {
            return message;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(message);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
