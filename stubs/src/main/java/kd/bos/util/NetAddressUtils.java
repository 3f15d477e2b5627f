/* Stand-in for the host platform: this server's address. The setting standin.host names it; without
 * it, this machine's loopback address. */
package kd.bos.util;

import java.net.InetAddress;

public class NetAddressUtils {
    public static String getLocalIpAddress() {
        return System.getProperty("standin.host", InetAddress.getLoopbackAddress().getHostAddress());
    }
}
