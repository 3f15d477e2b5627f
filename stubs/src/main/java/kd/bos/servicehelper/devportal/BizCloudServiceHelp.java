/* Stand-in for the host platform: the clouds of the developer portal (bos_devportal_bizcloud) and
 * the cloud an application (bos_devportal_bizapp) belongs to. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizCloudServiceHelp {
    public static DynamicObject getBizCloudByAppID(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return app == null ? null : app.getDynamicObject("bizcloud");
    }
}
