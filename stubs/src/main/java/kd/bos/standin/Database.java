/* Stand-in for the host platform's databases: one embedded H2 database in memory per JVM (every
 * DBRoute reaches it), one connection per thread, the tables of every metadata file created on
 * first use, and the platform's system views KSQL_USERTABLES and T_META_ENTITYDESIGN. */
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class Database {
    private static final String URL = "jdbc:h2:mem:kd;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final ThreadLocal<java.util.Deque<Connection>> TRANSACTIONS =
        ThreadLocal.withInitial(java.util.ArrayDeque::new);
    private static final AtomicLong IDS = new AtomicLong(1_900_000_000_000_000_000L);
    private static volatile boolean ready;

    private Database() {
    }

    /** This thread's connection to the database (its innermost transaction's, if one is open). */
    public static Connection connection() {
        Connection tx = TRANSACTIONS.get().peek();
        return tx != null ? tx : base();
    }

    /** Opens a transaction on a connection of its own (auto-commit for a "not supported" scope). */
    public static void beginTransaction(boolean autoCommit) {
        try {
            base();
            Connection c = DriverManager.getConnection(URL, "sa", "");
            c.setAutoCommit(autoCommit);
            TRANSACTIONS.get().push(c);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean inTransaction() {
        Connection c = TRANSACTIONS.get().peek();
        try {
            return c != null && !c.getAutoCommit();
        } catch (SQLException e) {
            return false;
        }
    }

    /** Ends the innermost transaction: commits it, or rolls it back. */
    public static void endTransaction(boolean rollback) {
        Connection c = TRANSACTIONS.get().pop();
        try (c) {
            if (!c.getAutoCommit()) {
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Connection base() {
        try {
            Connection c = CONNECTION.get();
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(URL, "sa", "");
                CONNECTION.set(c);
                if (!ready) {
                    init(c);
                }
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static synchronized void init(Connection c) throws SQLException {
        if (ready) {
            return;
        }
        for (String number : Metadata.allNumbers()) {
            Storage.createTables(c, Metadata.entityType(number));
        }
        try (Statement s = c.createStatement()) {
            s.execute("CREATE VIEW IF NOT EXISTS ksql_usertables AS SELECT table_name, table_name AS ksql_tabname "
                + "FROM information_schema.tables WHERE table_schema = 'public'");
        }
        ready = true;
        for (String number : Metadata.allNumbers()) {
            Storage.save(Metadata.presetData(number));
        }
        register("bos_entityobject");
        if (Metadata.exists("bos_entityobject")) {
            // The designer's table of entities (T_META_ENTITYDESIGN, meta route): number and group of each.
            DB.execute(DBRoute.meta, "CREATE VIEW IF NOT EXISTS t_meta_entitydesign AS SELECT fid, fnumber, fparentid FROM t_meta_entityobject");
        }
        MetaRegistry.register(c);
        register("bos_formmeta");
    }

    /** A host registry of the metadata files (bos_entityobject, bos_formmeta): one record per file,
     * id = number, with the registry's fields that the file gives (kind, app, group). */
    private static void register(String registry) {
        if (!Metadata.exists(registry)) {
            return;
        }
        kd.bos.entity.MainEntityType type = Metadata.entityType(registry);
        java.util.List<kd.bos.dataentity.entity.DynamicObject> objects = new java.util.ArrayList<>();
        for (String number : Metadata.allNumbers()) {
            kd.bos.dataentity.entity.DynamicObject o = new kd.bos.dataentity.entity.DynamicObject(type);
            o.set("id", number);
            o.set("number", number);
            o.set("name", Metadata.entityType(number).getDisplayName().getLocaleValue());
            o.set("modeltype", Metadata.form(number).getString("kind"));
            if (type.getProperties().containsKey("bizappid")) {
                o.set("bizappid", Metadata.form(number).getString("appId"));
            }
            if (type.getProperties().containsKey("parentid")) {
                o.set("parentid", Metadata.form(number).getString("parentId"));
            }
            objects.add(o);
        }
        Storage.save(objects);
    }

    public static long newLongId() {
        return IDS.incrementAndGet();
    }

    public static String newStringId() {
        return Long.toString(IDS.incrementAndGet(), 36).toUpperCase();
    }
}
