/*
 * A no-argument body that returns a result map and may throw anything.
 */
package kd.mpscmm.msplan.mservice.service.datasync;

import java.util.Map;

/**
 * 服务方法的实现体：返回结果 Map，可抛出任何异常（由调用方统一转换为失败结果）。
 */
@FunctionalInterface
public interface FuncImpl {
    Map<String, Object> apply() throws Throwable;
}
