/* Stand-in for the host platform's time service: today's date of this machine. */
package kd.bos.servicehelper;

import java.time.LocalDate;

public class TimeServiceHelper {
    /** Today as yyyy-MM-dd. */
    public static String formatToday() {
        return LocalDate.now().toString();
    }
}
