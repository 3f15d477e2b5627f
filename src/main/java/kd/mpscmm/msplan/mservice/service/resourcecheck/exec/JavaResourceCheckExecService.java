/*
 * Runs a plugin-based check. The class named on the check is created by reflection on every exec
 * or validData call and cast to the check plugin interface. exec hands it a parameter map and
 * takes the failing business ids, preferring the id-to-remark map and falling back to the plain id
 * set. validData only proves the class can be created and cast.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.exec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;

/**
 * 插件方式的检查项执行服务：创建检查项的 java 规则插件（IResourceCheckGetDataService），传入筛选条件（javafilterrulevalue_tag
 * 与数据范围）和错误个数上限，插件返回的业务数据id（及其检查说明）记入检查结果。
 */
public class JavaResourceCheckExecService extends AbstractResourceCheckExecService {

    @Override
    public Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException {
        Map<String, Object> resultMap = super.exec(resourceCheckObj, resultTableDataObj);
        IResourceCheckGetDataService plugin;
        try {
            plugin = createPlugin();
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Creation failures become an error result built from the message instead of an
            // exception; nothing is written to the result table.
            return buildErrrorResult(pluginError(e));
        }
        Map<String, Object> paramMap = new HashMap<>(16);
        // The check's own rule filter (null when it has none) merged with the range from the base
        // class.
        paramMap.put("qfilter", mergeIdRangeSetData(getJavaFilter()));
        paramMap.put("errorlimitcount", getErrorLimitCount());
        paramMap.put("resourcecheck", resourceCheckObj);
        Map<Object, Object> idMap = plugin.getBizQueryBizIdMap(paramMap);
        // If the plugin returns a map, its keys are copied and the id set method is not called; if
        // both give null, nothing is written.
        Set<Object> idSet = idMap != null ? new HashSet<>(idMap.keySet()) : plugin.getBizQueryBizIdSet(paramMap);
        if (resultTableDataObj != null && idSet != null) {
            // idMap is null when the id set path was taken.
            addToResultTable(idSet, idMap, new ArrayList<>(16), false);
        }
        return resultMap;
    }

    /**
     * 插件类能创建且实现了检查插件接口
     */
    @Override
    public Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException {
        Map<String, Object> resultMap = super.validData(resourceCheckObj);
        try {
            createPlugin();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return buildErrrorResult(pluginError(e));
        }
        return resultMap;
    }

    private IResourceCheckGetDataService createPlugin() throws ReflectiveOperationException {
        String className = getResourceCheckObj().getString("javapluginclass");
        // A class not implementing the interface fails here with ClassCastException.
        return (IResourceCheckGetDataService) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private String pluginError(Exception e) {
        return String.format(ResManager.loadKDString("检查插件类“%1$s”无法创建或未实现接口%2$s：%3$s。",
                "JavaResourceCheckExecService_01", APPPARAM), getResourceCheckObj().getString("javapluginclass"),
                IResourceCheckGetDataService.class.getName(), e);
    }

    private QFilter getJavaFilter() {
        String condition = getResourceCheckObj().getString("javafilterrulevalue_tag");
        return StringUtils.isEmpty(condition) ? null : getQFilter(condition, getMainEntityNumber());
    }
}
