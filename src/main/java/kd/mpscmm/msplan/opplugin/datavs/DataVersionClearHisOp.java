/*
 * Clears old history entries for each data entity and saves the entities. onPreparePropertys loads
 * the retention day count and the history entry fields so that beforeExecuteOperationTransaction
 * can read them. For an entity with a positive day count, the entries whose start time falls on or
 * before the cutoff day are sent by primary key to a remote batch-clear service. If the service
 * reports success, those entries are marked "D" and their sub-entries are emptied. If it reports
 * failure, the operation is cancelled and an exception is thrown.
 */
package kd.mpscmm.msplan.opplugin.datavs;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

public class DataVersionClearHisOp extends AbstractOpBizRuleAction {
    private static final String CLEARDAYS = "cleardays"; // 保留天数

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add(CLEARDAYS);
        e.getFieldKeys().add("hisentity.activestatus");
        e.getFieldKeys().add("hisentity.startdatetime");
        e.getFieldKeys().add("hisentity.tblsubentryentity");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        for (DynamicObject dataEntity : e.getDataEntities()) {
            // A zero or negative day count skips clearing, but the entity is still saved at the
            // end.
            if(dataEntity.getInt(CLEARDAYS) > 0){
                //保留近 day 天 历史时点数据
                int day = dataEntity.getInt(CLEARDAYS);
                // Example: a count of 7 on the 10th gives a cutoff of the 3rd; with LocalTime.MAX,
                // any entry starting up to the end of the 3rd qualifies.
                LocalDate beginDate = LocalDate.now().minus(day, ChronoUnit.DAYS);
//              要处理的历史时点id
                DynamicObjectCollection hieEntrys = dataEntity.getDynamicObjectCollection("hisentity");
                // Entries with no start time are never cleared.
                Set<Object> collect = hieEntrys.stream()
                        .filter(h-> Objects.nonNull(h.get("startdatetime")) &&
                                convert(h.getDate("startdatetime")).isBefore(beginDate.atTime(LocalTime.MAX)))
                        .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                if(CollectionUtils.isNotEmpty(collect)){
                    Object result = DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                            "IMMCDataSyncService", "batchClearDatas", new Object[]{collect.toArray(new Long[collect.size()]),null,null});
                    // A result that is not a Map, or a Map without "ok", leaves every entry
                    // unchanged.
                    if(result instanceof Map){
                        Map<String, Object> resMap = (Map<String, Object>)result;
                        if(resMap.containsKey("ok") && !(Boolean)resMap.get("ok")){
                            String msg = ResManager.loadKDString("清理数据服务异常：%s",
                                    "DataVersionClearHisOp_0", "mpscmm-msplan-opplugin", new Object[0]);
                            e.setCancel(true);
                            // The "em" value fills the message; without it, the message gets empty
                            // text.
                            throw new KDBizException(String.format(msg, resMap.containsKey("em") ? resMap.get("em"):""));
                        }
                        else if(resMap.containsKey("ok") && (Boolean)resMap.get("ok")){
                            for (DynamicObject hieEntry : hieEntrys) {
                                if(collect.contains(hieEntry.getPkValue())){
                                    hieEntry.set("activestatus","D");
                                    hieEntry.getDynamicObjectCollection("tblsubentryentity").clear();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Saves every entity, whether or not its entries changed.
        SaveServiceHelper.update(e.getDataEntities());
    }

    private LocalDateTime convert(Date date) {
        Instant instant = date.toInstant();
        // Uses the JVM default time zone, so the cutoff follows server local time.
        return instant.atZone(ZoneId.systemDefault()).toLocalDateTime();
    }


}
