/*
 * Runs the data-version list's three custom operations once the platform has finished them.
 * clearhisdatas opens a modal clearing form and passes it the selected rows. executedatasync
 * checks one enabled version and then calls dispatch, which takes a cache lock and rejects a
 * version whose sync is still running. It then builds a realtime job and its progress-form
 * settings, and the static dispatch opens that job in a modal progress form. stopdatasync asks a
 * remote service to stop the version and refreshes the list. tryLock and exist share the
 * distributed cache region MMC-DATASYNC, using the key "<id>_lock" and the field "executor" under
 * the key "<id>".
 */
package kd.mpscmm.msplan.datasync.formplugin;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Objects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DataVersionListPlugin extends AbstractListPlugin {
    /**
     * Picks the branch by operate key after super has run; any other key does nothing more.
     */
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operKey = evt.getOperateKey();
        if ("clearhisdatas".equals(operKey)) {
            FormShowParameter params = new FormShowParameter();
            // When the clear form closes, this plugin is called back with the action id
            // showdatasyncprogressor.
            params.setCloseCallBack(new CloseCallBack(this, "showdatasyncprogressor"));
            // The selected rows travel to the clear form as one JSON string under the custom
            // parameter selections.
            params.setCustomParam("selections", JSON.toJSONString(this.getSelectedRows()));
            params.getOpenStyle().setShowType(ShowType.Modal);
            params.setFormId("msplan_ds_his_clear");
            this.getView().showForm(params);
        } else if ("executedatasync".equals(operKey)) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // More than one selected row is refused with a tip; with zero rows the branch below is
            // skipped and nothing happens.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("一次仅支持一行数据进行操作。", "DataVersionListPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
                return;
            }

            if (selectedRows.size() == 1) {
                Object primaryKeyValue = billList.getSelectedRows().getPrimaryKeyValues()[0];
                // The record is reloaded by primary key so the status check reads the stored
                // value.
                DynamicObject dvObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "msplan_ds_version");
                // Only status "1" may sync; Objects.equal also accepts a null status without
                // throwing and treats it as not "1".
                if (!Objects.equal(dvObject.get("billstatusfield"), "1")) {
                    this.getView().showTipNotification(ResManager.loadKDString("使用状态不为启用，不允许同步。", "DataVersionFormPlugin_4", "mpscmm-msplan-formplugin", new Object[0]));
                    return;
                }

                // The key goes through toString and Long.valueOf, so a key that is not numeric
                // throws NumberFormatException.
                this.dispatch(Long.valueOf(primaryKeyValue.toString()));
            }
        } else if ("stopdatasync".equals(operKey)) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("一次仅支持一行数据进行操作。", "DataVersionListPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
                return;
            }

            if (selectedRows.size() == 1) {
                Object primaryKeyValue = billList.getSelectedRows().getPrimaryKeyValues()[0];
                @SuppressWarnings("unchecked")
                Map<String, Object> statistics = (Map)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMMCDataSyncService", "stopDataVersion", new Object[]{primaryKeyValue});
                // Any value other than Boolean TRUE under ok, including a missing key, raises
                // KDBizException with ec and em. The success tip and the refresh run only after
                // ok.
                if (!Boolean.TRUE.equals(statistics.get("ok"))) {
                    throw new KDBizException("STOP_DATA_SYNC_FAILED, ec: " + statistics.get("ec") + ", em: " + statistics.get("em"));
                }

                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "DataVersionListPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
                // Refreshing reloads the list so the stopped state shows.
                this.getView().invokeOperation("refresh");
            }
        }

    }

    /**
     * Returns a map with ok, plus ec and em on refusal. Code 10000 means the lock key already
     * exists, for example "42_lock" for pk 42. Code 10001 means the first history entry after
     * sorting has syncstatus "A" and exist reports the executor flag. Otherwise it opens the
     * progress form and returns ok TRUE.
     */
    private Map<String, Object> dispatch(Long pk) {
        Map<String, Object> params = new HashMap<>();
        params.put("PK", pk);
        Map<String, Object> ret = new HashMap<>();
        if (!this.tryLock(pk)) {
            ret.put("ok", Boolean.FALSE);
            ret.put("ec", "10000");
            ret.put("em", ResManager.loadKDString("版本被锁定，请释放版本锁后进行数据同步。", "DataVersionFormPlugin_9", "mpscmm-msplan-formplugin", new Object[0]));
            return ret;
        } else {
            DynamicObject dataVer = BusinessDataServiceHelper.loadSingle(pk, "msplan_ds_version");
            DynamicObjectCollection hisEntrys = dataVer.getDynamicObjectCollection("hisentity");
            if (!hisEntrys.isEmpty()) {
                // Sorts the loaded entries in place with DataVersionFormPlugin's sorter; only
                // entry 0 is checked afterwards.
                hisEntrys.sort(new DataVersionFormPlugin.DataVersionFormSyncHisEntrySorter());
                // Status "A" alone does not block; the executor field in the cache must also equal
                // "1".
                if ("A".equals(hisEntrys.get(0).getString("syncstatus")) && exist(pk)) {
                    ret.put("ok", Boolean.FALSE);
                    ret.put("ec", "10001");
                    ret.put("em", ResManager.loadKDString("数据版本同步中，请等待本次同步完成再进行后续操作。", "DataVersionFormPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
                    return ret;
                }
            }

            // The task class is named by string, and params carries PK so the job knows which
            // version to sync; the job runs under app id "mrp".
            String className = "kd.mpscmm.msplan.mservice.service.datasync.task.DataSyncCalcTask";
            JobInfo jobInfo = this.createJobInfo("mrp", JobType.REALTIME, ResManager.loadKDString("数据版本同步", "DataVersionFormPlugin_10", "mpscmm-msplan-formplugin", new Object[0]), className, params);
            CloseCallBack closeCallBack = new CloseCallBack(this, "dispatch_key");
            String clickClassName = "kd.mpscmm.msplan.mservice.service.datasync.task.DataSyncCalcClickTask";
            // Both true flags let the user move the job to the background and stop it; the click
            // class name travels inside the form info.
            JobFormInfo jobFormInfo = this.createJobFormInfo(jobInfo, ResManager.loadKDString("数据版本同步", "DataVersionFormPlugin_10", "mpscmm-msplan-formplugin", new Object[0]), closeCallBack, true, true, clickClassName);
            // Goes to the static overload, chosen by its three-argument signature.
            dispatch(jobFormInfo, this.getView(), pk);
            ret.put("ok", Boolean.TRUE);
            return ret;
        }
    }

    /**
     * Reports whether the key "<id>_lock" was absent, writing "1" under it in that case, so a
     * second call for the same id returns false while the key remains.
     */
    public boolean tryLock(Long versionId) {
        String lockKey = versionId + "_lock";
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MMC-DATASYNC");
        boolean ret = cache.get(lockKey) == null;
        if (ret) {
            cache.put(lockKey, "1");
        }

        return ret;
    }

    /**
     * Reads the field executor under the bare id string, for example "42"; only the value "1"
     * gives true, and null or anything else gives false.
     */
    public static boolean exist(Long versionId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MMC-DATASYNC");
        String val = (String)cache.get(String.valueOf(versionId), "executor");
        return "1".equals(val);
    }

    private JobInfo createJobInfo(String appId, JobType jobType, String jobName, String taskClassname, Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(jobType);
        // The run-as user is parsed from the request context's user id string; each call gets a
        // fresh random UUID as the job id.
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName(jobName);
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(taskClassname);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setParams(params);
        return jobInfo;
    }

    private JobFormInfo createJobFormInfo(JobInfo jobInfo, String caption, CloseCallBack closeCallBack, boolean isCanBackground, boolean isCanStop, String clickClassName) {
        // Wraps jobInfo and copies the caption, callback, flags and click class onto it.
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(isCanBackground);
        jobFormInfo.setCanStop(isCanStop);
        jobFormInfo.setClickClassName(clickClassName);
        return jobFormInfo;
    }

    /**
     * Ties the job form to the view's root and parent pages, then opens msplan_taskprogress as a
     * modal. The caption is the form caption if set, otherwise the job name, otherwise left unset.
     * The serialized JobFormInfo goes under sch_clientjobinfo, next to versionid and ServiceAppId.
     */
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view, Long versionid) {
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msplan_taskprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotBlank(jobFormInfo.getCaption())) {
            showParameter.setCaption(jobFormInfo.getCaption());
        } else if (StringUtils.isNotBlank(jobFormInfo.getJobInfo().getName())) {
            showParameter.setCaption(jobFormInfo.getJobInfo().getName());
        }

        showParameter.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        // Serialization must come after the page ids are set above, or the JSON would lack them.
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.getCustomParams().put("versionid", versionid);
        // Closing the progress form returns to the callback carried by the form info, such as
        // dispatch_key.
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(showParameter);
    }
}
