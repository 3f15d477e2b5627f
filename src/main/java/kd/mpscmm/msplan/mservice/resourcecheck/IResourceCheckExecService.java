package kd.mpscmm.msplan.mservice.resourcecheck;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

/**
 * 资源检查执行服务：按检查项的检查方式（配置、SQL、插件）执行检查。
 * 返回的 map 中 "result" 为是否成功（true/false），"msg" 为提示消息。
 */
public interface IResourceCheckExecService {

    /**
     * 执行检查项，检查不通过的业务单据记入检查结果单（resultTableDataObj 为空时只执行）
     */
    Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException;

    /**
     * 校验检查项的数据能否执行
     */
    Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException;
}
