package kd.mpscmm.msplan.mservice.service.batchtask.util;

import java.net.URI;

import redis.clients.jedis.Jedis;

/**
 * A connection to the Redis server that carries the control queues in Redis mode, at the address of
 * the setting msplan.batchtask.redis.url; it connects on first use and closes with the manager.
 */
public class JedisManager implements AutoCloseable {

    public static final String REDIS_URL_KEY = "msplan.batchtask.redis.url";

    private Jedis jedis;

    public Jedis get() {
        if (jedis == null) {
            // The first call connects and later calls reuse that connection. Without the setting,
            // a local server on port 6379 is used.
            jedis = new Jedis(URI.create(System.getProperty(REDIS_URL_KEY, "redis://127.0.0.1:6379")));
        }
        return jedis;
    }

    @Override
    public void close() {
        if (jedis != null) {
            jedis.close();
        }
    }
}
