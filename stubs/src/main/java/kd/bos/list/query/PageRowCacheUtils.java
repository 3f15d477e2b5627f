/* Stand-in for the host platform: the cache of a list's loaded page rows; the stand-in's lists
 * query their rows on every refresh, so there is nothing kept to clear. */
package kd.bos.list.query;

public class PageRowCacheUtils {
    public static void clearPageRowcache(String pageId, String listKey) {
    }
}
