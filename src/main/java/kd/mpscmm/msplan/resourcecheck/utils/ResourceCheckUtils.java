/*
 * Prepares the result bills that a resource check run writes to, and holds helpers around that
 * run: metadata and field captions, the default check flag, the selected data range and exception
 * text. buildResultData expands the selected checks into their members, creates one pending result
 * bill per check under one new tag id, and saves them in one call. getDataRangeIdSet later turns
 * the JSON range stored on each bill back into ids. setDefaultValue saves the selected checks
 * together with the defaults it clears in one call.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 资源检查工具类：实体元数据与字段名称，检查执行前的准备（检查结果单），默认检查点，数据范围
 */
public class ResourceCheckUtils {

    /**
     * The form key of check items. Every load and save of checks in this class uses it.
     */
    private static final String RESOURCECHECK = "msplan_resourcecheck";

    /**
     * 实体的元数据
     */
    public static MainEntityType getMainEntityType(String entityNumber) {
        return MetadataServiceHelper.getDataEntityType(entityNumber);
    }

    /**
     * 字段的显示名称：字段路径（如 entryentity.material.name）各级字段名以“.”相连，如“物料.名称”；找不到时为字段路径本身
     */
    public static String getFieldName(String entityNumber, String fieldPath) {
        return BillFieldEntityHelper.buildPropFullCaption(getMainEntityType(entityNumber), fieldPath);
    }

    /**
     * 执行检查前的准备（全部业务数据）
     * @see #buildResultData(Set, Set, Set, Map)
     */
    public static Long buildResultData(Object[] checkIds, Set<Long> allIdsOut, Map<Long, Set<Long>> srcMapOut) {
        // Passing an empty bill set leaves execdatas_tag empty, which marks a run over all
        // business data. toLongSet converts the ids.
        return buildResultData(new HashSet<>(16), toLongSet(checkIds), allIdsOut, srcMapOut);
    }

    /**
     * 执行检查前的准备：所选检查项及组合检查项的各组合项都要执行（allIdsOut），所选检查项对应其覆盖的检查项（srcMapOut，
     * 非组合检查项覆盖其自身）；为每个要执行的检查项建一张待检查的检查结果单，带本次执行的标识（tagid）和所选业务单据
     * （execdatas_tag，空为全部业务数据）。
     * @param bizBillIds 所选业务单据id，空为全部
     * @return 本次执行的标识
     */
    public static Long buildResultData(Set<Long> bizBillIds, Set<Long> checkIds, Set<Long> allIdsOut,
                                       Map<Long, Set<Long>> srcMapOut) {
        // A single id per call. It tags every result bill of the run and appears in each bill
        // number.
        Long tagId = ID.genLongId();
        Map<Long, DynamicObject> checks = new HashMap<>(16);
        for (DynamicObject check : BusinessDataServiceHelper.load(checkIds.toArray(),
                getMainEntityType(RESOURCECHECK))) {
            checks.put((Long) check.getPkValue(), check);
            Set<Long> covered = new LinkedHashSet<>(16);
            // For example, if check 10 has range "B" with rows for items 11 and 12, srcMapOut gets
            // 10→[11, 12] and allIdsOut gets {10, 11, 12}.
            if ("B".equals(check.getString("checkrange"))) {
                for (DynamicObject row : check.getDynamicObjectCollection("groupcheckentry")) {
                    DynamicObject item = row.getDynamicObject("resourcecheckitem");
                    if (item != null) {
                        covered.add((Long) item.getPkValue());
                    }
                }
            } else {
                covered.add((Long) check.getPkValue());
            }
            srcMapOut.put((Long) check.getPkValue(), covered);
            allIdsOut.add((Long) check.getPkValue());
            allIdsOut.addAll(covered);
        }
        // Members that were not among the selected checks are loaded in a second call. This gives
        // every id in allIdsOut a loaded check at the lookup below.
        Set<Long> itemIds = new HashSet<>(allIdsOut);
        itemIds.removeAll(checks.keySet());
        if (!itemIds.isEmpty()) {
            for (DynamicObject check : BusinessDataServiceHelper.load(itemIds.toArray(), getMainEntityType(RESOURCECHECK))) {
                checks.put((Long) check.getPkValue(), check);
            }
        }
        String range = bizBillIds == null || bizBillIds.isEmpty() ? "" : JSON.toJSONString(bizBillIds);
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> results = new ArrayList<>(allIdsOut.size());
        // allIdsOut is a set, so a check that is both selected and a member gets only one bill.
        for (Long id : allIdsOut) {
            DynamicObject check = checks.get(id);
            DynamicObject resultEntity = check.getDynamicObject("resultentitynumber");
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(
                    resultEntity == null ? "msplan_checkresult" : resultEntity.getString("number"));
            result.set("billno", check.getString("number") + "-" + tagId);
            result.set("billstatus", "A");
            result.set("resourcecheck", id);
            result.set("remark", check.getString("remark"));
            result.set("tagid", tagId);
            result.set("checkstatus", "A");
            result.set("execdatas_tag", range);
            result.set("creator", userId);
            result.set("createtime", now);
            if ("B".equals(check.getString("checkrange"))) {
                DynamicObjectCollection sumColl = result.getDynamicObjectCollection("sumentry");
                // The LinkedHashSet keeps group row order, so the summary rows follow the order of
                // the group rows.
                for (Long itemId : srcMapOut.get(id)) {
                    DynamicObject sum = sumColl.addNew();
                    sum.set("detialitem", itemId);
                    sum.set("detialitemremark", checks.get(itemId).getString("remark"));
                }
            }
            results.add(result);
        }
        // All bills are saved in one call after they are all built.
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        return tagId;
    }

