/* Stand-in for the host platform: the time limit of the queries run while it is open. */
package kd.bos.xdb;

public class QueryTimeout implements AutoCloseable {
    private static final ThreadLocal<Integer> SECONDS = new ThreadLocal<>();
    private final Integer previous;

    public QueryTimeout(int seconds) {
        previous = SECONDS.get();
        SECONDS.set(seconds);
    }

    /** Stand-in: the limit in seconds for this thread's queries (0: none). */
    public static int current() {
        Integer s = SECONDS.get();
        return s == null ? 0 : s;
    }

    @Override
    public void close() {
        SECONDS.set(previous);
    }
}
