/*
 * Runs the selected checks in three passes over the loaded check objects. First, each check's
 * result bill for this tag is loaded, and each non-group check is run through the service chosen
 * by its check type. Then, for each selected check in srcMap, a group's totals are summed from its
 * items' results and failing bills covered by the check are written as business-bill results.
 * Last, every check that has a result gets its last-check fields, and a notice listing any failed
 * checks is fed back.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.ConfigResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.JavaResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.SqlResourceCheckExecService;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * 资源检查异步任务：执行列表所选的检查项（参数 resourcecheckids、tagid、srcmap 由 ResourceCheckUtils.buildResultData 准备）。
 * 每个检查项按检查方式执行，检查不通过的业务单据记入其检查结果单；组合检查项汇总其组合项的结果；每个所选检查项覆盖的
 * 检查不通过的业务单据记入业务单据检查结果（msplan_bizbillcheckresult）；检查项记下最近一次检查。
 * 任务数据 {msg, msgType, showTime} 由列表的 handleTaskCallBack 显示。
 */
public class ExecResourceCheckTask extends AbstractTask {

    private static final String APPPARAM = "mpscmm-msplan-mservice";
    private static final String RESOURCECHECK = "msplan_resourcecheck";
    /**
     * Stored text fields are cut to this many characters.
     */
    private static final int TEXT_LENGTH = 255;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // String.valueOf accepts the tag id whether it arrives as a number or as text.
        Long tagId = Long.valueOf(String.valueOf(params.get("tagid")));
        Map<Long, Set<Long>> srcMap = parseSrcMap(params.get("srcmap"));
        // Keeps selection order; repeated ids were already dropped by parseIds.
        Map<Long, DynamicObject> checks = new LinkedHashMap<>(16);
        for (Long id : parseIds(String.valueOf(params.get("resourcecheckids")))) {
            checks.put(id, BusinessDataServiceHelper.loadSingle(id, RESOURCECHECK));
        }
        Map<Long, DynamicObject> results = new HashMap<>(16);
        List<String> errors = new ArrayList<>(16);
        for (DynamicObject check : checks.values()) {
            // A stop ends only the first pass; the later passes still run for the results gathered
            // so far.
            if (this.isStop()) {
                break;
            }
            DynamicObject result = loadResult(check, tagId);
            // A check without a result bill for this tag is neither run nor given last-check
            // fields.
            if (result == null) {
                continue;
            }
            results.put((Long) check.getPkValue(), result);
            // Group checks are not run; their result is summed from their items later.
            if (!isGroup(check)) {
                String error = runCheck(check, result);
                if (error != null) {
                    // Each error is prefixed with the check number, e.g. RC001：message.
                    errors.add(check.getString("number") + "：" + error);
                }
            }
        }
        for (Map.Entry<Long, Set<Long>> src : srcMap.entrySet()) {
            DynamicObject check = checks.get(src.getKey());
            // Keys that are not loaded checks, or have no result, are skipped.
            if (check == null || results.get(src.getKey()) == null) {
                continue;
            }
            // Item results come from the same map, so only items loaded in the first pass count
            // toward the group.
            if (isGroup(check)) {
                sumGroup(results.get(src.getKey()), results);
            }
            // Runs for plain checks as well as groups.
            recordBizBills(check, src.getValue(), tagId, results);
        }
        for (DynamicObject check : checks.values()) {
            if (results.containsKey(check.getPkValue())) {
                setLastCheck(check, results.get(check.getPkValue()));
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        if (errors.isEmpty()) {
            data.put("msg", ResManager.loadKDString("资源检查执行完成。", "ExecResourceCheckTask_01", APPPARAM));
            data.put("msgType", "successNotice");
            data.put("showTime", 3000);
        } else {
            data.put("msg", String.format(ResManager.loadKDString("资源检查执行完成，以下检查项执行出错：%1$s", "ExecResourceCheckTask_02",
                    APPPARAM), String.join("\r\n", errors)));
            data.put("msgType", "errorNotice");
        }
        this.feedbackCustomdata(data);
    }

    private static boolean isGroup(DynamicObject check) {
        return "B".equals(check.getString("checkrange"));
    }

    private static DynamicObject loadResult(DynamicObject check, Long tagId) {
        DynamicObject resultEntity = check.getDynamicObject("resultentitynumber");
        // Falls back to msplan_checkresult when the check names no result entity.
        String entity = resultEntity == null ? "msplan_checkresult" : resultEntity.getString("number");
        QFilter filter = new QFilter("tagid", "=", tagId).and(new QFilter("resourcecheck", "=", check.getPkValue()));
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", filter.toArray());
        // Only ids are loaded first; the full object is loaded for the first match only, and any
        // further matches are ignored.
        return found.length == 0 ? null : BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), entity);
    }

    private static IResourceCheckExecService getService(String checkType) {
        // B picks the SQL service, C the Java service, and anything else, including null, the
        // config service.
        return "B".equals(checkType) ? new SqlResourceCheckExecService()
                : "C".equals(checkType) ? new JavaResourceCheckExecService() : new ConfigResourceCheckExecService();
    }

    /**
     * 执行一个检查项，结果记入检查结果单；返回执行出错的信息，成功时为 null
     */
    private static String runCheck(DynamicObject check, DynamicObject result) {
        long start = System.currentTimeMillis();
        Map<String, Object> execResult;
        try {
            // Any exception becomes a false result with a short message, so one failing check does
            // not stop the others.
            execResult = getService(check.getString("checktype")).exec(check, result);
        } catch (Exception e) {
            execResult = new HashMap<>(4);
            execResult.put("result", Boolean.FALSE);
            execResult.put("msg", ResourceCheckUtils.getSimpleExceptionString(e));
        }
        // A null result counts as success; only an explicit Boolean.FALSE counts as failure.
        boolean ok = execResult == null || !Boolean.FALSE.equals(execResult.get("result"));
        // The message is kept only on failure.
        String msg = ok || execResult.get("msg") == null ? "" : String.valueOf(execResult.get("msg"));
        boolean dirShow = check.getBoolean("isdirshowresult") && "B".equals(check.getString("checktype"));
        // Direct-show SQL checks keep the errorcount already on the result object; others count
        // the result's entry rows.
        int count = dirShow ? result.getInt("errorcount") : result.getDynamicObjectCollection("entryentity").size();
        result.set("errorcount", count);
        result.set("cost", System.currentTimeMillis() - start);
        // D means the run failed, C that failing data was found, B that the check passed, e.g. a
        // successful run with 3 rows gives C.
        result.set("checkstatus", !ok ? "D" : count > 0 ? "C" : "B");
        // The short field holds the first 255 characters; the tag field holds the full message.
        result.set("errormsg", cut(msg));
        result.set("errormsg_tag", msg);
        SaveServiceHelper.save(new DynamicObject[]{result});
        return ok ? null : msg;
    }

    /**
     * 组合检查项的结果：各组合项的错误个数，合计，及检查状态（有组合项出错为出错，有错误数据为不通过）
     */
    private static void sumGroup(DynamicObject groupResult, Map<Long, DynamicObject> results) {
        int total = 0;
        String status = "B";
        for (DynamicObject sum : groupResult.getDynamicObjectCollection("sumentry")) {
            // Items without a result (not selected or not found) are skipped and change neither
            // totals nor status.
            DynamicObject itemResult = sum.getDynamicObject("detialitem") == null ? null
                    : results.get((Long) sum.getDynamicObject("detialitem").getPkValue());
            if (itemResult == null) {
                continue;
            }
            int count = itemResult.getInt("errorcount");
            sum.set("detialitemerrcount", count);
            total += count;
            String itemStatus = itemResult.getString("checkstatus");
            // D sticks once seen; otherwise a count above zero gives C, else the status so far
            // stays, e.g. items (C,2), (B,0), (D,0) end as D with total 2.
            status = "D".equals(itemStatus) || "D".equals(status) ? "D" : count > 0 ? "C" : status;
        }
        groupResult.set("errorcount", total);
        groupResult.set("checkstatus", status);
        SaveServiceHelper.save(new DynamicObject[]{groupResult});
    }

    /**
     * 所选检查项（src）覆盖的检查项中检查不通过的业务单据，每张业务单据一条业务单据检查结果，每个不通过的检查项一行分录
     */
    private static void recordBizBills(DynamicObject src, Set<Long> covered, Long tagId, Map<Long, DynamicObject> results) {
        Map<Long, DynamicObject> records = new LinkedHashMap<>(16);
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (Long itemId : covered) {
            DynamicObject itemResult = results.get(itemId);
            if (itemResult == null) {
                continue;
            }
            for (DynamicObject row : itemResult.getDynamicObjectCollection("entryentity")) {
                long billId = row.getLong("bizbillid");
                // Rows without a business bill id are skipped.
                if (billId == 0L) {
                    continue;
                }
                // One record per bill across all covered items, filled from the first row seen for
                // that bill.
                DynamicObject record = records.computeIfAbsent(billId, k -> {
                    DynamicObject r = BusinessDataServiceHelper.newDynamicObject("msplan_bizbillcheckresult");
                    // Bill number is tag, source check and bill id joined by dashes, e.g.
                    // 7-101-5001.
                    r.set("billno", tagId + "-" + src.getPkValue() + "-" + k);
                    r.set("billstatus", "C");
                    r.set("creator", userId);
                    r.set("createtime", now);
                    r.set("bizbillid", k);
                    r.set("bizbillno", row.getString("bizbillno"));
                    r.set("bizorg", row.getDynamicObject("bizorg"));
                    r.set("bizmaterial", row.getDynamicObject("bizmaterial"));
                    r.set("bizidtag", src.getString("idsetfieldtag"));
                    r.set("bizentity", src.getDynamicObject("mainentity"));
                    r.set("tagid", tagId);
                    r.set("checkresult", "B");
                    r.set("srcresourcecheck", src);
                    return r;
                });
                // One entry per failing row, pointing back to the item's result bill.
                DynamicObject entry = record.getDynamicObjectCollection("entryentity").addNew();
                entry.set("entryresourcecheck", itemId);
                entry.set("entrycheckresult", cut(row.getString("bizotherinfo")));
                entry.set("entryresultbillid", itemResult.getPkValue());
                entry.set("entryresultbillno", itemResult.getString("billno"));
                String remark = record.getString("checkremark");
                String info = row.getString("bizotherinfo");
                // Info already contained in the remark is not appended again; new info is joined
                // with ； and the whole remark is cut.
                if (!StringUtils.isEmpty(info) && (remark == null || !remark.contains(info))) {
                    record.set("checkremark", cut(StringUtils.isEmpty(remark) ? info : remark + "；" + info));
                }
            }
        }
        if (!records.isEmpty()) {
            // Saved in one call, and only when some bill failed.
            SaveServiceHelper.save(records.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 检查项记下最近一次检查：检查人、时间、结果（异常数据个数、通过或出错信息）及检查结果单
     */
    private static void setLastCheck(DynamicObject check, DynamicObject result) {
        String status = result.getString("checkstatus");
        // A D status shows the stored, already cut error message; C shows the error count;
        // anything else shows the pass text.
        String lastResult = "D".equals(status)
                ? ResManager.loadKDString("执行出错：", "ExecResourceCheckTask_03", APPPARAM) + result.getString("errormsg")
                : "C".equals(status) ? ResManager.loadKDString("异常数据：", "ExecResourceCheckTask_04", APPPARAM) + result.getInt("errorcount")
                : ResManager.loadKDString("检查通过", "ExecResourceCheckTask_05", APPPARAM);
        check.set("lastchecker", RequestContext.get().getCurrUserId());
        check.set("lastchecktime", new Date());
        check.set("lastcheckresult", cut(lastResult));
        check.set("lastcheckresultid", result.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{check});
    }

    private static String cut(String text) {
        // Null or short text is returned unchanged; e.g. 300 characters become the first 255.
        return text == null || text.length() <= TEXT_LENGTH ? text : text.substring(0, TEXT_LENGTH);
    }

    /**
     * 检查项id，如 "[101, 102]"
     */
    private static Set<Long> parseIds(String ids) {
        Set<Long> set = new LinkedHashSet<>(16);
        // Brackets are stripped and blank parts skipped; a part that is not a number throws
        // NumberFormatException.
        for (String id : ids.replace("[", "").replace("]", "").split(",")) {
            if (!id.trim().isEmpty()) {
                set.add(Long.valueOf(id.trim()));
            }
        }
        return set;
    }

    /**
     * 所选检查项到其覆盖的检查项（参数经 JSON 传递时，键为文本）
     */
    private static Map<Long, Set<Long>> parseSrcMap(Object srcMap) {
        Map<Long, Set<Long>> map = new LinkedHashMap<>(16);
        // Text is parsed directly; any other object is serialized to JSON and parsed back, so keys
        // are text either way, e.g. {"101":[102,103]}.
        JSONObject json = srcMap instanceof String ? JSON.parseObject((String) srcMap) : JSON.parseObject(JSON.toJSONString(srcMap));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Set<Long> covered = new LinkedHashSet<>(16);
            // Each value must be a JSON array of numbers.
            for (Object id : (List<?>) e.getValue()) {
                covered.add(((Number) id).longValue());
            }
            // Text keys are turned back into Long ids.
            map.put(Long.valueOf(e.getKey()), covered);
        }
        return map;
    }
}
