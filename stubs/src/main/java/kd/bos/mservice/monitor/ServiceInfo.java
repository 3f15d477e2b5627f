/* Stand-in for the host platform: one running service instance and the applications it serves. */
package kd.bos.mservice.monitor;

public class ServiceInfo {
    private final String instanceId;
    private final String[] appIds;

    public ServiceInfo(String instanceId, String[] appIds) {
        this.instanceId = instanceId;
        this.appIds = appIds;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String[] getAppIds() {
        return appIds;
    }
}
