/* Stand-in for another application (MRP, cloud mmc, app mrp): its service factory, as
 * DispatchServiceHelper.invokeBizService("mmc", "mrp", ...) reaches it. */
package kd.mmc.mrp.servicehelper;

public class ServiceFactory {
    public static Object getService(String serviceName) {
        if ("IMRPCalcService".equals(serviceName) || "IMRPStopCalcService".equals(serviceName)) {
            return new MRPCalcService();
        }
        throw new RuntimeException(String.format("未找到%s服务实现。", serviceName));
    }
}
