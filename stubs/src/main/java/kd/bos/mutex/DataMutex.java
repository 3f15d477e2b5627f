/* Stand-in for the host platform's data mutex: a lock on one object of an entity (its id), taken for
 * an operation by a group; while held, another require of it fails, until release. Held in this JVM. */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex {
    private final Map<String, Map<String, String>> locks = new ConcurrentHashMap<>();

    private static String key(String dataObjId, String entityKey) {
        return entityKey + "#" + dataObjId;
    }

    /** Takes the lock; false when it is held already. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        Map<String, String> info = new HashMap<>();
        info.put("dataobjid", dataObjId);
        info.put("groupid", groupId);
        info.put("entitykey", entityKey);
        info.put("operationkey", operationKey);
        info.put("userid", RequestContext.get().getUserId());
        info.put("locktime", String.valueOf(System.currentTimeMillis()));
        return locks.putIfAbsent(key(dataObjId, entityKey), info) == null;
    }

    /** Releases the lock taken for this operation; false when there was none. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        Map<String, String> info = locks.get(key(dataObjId, entityKey));
        return info != null && info.get("operationkey").equals(operationKey) && locks.remove(key(dataObjId, entityKey), info);
    }

    /** Who holds the lock (group, operation, user, time), or null when it is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = locks.get(key(dataObjId, entityKey));
        return info == null || !info.get("groupid").equals(groupId) ? null : new HashMap<>(info);
    }
}
