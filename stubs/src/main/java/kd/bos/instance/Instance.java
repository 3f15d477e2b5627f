/* Stand-in for the host platform: this instance (JVM) of the application; its id comes from the
 * setting instance.id, or is made from the process id. */
package kd.bos.instance;

public class Instance {
    private static final String ID = System.getProperty("instance.id", "standin-" + ProcessHandle.current().pid());

    public static String getInstanceId() {
        return ID;
    }
}
