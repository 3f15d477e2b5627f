/*
 * Tries to call the microservice that each configured entity points to, through
 * DispatchServiceHelper with its classpath, appid, servicename and methodname. It records a row
 * error with those four values and the exception when the call throws.
 */
package kd.mpscmm.msplan.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 数据配置微服务调用校验
 */
public class DataConfigValidator extends AbstractValidator {

    @Override
    public void validate() {
        //校验配置的微服务能否调用成功
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject entity = dataEntities[i].getDataEntity();

            // Entities with an empty classpath are skipped without calling anything.
            if (!entity.getString("classpath").isEmpty()) {
                // The result is cast to Boolean and discarded; a null or non-Boolean return throws
                // inside the try and is reported like a failed call.
                try {
                    ((Boolean) DispatchServiceHelper.invokeService(entity.getString("classpath"), entity.getString("appid"), entity.getString("servicename"), entity.getString("methodname"))).booleanValue();
                } catch (Exception e) {
                    String message = String.format(ResManager.loadKDString("微服务调用失败path“%1$s”，appid“%2$s”，servicename[%3$s]，method[%4$s]，exception：%5$s", "DataConfigValidator_0", "mpscmm-msplan-opplugin", new Object[0]), entity.getString("classpath"), entity.getString("appid"), entity.getString("servicename"), entity.getString("methodname"), e);
                    this.addErrorMessage(dataEntities[i], message);
                }
            }
        }
    }
}
