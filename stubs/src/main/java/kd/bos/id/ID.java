/* Stand-in for the host platform: new ids from the stand-in database's sequence. */
package kd.bos.id;

import kd.bos.standin.Database;

public class ID {
    public static long genLongId() {
        return Database.newLongId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.newLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return Database.newStringId();
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.newStringId();
        }
        return ids;
    }
}
