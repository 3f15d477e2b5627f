/*
 * Runs a batch edit as a series of progress-bar ticks. The bar starts after data binding, and each
 * onProgress call saves the next 100 bills with the chosen field set to the new value. The ids,
 * bill numbers, entity, operation record and value are read from the form's custom parameters on
 * every tick. The count done and the collected error texts carry over between ticks in the page
 * cache. When every bill has been processed, the bar stops and the page either returns the count
 * and closes or shows the errors.
 */
package kd.mpscmm.msplan.formplugin.batchupd;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 批量编辑进度插件：按批次把新值写入所选单据的编辑字段并保存，全部成功后返回父页面
 */
public class BatchUpdateProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESSBAR = "progressbarap";
    private static final String BATCHUPDFIELD = "batchupdfield";
    private static final String ENTITYNUMBER = "entitynumber";
    private static final String BATCHOPERA = "batchopera";
    private static final String NEWVALUE = "newvalue";
    private static final String CACHE_DONE = "done";
    private static final String CACHE_ERRORS = "errors";
    /**
     * At most this many bills are loaded and saved in a single tick.
     */
    private static final int BATCH_SIZE = 100;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = this.getControl(PROGRESSBAR);
        // Registering here makes the bar deliver its onProgress ticks to this plugin.
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar progressBar = this.getControl(PROGRESSBAR);
        // Starting the bar after data binding makes processing begin as soon as the page shows.
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // Maps each bill id to its bill number; the numbers label the error texts.
        Map<Object, String> idBillnoMap = this.getView().getFormShowParameter().getCustomParam(BATCHUPDFIELD);
        String entityNumber = this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        Object newValue = this.getView().getFormShowParameter().getCustomParam(NEWVALUE);
        // 自定义参数经序列化后主键可能为文本
        List<Long> ids = new ArrayList<>(idBillnoMap.size());
        Map<Long, String> billnos = new HashMap<>(idBillnoMap.size());
        for (Map.Entry<Object, String> entry : idBillnoMap.entrySet()) {
            // Going through String accepts both numeric and text keys; for example, "1001" becomes
            // 1001L.
            Long id = Long.valueOf(String.valueOf(entry.getKey()));
            ids.add(id);
            billnos.put(id, entry.getValue());
        }
        // done is the number of ids already processed. The page cache stores it as text and holds
        // no value before the first tick.
        String doneCache = this.getPageCache().get(CACHE_DONE);
        int done = doneCache == null ? 0 : Integer.parseInt(doneCache);
        String errorsCache = this.getPageCache().get(CACHE_ERRORS);
        List<String> errors = errorsCache == null ? new ArrayList<>() : JSON.parseArray(errorsCache, String.class);

        // The batch is sliced by offset, which relies on the map yielding ids in the same order on
        // every tick. With 250 ids the ticks take 0–99, 100–199 and 200–249.
        List<Long> batch = ids.subList(done, Math.min(done + BATCH_SIZE, ids.size()));
        if (!batch.isEmpty()) {
            Object batchOperaId = this.getView().getFormShowParameter().getCustomParam(BATCHOPERA);
            // The field to edit is read from the msplan_batchopera record on each tick.
            DynamicObject batchOpera = BusinessDataServiceHelper.loadSingle(batchOperaId, "msplan_batchopera");
            String field = batchOpera.getString("field");
            DynamicObject[] bills = BusinessDataServiceHelper.load(batch.toArray(),
                EntityMetadataCache.getDataEntityType(entityNumber));
            for (DynamicObject bill : bills) {
                // Every bill in the batch gets the same new value.
                bill.set(field, newValue);
            }
            // One save runs per batch, and its result can report some bills as failed while the
            // others are saved.
            OperationResult result = OperationServiceHelper.executeOperate("save", entityNumber, bills,
                OperateOption.create());
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                Object pk = info.getPkValue();
                // Each message is prefixed by the bill's number when a primary key is reported,
                // and by the info's title otherwise.
                errors.add((pk == null ? info.getTitle() : billnos.get(Long.valueOf(pk.toString()))) + "：" + info.getMessage());
            }
            // A failed save without any details is recorded as one message naming every bill in
            // the batch, joined with "、".
            if (!result.isSuccess() && result.getAllErrorOrValidateInfo().isEmpty()) {
                // 操作被取消：本批单据均未更新
                errors.add(String.join("、", batch.stream().map(billnos::get).toList()) + "：" + result.getMessage());
            }
            // done moves past the batch whether or not the save succeeded, so failed bills are not
            // processed again.
            done += batch.size();
            this.getPageCache().put(CACHE_DONE, String.valueOf(done));
            this.getPageCache().put(CACHE_ERRORS, JSON.toJSONString(errors));
        }
        // Integer division: with 250 ids the bar shows 40, 80 and then 100. With no ids it shows
        // 100 at once and the page returns 0.
        evt.setProgress(ids.isEmpty() ? 100 : done * 100 / ids.size());
        // While bills remain, the method returns and the next tick takes the following batch.
        if (done < ids.size()) {
            return;
        }

        ProgressBar progressBar = this.getControl(PROGRESSBAR);
        progressBar.stop();
        // The failure count shown is the number of messages, so a bill that fails two checks
        // counts twice.
        if (errors.isEmpty()) {
            // 全部更新成功：返回更新条数并关闭，批量编辑页面据此关闭
            this.getView().returnDataToParent(done);
            this.getView().close();
        } else {
            // 有单据更新失败：留在进度页面提示，关闭时不返回数据
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("批量编辑完成，%1$s条失败：%2$s",
                "BatchUpdateProgressPlugin_0", "mpscmm-msplan-formplugin"), errors.size(), String.join("；", errors)));
        }
    }
}
