/* Stand-in for the host platform: the shared cache (in this process: a map per region, with
 * optional expiry); a key may hold a plain value or a map of fields. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    private void expire(String key) {
        Long at = expiries.get(key);
        if (at != null && at < System.currentTimeMillis()) {
            values.remove(key);
            expiries.remove(key);
        }
    }

    public Object get(String key) {
        expire(key);
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
        expiries.remove(key);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
        expireAfter(key, timeoutSeconds);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> fields(String key) {
        expire(key);
        Object v = values.computeIfAbsent(key, k -> new ConcurrentHashMap<String, Object>());
        return v instanceof Map ? (Map<String, Object>) v : new HashMap<>();
    }

    public Object get(String key, String field) {
        return fields(key).get(field);
    }

    public void put(String key, String field, Object value) {
        fields(key).put(field, value);
    }

    public void put(String key, String field, Object value, int timeoutSeconds) {
        put(key, field, value);
        expireAfter(key, timeoutSeconds);
    }

    public void put(String key, Map<String, ?> fields) {
        fields(key).putAll(fields);
    }

    @SuppressWarnings("unchecked")
    public <V> Map<String, V> getAll(String key) {
        return new HashMap<>((Map<String, V>) (Map<String, ?>) fields(key));
    }

    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }

    public void remove(String key, String field) {
        fields(key).remove(field);
    }

    public void expireAfter(String key, int seconds) {
        expiries.put(key, System.currentTimeMillis() + seconds * 1000L);
    }

    public boolean contains(String key) {
        return get(key) != null;
    }
}
