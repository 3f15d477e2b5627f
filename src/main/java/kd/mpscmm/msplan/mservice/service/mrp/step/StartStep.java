package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * First step of a calculation run: takes the run's shared params from the cache, so that the steps
 * run in this process start from them, and records the start row.
 */
public class StartStep extends MSStep {

    public StartStep(ExecutionEnv ctx) {
        super(ctx, null, ResManager.loadKDString("计算开始", "StartStep_0", "mpscmm-msplan-mservice"), null);
    }

    @Override
    public void execute() {
        // Params are loaded before super.execute, which with no class name only writes an empty
        // step log.
        ctx.loadCacheParams();
        super.execute();
    }
}
