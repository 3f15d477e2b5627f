/*
 * Validates priority type records on save and submit, adding an error message for each broken rule
 * rather than stopping at the first. verifySave walks each record's entry rows once. It checks the
 * element object's bound database table, requires a sort value for certain element type and
 * priority definition codes, and collects rows by name-plus-type and by element object. It then
 * reports duplicate name-type rows and, for each element object, checks for unique names, a single
 * element field and non-overlapping validity ranges. hasSamePriority then rejects a record whose
 * rows mix priority definitions 1 and 2.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;

public class PriorityTypeSaveValidator extends AbstractValidator {
    private static final String SAVE = "save";
    private static final String SUBMIT = "submit";
    private static final String ENTRYENTITY = "entryentity";
    private static final String ELEMENTOBJ = "elementobject.id"; // 对象ID
    private static final String ELEMENTNAME = "elementname";
    private static final String ELEMENTTYPE = "elementtype";
    private static final String SEQ = "seq";

    @Override
    public void validate() {
        // Any other operation key adds no errors; both checks always run in sequence and may each
        // add messages for the same record.
        String operate = getOperateKey();
        if (SAVE.equals(operate) || SUBMIT.equals(operate)) {
            verifySave();
            hasSamePriority();
        }

    }

    /**
     * 保存校验
     */
    private void verifySave() {

        // Each record is checked on its own; the maps below are rebuilt per record, so rows of
        // different records are never compared.
        ExtendedDataEntity[] objs = getDataEntities();
        for (ExtendedDataEntity obj : objs) {

            DynamicObjectCollection dyns = obj.getDataEntity().getDynamicObjectCollection(ENTRYENTITY);
            Iterator<DynamicObject> its = dyns.iterator();

            // 存储相同要素对象的行号
            Map<String, Set<Integer>> map = new HashMap<>(16);
            Map<String, Set<Integer>> nameMap = new HashMap<>(16);
            Map<Object, List<RowInfo>> dates = new HashMap<>(); // 按要素对象分组的行信息
            while (its.hasNext()) {
                DynamicObject dyn = its.next();
                int seq = dyn.getInt(SEQ);
                // 如果要素对象不为空
                if (dyn.getDynamicObjectType().getProperty("elementobject") != null
                        && dyn.get(ELEMENTOBJ) != null) {

                    String id = dyn.getString(ELEMENTOBJ);
                    Set<Integer> seqSet = new HashSet<>();
                    if (map.get(id) != null) {
                        seqSet = map.get(id);
                    }

                    seqSet.add(seq);
                    map.put(id, seqSet);
                    // The element object's id is used as an entity number to read its metadata;
                    // the alias is the table name looked up on that entity's own route.
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(id);
                    String tableName = dataEntityType.getAlias();
                    String dbroute = dataEntityType.getDBRouteKey();
                    // A non-empty alias missing from the database and an empty alias give
                    // different messages; an existing table gives none.
                    if (StringUtils.isNotEmpty(tableName)
                            && !exitsTable(new DBRoute(dbroute), tableName)) {
                        addErrorMessage(obj,
                                String.format(ResManager.loadKDString("请重新选择优先级类型定义第%s行分录的要素对象的数据库表。",
                                        "PriorityTypeSaveValidator_1",
                                        "mpscmm-msplan-opplugin", new Object[] {}),
                                        seq));
                    } else if (StringUtils.isEmpty(tableName)) {
                        addErrorMessage(obj,
                                String.format(ResManager.loadKDString(
                                        "请重新选择，优先级类型定义第%s行分录的要素对象未绑定数据库表。",
                                        "PriorityTypeSaveValidator_2",
                                        "mpscmm-msplan-opplugin", new Object[] {}), seq));
                    }
                    // Rows are grouped by the raw element object value, so rows pointing at the
                    // same object are compared together after the loop.
                    Object t = dyn.get(ELEMENTOBJ);
                    List<RowInfo> range;
                    if (dates.containsKey(t)) {
                        range = dates.get(t);
                    } else {
                        dates.put(t, range = new ArrayList<>(2));
                    }
                    range.add(
                            new RowInfo(dyn.getString(ELEMENTNAME), dyn.getString("elementfield"),
                                    dyn.getDate("validfrom"), dyn.getDate("validend")));

                }
                // A null element type or priority definition becomes an empty string, so neither
                // code check below matches.
                String elementType = "";
                if (dyn.get(ELEMENTTYPE) != null) {
                    elementType = dyn.getString(ELEMENTTYPE);
                }

                String priorityDefine = "";
                if (dyn.get("prioritydefine") != null) {
                    priorityDefine = dyn.getString("prioritydefine");
                }

                // Type code 0 needs a non-blank sort whatever the priority definition is; type 1
                // needs it only together with priority definition 1, which is checked next.
                if ("0".equals(elementType)) {
                    String sort = "";
                    if (dyn.get("sort") != null) {
                        sort = dyn.getString("sort");
                    }
                    if (StringUtils.isBlank(sort)) {
                        String message = String.format(
                                ResManager.loadKDString("详细信息中%1$s行要素类型为数值时，排序方式必填。",
                                        "PriorityTypeSaveValidator_5",
                                        "mpscmm-msplan-opplugin", new Object[] {}),
                                seq);

                        this.addErrorMessage(obj, message);
                    }
                }

                if ("1".equals(elementType) && "1".equals(priorityDefine)) {
                    String sort = "";
                    if (dyn.get("sort") != null) {
                        sort = dyn.getString("sort");
                    }
                    if (StringUtils.isBlank(sort)) {
                        String message = String.format(ResManager.loadKDString(
                                "详细信息中%1$s行要素类型为日期且优先级方式为排序时，排序方式必填。",
                                "PriorityTypeSaveValidator_7",
                                "mpscmm-msplan-opplugin", new Object[] {}), seq);

                        this.addErrorMessage(obj, message);
                    }
                }

                // 要素类型与要素名称不能同时重复
                if (dyn.getString(ELEMENTNAME) != null && dyn.getString(ELEMENTTYPE) != null) {
                    String name = dyn.getString(ELEMENTNAME);
                    String type = dyn.getString(ELEMENTTYPE);
                    String all = name + type;

                    Set<Integer> seqSet = new HashSet<>();
                    if (nameMap.get(all) != null) {
                        seqSet = nameMap.get(all);
                    }
                    seqSet.add(dyn.getInt(SEQ));
                    nameMap.put(all, seqSet);
                }
            }

            // 相同要素类型、相同要素名称提示错误
            verifyNameMessage(obj, nameMap);

            // The label lets an overlap error end all remaining element object groups of this
            // record, while name and field errors only skip to the next group.
            entries:
            for (Map.Entry<Object, List<RowInfo>> entry : dates.entrySet()) {
                List<RowInfo> range = entry.getValue();
                // Sorted by valid-from, with null valid-from first (a row without any date before
                // the others), so adjacent rows can be compared pairwise.
                Collections.sort(range, new Comparator<RowInfo>() {
                    @Override
                    public int compare(RowInfo o1, RowInfo o2) {
                        if (o1 == o2) {
                            return 0;
                        }
                        if (o1._validFrom == null) {
                            if (o2._validFrom != null) {
                                return -1;
                            }
                            // Among rows without a valid-from, a null valid-end sorts before a
                            // non-null one, so a fully dateless row comes first.
                            return Boolean.compare(o1._validEnd != null, o2._validEnd != null);
                        } else if (o2._validFrom == null) {
                            return 1;
                        } else {
                            return o1._validFrom.compareTo(o2._validFrom);
                        }
                    }
                });

                int i = 0;
                Set<String> nameSet = new HashSet<>(16);
                Set<String> fieldSet = new HashSet<>(16);
                for (; i < range.size(); i++) {
                    nameSet.add(range.get(i)._name);
                    String field = range.get(i)._field;
                    // Null and empty fields both count as empty text, so a row with a field and a
                    // row without one make two distinct values.
                    field = StringUtils.isEmpty(range.get(i)._field) ? "" : field;
                    fieldSet.add(field);
                }

                // A repeated name shrinks the set below the row count; for example, three rows
                // named A, A and B give a set of two.
                if (nameSet.size() != range.size()) {
                    String message = String.format(ResManager.loadKDString("同一个实体要素名称不能相同。",
                            "MsplanPriorityTypeSaveValidator_4",
                            "mpscmm-msplan-opplugin", new Object[] {}));
                    ExtendedDataEntity extendedDataEntity = obj;
                    this.addErrorMessage(extendedDataEntity, message);
                    continue;
                }

                if (fieldSet.size() > 1) {
                    String message = String.format(ResManager.loadKDString("同一个实体要素字段必须相同。",
                            "MsplanPriorityTypeSaveValidator_5",
                            "mpscmm-msplan-opplugin", new Object[] {}));
                    this.addErrorMessage(obj, message);
                    continue;
                }

                // The index is reset here; rf holds the earlier row of each compared pair and i
                // points at the later one.
                i = 0;
                RowInfo rf = range.get(i++);
                // After sorting, a row without any date is accepted only as the first row. If the
                // second row's end is also null, an error is raised and the break leaves the whole
                // group loop. Otherwise checking starts from the second row.
                if (rf._validFrom == null && rf._validEnd == null && range.size() >= 2) {
                    if ((rf = range.get(i))._validEnd == null) {
                        String message = String.format(
                                ResManager.loadKDString("同一个实体生失效日期都为空时，只能存在一行。",
                                        "MsplanPriorityTypeSaveValidator_6",
                                        "mpscmm-msplan-opplugin", new Object[] {}));
                        this.addErrorMessage(obj, message);
                        break;
                    } else {
                        rf = range.get(i++);
                    }
                }
                // The update reads range.get(i) before incrementing i, so each pass compares rows
                // i-1 and i; a single-row group never enters the loop.
                for (; i < range.size(); rf = range.get(i++)) {
                    // A pair passes only when the earlier row has an end, the later row has a
                    // start, and the end is strictly before the start; an end and a start on the
                    // same date count as overlapping, as does a missing end or start.
                    if (rf._validEnd != null && range.get(i)._validFrom != null
                            && rf._validEnd.compareTo(range.get(i)._validFrom) < 0) {
                    } else {
                        String message = String.format(ResManager.loadKDString(
                                "同一个实体要素对象生失效日期不能重叠。",
                                "MsplanPriorityTypeSaveValidator_7",
                                "mpscmm-msplan-opplugin", new Object[] {}));
                        this.addErrorMessage(obj, message);
                        break entries;
                    }
                }
            }
        }
    }

    private boolean exitsTable(DBRoute route, String tableName) {
        // 是否存在数据库表
        return DB.exitsTable(route, tableName);
    }

    /**
     * 校验数据
     * 
     * @param obj 单据对象
     * @param map 重复的行号
     */
    private void verifyErrorMessage(ExtendedDataEntity obj, Map<String, Set<Integer>> map) {
        Collection<Set<Integer>> coll = map.values();
        Iterator<Set<Integer>> setIts = coll.iterator();
        while (setIts.hasNext()) {
            Set<Integer> set = setIts.next();
            if (set.size() > 1) {
                addErrorMessage(obj, String.format(ResManager.loadKDString(
                        "优先级类型定义，第%s行分录存在相同要素对象的数据，请处理重复行数据。",
                        "PriorityTypeSaveValidator_3", "mpscmm-msplan-opplugin", new Object[] {}),
                        set));
            }
        }
    }

    /**
     * 校验数据
     * 
     * @param obj 单据对象
     * @param map 重复的行号
     */
    private void verifyNameMessage(ExtendedDataEntity obj, Map<String, Set<Integer>> map) {
        // Only the seq set of each duplicated key appears in the message, through the set's
        // toString.
        Collection<Set<Integer>> coll = map.values();
        Iterator<Set<Integer>> setIts = coll.iterator();
        while (setIts.hasNext()) {
            Set<Integer> set = setIts.next();
            if (set.size() > 1) {
                addErrorMessage(obj, String.format(ResManager.loadKDString(
                        "优先级类型定义第%s行分录存在相同的要素类型和要素名称，请处理重复行数据。",
                        "PriorityTypeSaveValidator_4", "mpscmm-msplan-opplugin", new Object[] {}),
                        set));
            }
        }
    }

    /**
     * 同一优先级类型中不允许同时存在排序和步长两种优先级方式。
     */
    private void hasSamePriority() {
        // This check runs over all records after verifySave has finished with them, and it is
        // independent of verifySave's results.
        ExtendedDataEntity[] objs = getDataEntities();
        for (ExtendedDataEntity obj : objs)

        {

            DynamicObjectCollection dyns = obj.getDataEntity().getDynamicObjectCollection(ENTRYENTITY);
            Iterator<DynamicObject> its = dyns.iterator();

            // 按优先级方式存储行号
            Map<String, Set<Integer>> sortMap = new HashMap<>(16);
            while (its.hasNext()) {
                DynamicObject dyn = its.next();
                int seq = dyn.getInt(SEQ);
                // A null priority definition becomes a key of its own; it neither triggers nor
                // prevents the error.
                String priority = dyn.getString("prioritydefine");
                Set<Integer> seqSet = new HashSet<>();
                if (sortMap.get(priority) != null) {
                    seqSet = sortMap.get(priority);
                }
                seqSet.add(seq);
                sortMap.put(priority, seqSet);
            }
            // Only the pair of codes 1 and 2 triggers the error; other codes alongside either one
            // pass, for example rows with 1 and 3.
            if (sortMap.size() > 1 && sortMap.get("1")!= null && sortMap.get("2") != null){
                addErrorMessage(obj, String.format(
                        ResManager.loadKDString("同一优先级类型中，不允许同时存在 排序和步长两种优先级方式。", "PriorityTypeSaveValidator_6",
                                "mpscmm-msplan-opplugin", new Object[] {})));
            }
        }

    }

    /**
     * 分录行信息
     */
    private static class RowInfo {
        /**
         * 名称
         */
        private String _name;
        /**
         * 字段
         */
        private String _field;
        /**
         * 行生效时间
         */
        private Date _validFrom;
        /**
         * 行失效时间
         */
        private Date _validEnd;

        /**
         * 
         * @param name 名称
         * @param field 字段
         * @param validFrom 行生效时间
         * @param validEnd 行失效时间
         */
        public RowInfo(String name, String field, Date validFrom, Date validEnd) {
            super();
            // The Date objects are kept exactly as passed in, and the sort compares them directly.
            _name = name;
            _field = field;
            _validFrom = validFrom;
            _validEnd = validEnd;
        }

    }
}
