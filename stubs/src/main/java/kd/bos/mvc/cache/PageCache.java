/* Stand-in for the host platform: the cache of a form page, shared by every PageCache of that page id. */
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    private Map<String, String> values() {
        return PAGES.computeIfAbsent(pageId, p -> new ConcurrentHashMap<>());
    }

    public String getPageId() {
        return pageId;
    }

    public String get(String key) {
        return values().get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values().remove(key);
        } else {
            values().put(key, value);
        }
    }

    public void put(Map<String, String> map) {
        map.forEach(this::put);
    }

    public void remove(String key) {
        values().remove(key);
    }

    public Map<String, String> getAll() {
        return new HashMap<>(values());
    }
}
