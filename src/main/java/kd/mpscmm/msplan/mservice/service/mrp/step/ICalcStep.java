/*
 * Single-method contract: doWork gets the run env and step number, returns a string.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 运算步骤的算法实现（在算法注册 mrp_algoregister 中登记实现类），返回步骤的执行信息
 */
public interface ICalcStep {

    String doWork(ExecutionEnv ctx, int stepIdx);
}
