/*
 * Writes one business operation log entry for the current request's user and organization. The
 * entry's operation name and description come from localized texts, and its time is the moment of
 * the call.
 */
package kd.mpscmm.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 业务操作日志工具类
 */
public class OperationLogUtil {

    /**
     * 记录操作日志
     * @param opKey  操作标识
     * @param opName 操作名称
     * @param billNo 单据编码，填入描述中的 %s
     * @param desc   操作描述
     */
    public static void addLog(String opKey, MultiLangEnumBridge opName, String billNo, MultiLangEnumBridge desc) {
        AppLogInfo log = new AppLogInfo();
        log.setOpKey(opKey);
        log.setOpName(opName.loadKDString());
        // The bill number fills the localized template's %s. If a template has no placeholder,
        // String.format leaves the number out.
        log.setOpDescription(String.format(desc.loadKDString(), billNo));
        log.setUserID(RequestContext.get().getCurrUserId());
        log.setOrgID(RequestContext.get().getOrgId());
        // The time stamped is the current time when addLog runs, not the time the operation
        // finished.
        log.setOpTime(new Date());
        LogServiceHelper.addLog(log);
    }
}
