/* Stand-in for the host platform: whether a source bill (or a row of its entry) has been pushed,
 * read from the link rows of the stored target bills (see kd.bos.standin.Convert). */
package kd.bos.servicehelper.botp;

import kd.bos.standin.Convert;

public class BFTrackerServiceHelper {
    public static boolean isPush(String entityNumber, Long billPK) {
        return Convert.isPushed(entityNumber, null, billPK);
    }

    public static boolean isPush(String entityNumber, String entryKey, Long pk) {
        return Convert.isPushed(entityNumber, entryKey, pk);
    }
}
