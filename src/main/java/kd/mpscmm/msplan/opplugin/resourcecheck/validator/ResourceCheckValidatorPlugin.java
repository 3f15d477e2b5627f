/*
 * Decides whether resource check items may be submitted or audited. It runs only for those two
 * operations, passes each data entity to ResourceCheckDataValidService.checkData, and turns each
 * failed check into an error on that entity.
 */
package kd.mpscmm.msplan.opplugin.resourcecheck.validator;

import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msplan.mservice.service.resourcecheck.ResourceCheckDataValidService;

/**
 * 资源检查项操作校验：提交、审核时检查项须能执行（检查范围、返回字段标识、按检查方式的配置/SQL/插件、组合项、结果字段，
 * 见 ResourceCheckDataValidService.checkData）；保存时不校验，暂存的检查项可以不完整。
 */
public class ResourceCheckValidatorPlugin extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if (!"submit".equals(operateKey) && !"audit".equals(operateKey)) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            Map<String, Object> result = new ResourceCheckDataValidService().checkData(extendedDataEntity.getDataEntity(),
                    operateKey, false);
            // A missing or non-Boolean "result" counts as a failure. A missing "msg" is shown as
            // the text "null".
            if (!Boolean.TRUE.equals(result.get("result"))) {
                addErrorMessage(extendedDataEntity, String.valueOf(result.get("msg")));
            }
        }
    }
}
