/* Stand-in for the host platform's tracing: opens a span; this process keeps no traces. */
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type + "." + name);
    }
}
