/* Stand-in for the host platform: marks this thread's queries as reads (one database here, so it
 * changes nothing). */
package kd.bos.db.splittingread;

public class ThreadReadWriteContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
