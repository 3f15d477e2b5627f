/* Stand-in for the host platform: an open transaction scope; closing it commits, unless it was
 * marked for rollback. */
package kd.bos.db.tx;

import kd.bos.standin.Database;

public class TXHandle implements AutoCloseable {
    private final boolean own;
    private boolean rollback;

    TXHandle(boolean own) {
        this.own = own;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (own) {
            Database.endTransaction(rollback);
        }
    }
}
