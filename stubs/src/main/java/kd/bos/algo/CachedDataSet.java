/*
 * Stand-in for the host platform's cached data set, returned by DataSet.cache(CacheHint) and
 * Algo.getCacheDataSet(cacheId): a snapshot of a data set's rows kept in an in-process map under
 * a generated id (the newest MAX_ENTRIES are kept). toDataSet gives a new, independent DataSet
 * over the cached rows each time it is called.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CachedDataSet {
    private static final int MAX_ENTRIES = 500;
    private static final Map<String, CachedDataSet> CACHE = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CachedDataSet> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private final String cacheId = UUID.randomUUID().toString();
    private final RowMeta meta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
        synchronized (CACHE) {
            CACHE.put(cacheId, this);
        }
    }

    /** The cached set of this id; throws for an unknown (or evicted) id. */
    static CachedDataSet get(String cacheId) {
        CachedDataSet c;
        synchronized (CACHE) {
            c = CACHE.get(cacheId);
        }
        if (c == null) {
            throw new IllegalArgumentException("No cached data set with id '" + cacheId + "'");
        }
        return c;
    }

    public String getCacheId() {
        return cacheId;
    }

    /** The second argument is not used by this stand-in (every call yields a fresh data set). */
    public DataSet toDataSet(Algo algo, boolean unused) {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
