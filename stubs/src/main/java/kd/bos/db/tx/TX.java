/* Stand-in for the host platform: transaction scopes over the stand-in's database. */
package kd.bos.db.tx;

import kd.bos.standin.Database;

public class TX {
    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        if (Database.inTransaction()) {
            return new TXHandle(false);
        }
        Database.beginTransaction(false);
        return new TXHandle(true);
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        Database.beginTransaction(false);
        return new TXHandle(true);
    }

    public static TXHandle notSupported() {
        return notSupported(null);
    }

    public static TXHandle notSupported(String name) {
        Database.beginTransaction(true);
        return new TXHandle(true);
    }
}
