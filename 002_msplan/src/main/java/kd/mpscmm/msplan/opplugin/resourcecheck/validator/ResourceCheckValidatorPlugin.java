package kd.mpscmm.msplan.opplugin.resourcecheck.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.ResourceCheckDataValidService;

/**
 * 资源检查项操作校验：
 * 保存、提交：编码必录且不重复；
 * 提交、审核：检查项须能执行（检查范围、返回字段标识、按检查方式的配置/SQL/插件、结果字段，见 ResourceCheckDataValidService）；
 * 启用：检查项须已审核。
 */
public class ResourceCheckValidatorPlugin extends AbstractValidator {

    private static final String APPPARAM = "mpscmm-msplan-opplugin";

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            String number = data.getString("number");
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                if (StringUtils.isEmpty(number)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("请录入编码。",
                            "ResourceCheckValidatorPlugin_01", APPPARAM));
                    continue;
                }
                QFilter filter = new QFilter("number", "=", number);
                filter.and(new QFilter("id", "!=", data.getPkValue() == null ? 0L : data.getPkValue()));
                if (QueryServiceHelper.exists("msplan_resourcecheck", filter.toArray())) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("编码“%1$s”已存在。",
                            "ResourceCheckValidatorPlugin_02", APPPARAM), number));
                    continue;
                }
            }
            if ("submit".equals(operateKey) || "audit".equals(operateKey)) {
                Map<String, Object> result = new ResourceCheckDataValidService().checkData(data, operateKey, false);
                if (!Boolean.TRUE.equals(result.get("result"))) {
                    addErrorMessage(extendedDataEntity, String.valueOf(result.get("msg")));
                }
            }
            if ("enable".equals(operateKey) && !"C".equals(data.getString("status"))) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("资源检查项“%1$s”未审核，不允许启用。",
                        "ResourceCheckValidatorPlugin_03", APPPARAM), number));
            }
        }
    }
}
