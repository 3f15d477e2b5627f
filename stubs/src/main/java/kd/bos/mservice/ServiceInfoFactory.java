/* Stand-in for the host platform: the registry of the running service instances. */
package kd.bos.mservice;

public class ServiceInfoFactory {
    private static final MserviceInfo INFO = new MserviceInfo();

    public static MserviceInfo get() {
        return INFO;
    }
}
