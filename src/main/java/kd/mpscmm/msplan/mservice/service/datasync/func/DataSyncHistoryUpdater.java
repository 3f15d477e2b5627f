/*
 * Background loop that saves the data version every 500 ms while MMCDataSyncService.exist still
 * reports the version. It stops once the version is gone, when interrupted, or on the first failed
 * save, which is logged. Saves lock dataVer, so sync threads that change the version must lock the
 * same object.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService;

/**
 * 同步过程中定时保存数据版本，使同步历史（子历史的状态、数据统计）在同步结束前就能看到进度；同步登记被释放（同步结束或被停止）后退出。
 */
public class DataSyncHistoryUpdater implements Runnable {
    private static final Log logger = LogFactory.getLog(DataSyncHistoryUpdater.class);
    /**
     * Milliseconds between saves.
     */
    private static final long INTERVAL = 500L;

    private final DynamicObject dataVer;

    public DataSyncHistoryUpdater(DynamicObject dataVer) {
        this.dataVer = dataVer;
    }

    @Override
    public void run() {
        Long versionId = dataVer.getLong("id");
        try {
            while (true) {
                // Sleeps before the first save, so a sync that ends within 500 ms is never saved
                // by this loop.
                Thread.sleep(INTERVAL);
                if (!MMCDataSyncService.exist(versionId)) {
                    return;
                }
                // 与同步线程对历史的修改互斥，保存的是一致的快照
                synchronized (dataVer) {
                    BusinessDataWriter.save(dataVer.getDataEntityType(), new Object[] {dataVer});
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that the thread's owner can still see it.
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            // Any other failure ends the loop after logging; there is no retry.
            logger.error("mmc-datasync, failed to save sync history, version: " + versionId, e);
        }
    }
}
