/*
 * Callback that receives the result of a task.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

/**
 * 处理一个正常完成的同步任务的结果。
 */
@FunctionalInterface
public interface TaskResolver<V> {
    void resolveTask(V result);
}
