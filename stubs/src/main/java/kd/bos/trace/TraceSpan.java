/* Stand-in for the host platform: a tracing span, closed when the traced work ends (nothing is
 * recorded in this process). */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    private final String name;

    public TraceSpan(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
    }
}