    /**
     * 设置（set 为 true）或取消检查项的“业务单据列表进行资源检查”（默认检查点）；设置时，同一检查范围的其他默认检查项被取消。
     */
    public static void setDefaultValue(Object[] checkIds, boolean set) {
        DynamicObject[] checks = BusinessDataServiceHelper.load(RESOURCECHECK, "id,isdefault,mainentity",
                new QFilter[]{new QFilter("id", "in", checkIds)});
        List<DynamicObject> changed = new ArrayList<>(16);
        Set<String> mainEntities = new HashSet<>(16);
        for (DynamicObject check : checks) {
            check.set("isdefault", set);
            changed.add(check);
            // A check without a main entity only changes its own flag and clears no other check.
            if (check.getDynamicObject("mainentity") != null) {
                mainEntities.add((String) check.getDynamicObject("mainentity").getPkValue());
            }
        }
        // Only setting clears others. The checks cleared are those with the same main entity, a
        // default flag that is true, and an id outside checkIds. Selected checks that share one
        // main entity all stay default.
        if (set && !mainEntities.isEmpty()) {
            QFilter others = new QFilter("mainentity", "in", mainEntities);
            others.and(new QFilter("id", "not in", checkIds));
            others.and(new QFilter("isdefault", "=", true));
            for (DynamicObject other : BusinessDataServiceHelper.load(RESOURCECHECK, "id,isdefault", others.toArray())) {
                other.set("isdefault", false);
                changed.add(other);
            }
        }
        // The selected checks and the cleared checks are saved together in one call.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * 检查结果单中所选业务单据（idsJson，单据id的JSON数组）转换为返回字段标识（idTag）的id：id 为单据id本身，分录标识
     * （如 entryentity.id）为所选单据的分录id。未选业务单据时为空集合。
     */
    public static Set<Long> getDataRangeIdSet(String idsJson, String idTag, String mainEntity) {
        Set<Long> ids = new HashSet<>(16);
        if (StringUtils.isEmpty(idsJson)) {
            return ids;
        }
        for (Object id : JSON.parseArray(idsJson)) {
            // The ids are parsed as JSON numbers, matching the array that buildResultData writes.
            ids.add(((Number) id).longValue());
        }
        // An empty tag, or one equal to "id" (ignoring case), means the bill ids themselves are
        // returned.
        if (ids.isEmpty() || StringUtils.isEmpty(idTag) || "id".equalsIgnoreCase(idTag)) {
            return ids;
        }
        Set<Long> tagIds = new HashSet<>(16);
        // For example, bill 100 with tag "entryentity.id" and two entries 501 and 502 yields {501,
        // 502}. Rows whose value is null are skipped.
        for (DynamicObject row : QueryServiceHelper.query(mainEntity, idTag + " as tagid",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            if (row.get("tagid") != null) {
                tagIds.add(row.getLong("tagid"));
            }
        }
        return tagIds;
    }

    /**
     * 异常的简要信息：异常（或其最内层原因）的消息，没有消息时为异常类名
     */
    public static String getSimpleExceptionString(Exception ex) {
        Throwable e = ex;
        // Walks the cause chain only while the message is null. For example, a wrapper with no
        // message around a cause with message "x" gives "x".
        while (e.getMessage() == null && e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }

    /**
     * 实体分录的字段（字段标识到属性）；实体没有此分录时为空
     */
    public static Map<String, IDataEntityProperty> getEntityEntryFields(String entity, String entryKey) {
        EntityType entryType = getMainEntityType(entity).getAllEntities().get(entryKey);
        // getAllEntities also contains the main entity under its own key. When the key equals the
        // entity, the method returns an empty map, so only entry keys yield fields.
        return entryType == null || entity.equals(entryKey) ? new HashMap<>(16) : entryType.getFields();
    }

    private static Set<Long> toLongSet(Object[] ids) {
        Set<Long> set = new LinkedHashSet<>(16);
        for (Object id : ids) {
            // Long values are kept as they are, and other values are parsed from their text. A
            // non-numeric id throws NumberFormatException. The set keeps the first-seen order and
            // drops duplicates.
            set.add(id instanceof Long ? (Long) id : Long.valueOf(String.valueOf(id)));
        }
        return set;
    }
}
