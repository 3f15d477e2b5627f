package kd.mpscmm.msplan.mservice.service.check;

import java.util.Map;

import kd.bos.instance.Instance;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;

/**
 * Child event of the container check: run on whichever instance took it from the queue, it leaves
 * that instance's id in the cache under the task id and its own uuid, after a full GC when the
 * check asks for one.
 */
public class ContainerCheckBatchTaskEvent extends BatchTaskEvent {

    @Override
    public void execute(Map<String, Object> params) {
        // The flag is compared as text, so both "true" and Boolean.TRUE trigger the GC. A missing
        // flag reads as "null" and skips it.
        if ("true".equals(String.valueOf(params.get("isfullgc")))) {
            System.gc();
        }
        // Task id and uuid must be the ones the master reads back after the run. A missing one
        // becomes "null" in the key.
        String key = CheckRedisUtils.getInsttanceIdKey(String.valueOf(params.get("taskid")), String.valueOf(params.get("uuid")));
        CheckRedisUtils.setCacheValue(key, Instance.getInstanceId());
    }
}
