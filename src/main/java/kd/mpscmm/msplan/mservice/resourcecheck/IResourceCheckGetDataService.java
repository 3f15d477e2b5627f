package kd.mpscmm.msplan.mservice.resourcecheck;

import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDException;

/**
 * 资源检查插件（检查项的 java 规则插件）：取检查不通过的业务数据。
 * paramMap：qfilter（检查项的筛选条件与数据范围，可为空）、errorlimitcount（错误个数上限）、resourcecheck（检查项）。
 */
public interface IResourceCheckGetDataService {

    /**
     * 检查不通过的业务数据id到其检查说明；返回 null 时改用 getBizQueryBizIdSet
     */
    Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException;

    /**
     * 检查不通过的业务数据id
     */
    Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException;
}
