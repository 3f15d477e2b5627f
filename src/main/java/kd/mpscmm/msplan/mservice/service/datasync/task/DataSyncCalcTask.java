/*
 * Scheduled job that takes the version id from PK and asks the msplan IMMCDataSyncService to run
 * addDataVersion. It fails the job with the service's error code and message when the call does
 * not report success.
 */
package kd.mpscmm.msplan.mservice.service.datasync.task;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 数据版本同步的调度任务（参数 PK：数据版本）：通过数据同步服务启动该版本的同步。
 */
public class DataSyncCalcTask extends AbstractTask {

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        // Accepts a Long or a String PK; a missing one throws NumberFormatException.
        Long versionId = Long.valueOf(String.valueOf(params.get("PK")));
        // 单据或列表派发任务时已为本次同步锁定了版本；同步服务启动同步时自行加锁，这里先交还派发时的锁
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MMC-DATASYNC").remove(versionId + "_lock");
        // The service is called by name, and its answer is a map with the keys ok, ec and em.
        @SuppressWarnings("unchecked")
        Map<String, Object> ret = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
            "IMMCDataSyncService", "addDataVersion", new Object[] {versionId});
        // Anything other than Boolean TRUE, including a missing "ok", counts as failure. If ec and
        // em are absent, the message reads "null:null".
        if (!Boolean.TRUE.equals(ret.get("ok"))) {
            throw new KDBizException(ret.get("ec") + ":" + ret.get("em"));
        }
    }
}
