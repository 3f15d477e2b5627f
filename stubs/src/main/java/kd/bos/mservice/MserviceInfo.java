/* Stand-in for the host platform: the service instances of the cluster; here this JVM is the one
 * instance, serving the applications listed in the setting mservice.appids (comma-separated). */
package kd.bos.mservice;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;

public class MserviceInfo {
    public List<ServiceInfo> getServiceList() {
        String apps = System.getProperty("mservice.appids", "");
        String[] appIds = Arrays.stream(apps.split(",")).map(String::trim).filter(a -> !a.isEmpty()).toArray(String[]::new);
        return Collections.singletonList(new ServiceInfo(Instance.getInstanceId(), appIds));
    }
}
