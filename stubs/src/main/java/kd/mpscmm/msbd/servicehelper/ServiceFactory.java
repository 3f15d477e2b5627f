/* Stand-in for another application (supply-chain base data, cloud mpscmm, app msbd): its service
 * factory, as DispatchServiceHelper.invokeBizService("mpscmm", "msbd", ...) reaches it. */
package kd.mpscmm.msbd.servicehelper;

public class ServiceFactory {
    public static Object getService(String serviceName) {
        if ("msbdQuotaService".equals(serviceName)) {
            return new QuotaService();
        }
        throw new RuntimeException(String.format("未找到%s服务实现。", serviceName));
    }
}
