/*
 * Orders or weights demand rows by a priority model loaded from "msplan_priority_model". Each
 * model entry names a row field, an element type ("0" numeric, "1" date, "2" an id ranked through
 * a "msplan_priority_define" object) and a sort direction. Each entry point that takes a model id
 * turns the entries into PriorityModelData rules with genPriorityModelData and loads the
 * referenced define objects from cache. calPlanPriorityModel reorders rows with the recursive
 * group-and-refine sort, sortByDataSet builds an order expression and joined level columns for a
 * DataSet, calPlanPriorityWeight sums define levels per row, and calcPriorityWeightBySort ranks
 * rows with PriorityComparator over per-field bit masks. The bitmask path writes two helper keys
 * into the caller's row maps and removes them after sorting, so those maps must be mutable.
 */
package kd.mpscmm.msplan.business.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.business.helper.model.PriorityModelData;

import org.apache.commons.collections4.map.LinkedMap;

/**
 * 优先级帮助类
 */
public class PriorityCalculationHelper {

    /**
     * Used only to record date strings that fail to parse inside sort.
     */
    private static final Log logger = LogFactory.getLog(PriorityCalculationHelper.class);


    /**
     * 根据优先级layout，需求参数集合得到排序后的数据
     *
     * @param prioritymodelId 优先级Id
     * @param parameterList   需求参数集合
     * @return 排序后的结果
     */
    public static List<Map<String, Object>> calPlanPriorityModel(Long prioritymodelId, List<Map<String, Object>> parameterList) {
        // Every entry becomes a rule, and a define is loaded for any entry with a nonzero
        // prioritydefine_id, whatever its element type.
        DynamicObject priorityModel = BusinessDataServiceHelper.loadSingleFromCache(prioritymodelId, "msplan_priority_model");
        DynamicObjectCollection entrys = priorityModel.getDynamicObjectCollection("entryentity");
        List<Long> idList = new ArrayList<>(entrys.size());
        List<PriorityModelData> modelDataList = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            if (entry.get("prioritydefine_id") != null && entry.getLong("prioritydefine_id") != 0) {
                idList.add(entry.getLong("prioritydefine_id"));
            }
            modelDataList.add(genPriorityModelData(entry));
        }
        //排序
        Collections.sort(modelDataList, (x, y) -> {
            return x.getSeq() - y.getSeq();
        });

        //拿到BD优先级的数据
        Map<Object, DynamicObject> defineMap = BusinessDataServiceHelper.loadFromCache(idList.toArray(new Long[]{}), MetadataServiceHelper.getDataEntityType("msplan_priority_define"));
        // sort works on indices into parameterList rather than on the maps, so equal maps stay
        // distinct; sort consumes rowList and fills sortResult with the indices in final order.
        List<Integer> rowList = new ArrayList<>(parameterList.size());
        for (int i = 0; i < parameterList.size(); i++) {
            rowList.add(i);
        }
        List<Integer> sortResult = new ArrayList<>(parameterList.size());
        sort(0, sortResult, rowList, modelDataList, parameterList, defineMap);
        // 返回排序结果集
        List<Map<String, Object>> sortResultList = new ArrayList<>(parameterList.size());
        // Example: three rows and a sortResult of [2, 0, 1] give rows 2, 0 and 1 of parameterList,
        // the same map objects.
        for (int index : sortResult) {
            sortResultList.add(parameterList.get(index));
        }
        return sortResultList;
    }

    /**
     * 手需求整合结果集进行排序
     *
     * @param prioritymodelId
     * @param dataSet
     * @return
     */
    public static DataSet sortByDataSet(Long prioritymodelId, DataSet dataSet) {
        DynamicObject priorityModel = BusinessDataServiceHelper.loadSingleFromCache(prioritymodelId, "msplan_priority_model");
        DynamicObjectCollection entrys = priorityModel.getDynamicObjectCollection("entryentity");
        List<Long> idList = new ArrayList<>(entrys.size());
        List<PriorityModelData> modelDataList = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            if (entry.get("prioritydefine_id") != null && entry.getLong("prioritydefine_id") != 0) {
                idList.add(entry.getLong("prioritydefine_id"));
            }
            modelDataList.add(genPriorityModelData(entry));
        }
        //排序，保证后续生成的顺序字段顺序一致
        Collections.sort(modelDataList, (x, y) -> {
            return x.getSeq() - y.getSeq();
        });
        //拿到BD优先级的数据
        Map<Object, DynamicObject> defineMap = BusinessDataServiceHelper.loadFromCache(idList.toArray(new Long[]{}), MetadataServiceHelper.getDataEntityType("msplan_priority_define"));

        //存储BD取值字段和对于字典表的词
        Map<String, Map<Long, Integer>> fieldToData = new HashMap<>(16);
        //存储BD取值字段和生成sortseq的字段
        Map<String, String> newDataField = new HashMap<>(16);
        //获取规则排序字段,排序字段后加滤seq 返回字段排列顺序
        String orderBy = getSortFieldSeq(modelDataList, defineMap, fieldToData, newDataField);
        //关联排序字段
        DataSet dataSet_new = joinNewData(newDataField, fieldToData, dataSet);
        //根据规则排序字段降序排列
        return dataSet_new.orderBy(orderBy.split(","));
    }

    /**
     * 关联字段生成sortseq字段
     *
     * @param newDataField
     * @param fieldToData
     * @param dataSet
     * @return
     */

    private static DataSet joinNewData(Map<String, String> newDataField, Map<String, Map<Long, Integer>> fieldToData, DataSet dataSet) {
        // Each lookup table has two columns: the rule field with "1" appended, holding data ids as
        // Long, and the generated seq column, holding the define level as Integer.
        String[] field = new String[2];
        DataType[] dataType = {new LongType(), new IntegerType()};
        Algo algo = Algo.create("scm");
        DataSet finish = dataSet;
        //关联从表
        for (Map.Entry<String, String> mapEntry : newDataField.entrySet()) {
            String filed = mapEntry.getKey();
            String fieldSeq = mapEntry.getValue();
            // The "1" suffix keeps the lookup's id column apart from the row's own column of the
            // same name, which the join condition compares against it.
            String newField = filed + 1;
            field[0] = newField;
            field[1] = fieldSeq;
            List<String> fieldList = Arrays.asList(finish.getRowMeta().getFieldNames());

            Map<Long, Integer> idToSeq = fieldToData.get(filed);
            List<Object[]> valueList = new ArrayList<>(16);
            // The lookup is filled only when the DataSet has the rule's field; otherwise an empty
            // table is joined.
            if (fieldList.contains(filed)) {

                for (Map.Entry<Long, Integer> mapEntry_seq : idToSeq.entrySet()) {
                    Object[] objects = new Object[2];
                    objects[0] = mapEntry_seq.getKey();
                    objects[1] = mapEntry_seq.getValue();
                    valueList.add(objects);
                }
            }
            RowMeta rowMeta = new RowMeta(field, dataType);
            DataSet dataSet_new = algo.createDataSet(valueList, rowMeta);
            //关联字典表
            finish = finish.leftJoin(dataSet_new)
                    .on(filed, filed + 1)
                    .select(finish.getRowMeta().getFieldNames(),
                            dataSet_new.getRowMeta().getFieldNames())
                    .finish();
        }
        return finish;

    }

    /**
     * 获取排序表达式中的新增字段
     * 该字段为字典表的字典权重
     *
     * @param modelDataList
     * @param defineMap
     * @param fieldToData
     * @param newDataField
     * @return
     */
    private static String getSortFieldSeq(List<PriorityModelData> modelDataList, Map<Object, DynamicObject> defineMap,
                                          Map<String, Map<Long, Integer>> fieldToData, Map<String, String> newDataField) {
        // Appends one comma-terminated clause per rule in list order. Types "0" and "1" sort on
        // the field itself, ascending when sort is "0" and descending for any other value. Type
        // "2" sorts on a generated level column, always descending, so the highest prioritylevel
        // comes first. As side effects it fills fieldToData with each type-2 field's data id to
        // level map and newDataField with the field to column-name pair that joinNewData reads.
        StringBuilder sb = new StringBuilder();
        for (PriorityModelData priorityModelData : modelDataList) {
            String elementtype = priorityModelData.getElementtype();
            String fieldFlag = priorityModelData.getFieldflag();
            String sort = priorityModelData.getSort();
            //对比FieldFlag取值方式
            if ("0".equals(elementtype) || "1".equals(elementtype)) {
                sb.append(fieldFlag).append(" ");
                if ("0".equals(sort)) {
                    sb.append("asc");
                } else {
                    sb.append("desc");
                }
            } else if ("2".equals(elementtype)) {
                // Type-2 fields are not sorted directly; the join supplies fieldFlag plus "seq"
                // (MATERIAL becomes MATERIALseq), holding the row's define level.
                long priorityDefineId = priorityModelData.getPrioritydefine();
                DynamicObject priorityDefine = defineMap.get(priorityDefineId);
                DynamicObjectCollection priorityDefineColl = priorityDefine.getDynamicObjectCollection("entryentity");
                Map<Long, Integer> idMaps = new HashMap<>(priorityDefineColl.size());
                for (DynamicObject priorityObj : priorityDefineColl) {
                    int priorityLevel = priorityObj.getInt("prioritylevel");
                    // Define entries without a dataid_id are skipped; a repeated dataid_id keeps
                    // the last level read.
                    if (priorityObj.get("dataid_id") != null) {
                        long priorityDefineEntryId = priorityObj.getLong("dataid_id");
                        idMaps.put(priorityDefineEntryId, priorityLevel);
                    }
                }
                fieldToData.put(fieldFlag, idMaps);
                //BD取值字段后拼接seq作为排序字段
                String sortField = fieldFlag + "seq";
                newDataField.put(fieldFlag, sortField);
                sb.append(sortField).append(" ").append("desc");
            }
            sb.append(",");
        }
        // Drops the trailing comma, so "A asc," becomes "A asc"; a builder holding only a single
        // comma returns "".
        if (sb.length() > 1) {
            return sb.substring(0, sb.length() - 1);
        }
        return "";
    }

    /**
     * 计算优先级权重（依据prioritymodelId的Entry结构）
     *
     * @return 权重list（与parameterList一一对应）
     */
    public static List<Integer> calcPriorityWeightBySort(Long prioritymodelId, List<Map<String, Object>> parameterList) {
        // Unlike calPlanPriorityModel, rules keep the entries' stored order and are not re-sorted
        // by seq, so bit positions follow that stored order.
        DynamicObject priorityModel = BusinessDataServiceHelper.loadSingleFromCache(prioritymodelId, "msplan_priority_model");
        String requireDim = priorityModel.getString("dbfieldval");
        List<PriorityModelData> ruleList = getPriorityModelDataListByModel(priorityModel);

        return calcPriorityWeightBySort(requireDim, ruleList, parameterList);
    }

    /**
     * 根据配置的优先级DynamicObject，转化为list
     *
     * @param priorityModel 优先级dy
     * @return
     */
    public static List<PriorityModelData> getPriorityModelDataListByModel(DynamicObject priorityModel) {
        // Only type-2 entries contribute define ids, so only those rules receive positions from
        // initBDPriorityOrder; every entry still becomes a rule, and its list index fixes its bit
        // in the masks.
        DynamicObjectCollection entrys = priorityModel.getDynamicObjectCollection("entryentity");
        List<Long> priorityIds = new ArrayList<>(entrys.size());
        List<PriorityModelData> ruleList = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            PriorityModelData priority = genPriorityModelData(entry);
            ruleList.add(priority);

            String elementtype = entry.getString("elementtype");
            if ("2".equals(elementtype)
                    && entry.get("prioritydefine_id") != null
                    && entry.getLong("prioritydefine_id") != 0) {
                priorityIds.add(entry.getLong("prioritydefine_id"));
            }
        }
        initBDPriorityOrder(priorityIds, ruleList);
        return ruleList;
    }

    /**
     * 计算优先级权重（依据Entry结构）
     *
     * @param requireDim    排序依据维度
     * @param ruleList      优先级规则list，即 PriorityModelData 的list
     * @param parameterList 需求集合
     * @return 权重list（与parameterList一一对应）
     */
    public static List<Integer> calcPriorityWeightBySort(String requireDim, List<PriorityModelData> ruleList,
                                                         List<Map<String, Object>> parameterList) {
        // masks holds one bit group per distinct fieldflag, in order of first appearance, and this
        // order is the comparator's key order.
        List<Integer> masks = initMaskByPriorityModelData(ruleList);
        String[] splits = requireDim.split(",");
        // Only the first code of requireDim is used, upper-cased with the English locale, so row
        // maps must carry the date under that upper-case key, as a Long or null, because
        // getPlaceHolder casts it.
        preResolveRequires(parameterList, ruleList, splits[0].toUpperCase(Locale.ENGLISH));
        // Sorts a copy so parameterList keeps its order; the two helper keys are removed afterwards.
        List<Map<String, Object>> sortedList = new ArrayList<>(parameterList);
        sortedList.sort(new PriorityComparator(masks, ruleList));
        // Weights run from n-1 for the first sorted row down to 0 for the last and are stored at
        // each row's original index. Example: three rows sorted as [row2, row0, row1] give weights
        // [1, 0, 2].
        Integer[] priorityLevels = new Integer[parameterList.size()];
        int newIdx = parameterList.size() - 1;
        for (Map<String, Object> row : sortedList) {
            // Helper keys are removed only after sorting ends, because the comparator reads
            // ROW_SORT_FACTORS on every comparison.
            Integer srcIdx = (Integer) row.remove(ORIGIN_SORT_INDEX);
            row.remove(ROW_SORT_FACTORS);
            priorityLevels[srcIdx] = newIdx--;
        }
        // Arrays.asList gives a fixed-size list backed by the array.
        return Arrays.asList(priorityLevels);
    }

    /**
     * Sorts so that the row that should come first compares as smaller. For each mask in turn it
     * isolates the bits a row set for that field, maps them to the rule that applies to that row,
     * and compares by that rule; the first nonzero result decides. Rows must already carry
     * ROW_SORT_FACTORS from preResolveRequires, since a missing value fails when unboxed.
     */
    public static class PriorityComparator implements Comparator<Map<String, Object>> {

        /**
         * Bit groups from initMaskByPriorityModelData; their list order is the order in which
         * fields are compared.
         */
        private final List<Integer> masks;

        /**
         * Must be the same list, in the same order, used to build masks and placeholders, because
         * bit j stands for the rule at index size-1-j.
         */
        private final List<PriorityModelData> ruleList;

        public PriorityComparator(List<Integer> masks, List<PriorityModelData> ruleList) {
            this.masks = masks;
            this.ruleList = ruleList;
        }

        public List<Integer> getMasks() {
            return masks;
        }

        public List<PriorityModelData> getRuleList() {
            return ruleList;
        }

        /**
         * Lists sort ascending by this result, so a negative value puts o1 first.
         */
        @Override
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            Integer sortFactors1 = (Integer) o1.get(ROW_SORT_FACTORS);
            Integer sortFactors2 = (Integer) o2.get(ROW_SORT_FACTORS);
            int cmp = 0, i = 0;
            for (; i < masks.size(); i++) {
                Integer mask = masks.get(i);
                // A row sets at most one bit per fieldflag, since getPlaceHolder marks only the
                // first valid rule for each field; getPriority turns that bit into the rule, or
                // null when no rule on this field is valid for the row.
                Integer ruleBits1 = sortFactors1 & mask;
                Integer ruleBits2 = sortFactors2 & mask;
                PriorityModelData priority1 = getPriority(ruleList, ruleBits1),
                        priority2 = getPriority(ruleList, ruleBits2);
                if (priority1 == null && priority2 == null) {
                    cmp = 0;
                } else if (priority1 == null) {
                    String field = priority2.getFieldflag();
                    Long entity2 = (Long) o2.get(field);
                    Integer p2 = priority2.getPosition(entity2);
                    if (p2 == null) {
                        cmp = 0;
                    } else {
                        cmp = 1;
                    }
                } else if (priority2 == null) {
                    String field = priority1.getFieldflag();
                    Long entity1 = (Long) o1.get(field);
                    Integer p1 = priority1.getPosition(entity1);
                    if (p1 == null) {
                        cmp = 0;
                    } else {
                        cmp = -1;
                    }
                } else if (priority1 != priority2) {
                    cmp = ruleBits1 > ruleBits2 ? 1 : -1;
                } else {
                    String type = priority1.getElementtype();
                    String field = priority1.getFieldflag();
                    if ("2".equals(type)) {
                        Object obj1 = o1.get(field), obj2 = o2.get(field); // 会出现null的情况
                        // A null id becomes -1 so it can be looked up, and it ranks only if the
                        // define gave -1 a position; values that are not Long are parsed from
                        // their string form.
                        if (obj1 == null) obj1 = -1L;
                        if (obj2 == null) obj2 = -1L;
                        Long entity1 = obj1 instanceof Long ? (Long) obj1 : Long.valueOf(String.valueOf(obj1));
                        Long entity2 = obj2 instanceof Long ? (Long) obj2 : Long.valueOf(String.valueOf(obj2));
                        Integer p1 = priority1.getPosition(entity1);
                        Integer p2 = priority1.getPosition(entity2);
                        if (p1 != null && p2 != null) {
                            // Negation puts the higher position first, so positions 5 and 3 give
                            // -1 and o1 leads; a row with a position beats a row without one.
                            cmp = -p1.compareTo(p2);
                        } else if (p1 != null) {
                            cmp = -1; // P1比P2优先级高
                        } else if (p2 != null) {
                            cmp = 1; // P2比P1优先级高
                        } else {
                            cmp = 0;
                        }
                    } else if ("1".equals(type)) {
                        // Date values must be Long here; sort "0" puts the smaller value first,
                        // any other sort value puts the larger first.
                        Long date1 = (Long) o1.get(field);
                        Long date2 = (Long) o2.get(field);
                        cmp = priority1.getSort().equals("0")
                                ? date1.compareTo(date2)
                                : date2.compareTo(date1);
                    } else if ("0".equals(type)) {
                        // Non-BigDecimal values are converted through their string form, so boxed
                        // numbers of any type compare by numeric value.
                        Object obj1 = o1.get(field);
                        if (!(obj1 instanceof BigDecimal)) obj1 = new BigDecimal(String.valueOf(obj1));
                        Object obj2 = o2.get(field);
                        if (!(obj2 instanceof BigDecimal)) obj2 = new BigDecimal(String.valueOf(obj2));
                        BigDecimal qty1 = (BigDecimal) obj1;
                        BigDecimal qty2 = (BigDecimal) obj2;
                        cmp = priority1.getSort().equals("0")
                                ? qty1.compareTo(qty2)
                                : qty2.compareTo(qty1);
                    }
                }
                if (cmp != 0) {
                    return cmp;
                }
            }
            // 没有一条编码的规则能够确定顺序, 此时只能根据原有的排序决定顺序
            Object entryId1 = o1.get("BILLENTRYID"), billId1 = o1.get("BILLID");
            // The fallback key compares as text, so "10-1" sorts before "9-1"; equal keys fall
            // back to the difference of the maps' hash codes, which depend on every entry of each
            // map, the helper keys included.
            String key1 = String.valueOf(entryId1) + '-' + String.valueOf(billId1);
            Object entryId2 = o2.get("BILLENTRYID"), billId2 = o2.get("BILLID");
            String key2 = String.valueOf(entryId2) + '-' + String.valueOf(billId2);
            return key1.compareTo(key2) == 0 ? o1.hashCode() - o2.hashCode() : key1.compareTo(key2);
        }
    }

    /**
     * Gives the rule at index i the bit 1 << (size-1-i), so earlier rules hold higher bits, and
     * ORs the bits of rules that share a fieldflag into one mask, listed in order of first
     * appearance. Example: rules [A, B, A] give A = 100|001 = 5 and B = 010 = 2, so masks is [5,
     * 2]. Rules with a null fieldflag share one mask under the null key.
     */
    public static List<Integer> initMaskByPriorityModelData(List<PriorityModelData> ruleList) {
        Map<String, List<PriorityModelData>> groups = new HashMap<>();
        Map<String, Integer> datas = new HashMap<>(3);
        Map<String, Integer> positions = new HashMap<>(3);
        List<Integer> masks = new ArrayList<>(3);
        int idx = ruleList.size() - 1;
        for (PriorityModelData priority : ruleList) {
            String key = priority.getFieldflag();
            if (key != null) refreshGroups(groups, key, priority);
            Integer mask = datas.get(key);
            if (mask == null) {
                mask = 1 << idx;
                masks.add(mask);
                positions.put(key, masks.size() - 1);
            } else {
                mask = mask | (1 << idx);
            }
            datas.put(key, mask);
            // positions records where each field's mask sits in masks, so a later rule on the same
            // field updates that slot in place instead of adding one.
            masks.set(positions.get(key), mask);
            idx--;
        }
        return masks;
    }

    /**
     * 根据位编码值取最高位1对应的规则
     *
     * @param idx 为构造的placeHolder值 当idx为 ...100 或 ...110 时，返回对应ruleList倒数第3条规则
     */
    private static PriorityModelData getPriority(List<PriorityModelData> ruleList, int idx) {
        // Counts the shifts until idx reaches zero, which is its bit length, and steps pos down
        // from size by that count, so only the highest set bit decides. Example: with five rules,
        // idx 4 (100) or 6 (110) takes three shifts and returns ruleList.get(2).
        if (idx == 0) return null;
        int pos = ruleList.size();
        while (idx != 0) {
            idx = idx >> 1;
            pos--;
        }
        return ruleList.get(pos);
    }

    /**
     * Appends priority to the list kept under key, creating the list on first use.
     */
    private static void refreshGroups(Map<String, List<PriorityModelData>> groups,
                                      String key, PriorityModelData priority) {
        List<PriorityModelData> group = groups.get(key);
        if (group == null) {
            groups.put(key, group = new ArrayList<>());
        }
        group.add(priority);
    }

    /**
     * 初始化BD的取值顺序
     */
    private static void initBDPriorityOrder(List<Long> idList,
                                            List<PriorityModelData> ruleList) {
        // Gives each rule a position for every data id its define lists, using that define entry's
        // prioritylevel; a rule without a define id, or whose define is not in the loaded map,
        // receives no positions.
        Map<Object, DynamicObject> defineMap = // 优先级配置本身
                BusinessDataServiceHelper.loadFromCache(
                        idList.toArray(new Long[]{}),
                        MetadataServiceHelper.getDataEntityType("msplan_priority_define")
                );
        for (PriorityModelData priority : ruleList) {
            Long pId = priority.getPrioritydefine();
            if (pId == null) continue;
            DynamicObject pDefine = defineMap.get(pId);
            if (pDefine == null) continue;
            DynamicObjectCollection bdOrders = pDefine.getDynamicObjectCollection("entryentity");
            for (DynamicObject e : bdOrders) {
                priority.putPosition(
                        e.getLong("dataid_id"), e.getInt("prioritylevel")
                );
            }
        }
    }

    /**
     * 预先解析并处理需求需要参与排序的维度构成的mask
     *
     * @param parameterList
     * @param ruleList
     * @param dateField     日期维度编码(用于处理设置了有效期情况)
     */
    private static void preResolveRequires(List<Map<String, Object>> parameterList,
                                           List<PriorityModelData> ruleList,
                                           String dateField) {
        // Writes two keys into each caller map: the row's index in parameterList and its rule
        // bits; calcPriorityWeightBySort uses the index to put weights back in input order.
        int i = 0;
        for (Iterator<Map<String, Object>> it = parameterList.iterator(); it.hasNext(); ) {
            Map<String, Object> next = it.next();
            next.put(ORIGIN_SORT_INDEX, i++);
            int placeHolder = getPlaceHolder(ruleList, dateField, next);
            next.put(ROW_SORT_FACTORS, placeHolder);
        }
    }

    /**
     * Walks the rules with j counting down from size-1, so rule i owns bit size-1-i, and sets the
     * bit of the first rule on each fieldflag whose validity range accepts the row's date value. A
     * rule that fails the range does not claim its field, but once a field is claimed later rules
     * on it are skipped. Example: rules [A out of range, A valid, B valid] give 010 | 001 = 3, so
     * field A is judged by the second rule.
     */
    public static int getPlaceHolder(List<PriorityModelData> ruleList,
                                      String dateField,
                                      Map<String, Object> next) {
        Set<String> test = new HashSet<>(ruleList.size());
        int placeHolder = 0, j = ruleList.size();
        for (PriorityModelData priority : ruleList) {
            j--;
            // 规则编码重复的, 只考虑编码首次生效的规则
            if (test.contains(priority.getFieldflag())) {
                continue;
            }
            if (priority.isInValidRange((Long) next.get(dateField))) {
                // 构造1串placeHolder值. 如 00000001 -> 00000011
                placeHolder |= 1 << j;
                // 剔除编码重复的情况
                test.add(priority.getFieldflag());
            }
        }
        return placeHolder;
    }

    /**
     * These keys live in caller row maps only during calcPriorityWeightBySort; a real column under
     * either name would be overwritten and then removed.
     */
    private static final String ROW_SORT_FACTORS = "_____ROW_SORT_FACTORS_____";

    private static final String ORIGIN_SORT_INDEX = "_____ORIGIN_SORT_INDEX_____";

    /**
     * 根据优先级layout，需求参数集合得到对应的权重
     *
     * @param prioritymodelId
     * @param parameterList
     * @return
     */
    public static List<Integer> calPlanPriorityWeight(Long prioritymodelId, List<Map<String, Object>> parameterList) {
        // Scores each row by adding, over every type-2 rule, the prioritylevel its define gives
        // the row's id, or 0 when the define does not list that id; types "0" and "1" add nothing,
        // and rules are not re-sorted. Example: a material level of 5 plus a customer level of 3
        // gives 8.
        List<Integer> priorityLevels = new ArrayList<>(parameterList.size());
        DynamicObject priorityModel = BusinessDataServiceHelper.loadSingleFromCache(prioritymodelId, "msplan_priority_model");
        DynamicObjectCollection entrys = priorityModel.getDynamicObjectCollection("entryentity");
        List<Long> idList = new ArrayList<>(entrys.size());
        List<PriorityModelData> modelDataList = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            if (entry.get("prioritydefine_id") != null && entry.getLong("prioritydefine_id") != 0) {
                idList.add(entry.getLong("prioritydefine_id"));
            }
            modelDataList.add(genPriorityModelData(entry));
        }
        //拿到BD优先级的数据
        Map<Object, DynamicObject> defineMap = BusinessDataServiceHelper.loadFromCache(idList.toArray(new Long[]{}), MetadataServiceHelper.getDataEntityType("msplan_priority_define"));
        for (Map<String, Object> rowData : parameterList) {
            int weight = 0;
            for (PriorityModelData priorityModelData : modelDataList) {
                String elementtype = priorityModelData.getElementtype();
                String fieldFlag = priorityModelData.getFieldflag();
                String sort = priorityModelData.getSort();
                if ("0".equals(elementtype) || "1".equals(elementtype)) {
                    continue;
                } else if ("2".equals(elementtype)) {
                    long priorityDefineId = priorityModelData.getPrioritydefine();
                    DynamicObject priorityDefine = defineMap.get(priorityDefineId);
                    // A null converted id or a define missing from defineMap skips this rule for
                    // the row.
                    Long dataId = (Long) DataType.convertValue(DataType.LongType, rowData.get(fieldFlag));
                    if (priorityDefine == null || dataId == null) continue;
                    // The id to level map is rebuilt for every row and rule; a repeated dataid_id
                    // keeps the last level read.
                    DynamicObjectCollection priorityDefineColl = priorityDefine.getDynamicObjectCollection("entryentity");
                    Map<Long, Integer> idMaps = new HashMap<>(priorityDefineColl.size());
                    for (DynamicObject priorityObj : priorityDefineColl) {
                        int priorityLevel = priorityObj.getInt("prioritylevel");
                        if (priorityObj.get("dataid_id") != null) {
                            long priorityDefineEntryId = priorityObj.getLong("dataid_id");
                            idMaps.put(priorityDefineEntryId, priorityLevel);
                        }
                    }
                    // 这里相加
                    weight += idMaps.getOrDefault(dataId, 0);
                }
            }
            priorityLevels.add(weight);
        }
        return priorityLevels;
    }

    /**
     * 排序，采用递归模式，先按1级优先级排序，
     * 如果有重复，则按下一级优先级排序，再次判断，直到没有数据
     *
     * @param level
     * @param sortResult
     * @param rowList
     * @param modelDataList
     * @param parameterList
     * @param defineMap
     */
    @SuppressWarnings("all")
    private static void sort(int level, List<Integer> sortResult, List<Integer> rowList,
                             List<PriorityModelData> modelDataList, List<Map<String, Object>> parameterList,
                             Map<Object, DynamicObject> defineMap) {

        // Appends row indices to sortResult in final order, starting from the rule at level. Each
        // rule splits the remaining rows into groups: a single row is final, a larger group is
        // sorted again by the rules after level through a recursive call, and on the last rule a
        // tie keeps input order. Rows a rule cannot place stay in rowList for the next rule, and
        // any left at the end are appended in their current order.
        int currentLevel = level;
        // currentLevel only bounds how many times the pass over the rules repeats, at most size
        // minus level times; each pass restarts at level.
        while (rowList.size() > 1 && currentLevel < modelDataList.size()) {
            ++currentLevel;
            // The pass stops once one row or none is left, because the final step appends it.
            for (int index = level; index < modelDataList.size() && rowList.size() > 1; ++index) {
                PriorityModelData priorityModelData = modelDataList.get(index);
                String elementtype = priorityModelData.getElementtype();
                String fieldFlag = priorityModelData.getFieldflag();
                String sort = priorityModelData.getSort();
                //如果是主体取值
                if ("0".equals(elementtype)) {
                    //Key代表当前记录里面的数量，value代表上面记录序号
                    TreeMap<BigDecimal, List<Integer>> treeMap = new TreeMap<>((x, y) -> {
                        // Sort "0" orders ascending and any other value descending; keys equal by
                        // compareTo share a group, so 1.0 and 1.00 fall into one group.
                        if ("0".equals(sort)) {
                            return x.compareTo(y);
                        } else {
                            return y.compareTo(x);
                        }
                    });
                    for (int row = 0; row < rowList.size(); ++row) {
                        Map<String, Object> rowData = parameterList.get(rowList.get(row));
                        BigDecimal requireQty = BigDecimal.valueOf(0);
                        try {
                            Object data = rowData.get(fieldFlag);
                            // Missing or unparseable values count as zero and are grouped with
                            // real zeros.
                            if (data == null) {
                                requireQty = BigDecimal.ZERO;
                            } else {
                                requireQty = new BigDecimal(data.toString());
                            }
                        } catch (Exception e) {
                            requireQty = BigDecimal.valueOf(0);
                        }
                        List<Integer> rowLists = treeMap.getOrDefault(requireQty, new ArrayList<>(16));
                        rowLists.add(rowList.get(row));
                        treeMap.put(requireQty, rowLists);
                    }
                    Iterator<Map.Entry<BigDecimal, List<Integer>>> qtyIterator = treeMap.entrySet().iterator();
                    while (qtyIterator.hasNext()) {
                        Map.Entry<BigDecimal, List<Integer>> qtyEntry = qtyIterator.next();
                        List<Integer> rowLists = qtyEntry.getValue();
                        // Groups are taken in key order, and each branch removes its rows from
                        // rowList, so after a type-0 rule every row is placed.
                        if (rowLists.size() == 1) {
                            sortResult.add(rowLists.get(0));
                            rowList.removeAll(rowLists);
                        } else if (rowLists.size() > 1 && index < modelDataList.size() - 1) {
                            int nextLevel = level + 1;
                            // The copy is needed because the recursive call empties rowLists, so a
                            // removeAll using rowLists afterwards would remove nothing.
                            List<Integer> copyLists = new ArrayList<>(rowLists);
                            sort(nextLevel, sortResult, rowLists, modelDataList, parameterList, defineMap);
                            rowList.removeAll(copyLists);
                        } else if (rowLists.size() > 1) {
                            sortResult.addAll(rowLists);
                            rowList.removeAll(rowLists);
                        }
                    }
                } else if ("1".equals(elementtype)) {
                    TreeMap<Date, List<Integer>> treeMap = new TreeMap<>((x, y) -> {
                        if ("0".equals(sort)) {
                            return x.compareTo(y);
                        } else {
                            return y.compareTo(x);
                        }
                    });
                    for (int row = 0; row < rowList.size(); ++row) {
                        Map<String, Object> rowData = parameterList.get(rowList.get(row));
                        // Accepts epoch milliseconds, a Date or a yyyy-MM-dd HH:mm:ss String; a
                        // String that fails to parse is logged and, like null or any other type,
                        // leaves the row ungrouped in rowList for later rules or the final append.
                        Date requireDate = null;
                        if (rowData.get(fieldFlag) != null) {
                            if (rowData.get(fieldFlag) instanceof Long) {
                                Long time = (Long) rowData.get(fieldFlag);
                                requireDate = new Date(time);
                            } else if (rowData.get(fieldFlag) instanceof Date) {
                                requireDate = (Date) rowData.get(fieldFlag);
                            } else if (rowData.get(fieldFlag) instanceof String) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                try {
                                    requireDate = sdf.parse((String) rowData.get(fieldFlag));
                                } catch (ParseException e) {
                                    logger.error(e);
                                }
                            }
                        }
                        if (requireDate != null) {
                            List<Integer> rowLists = treeMap.getOrDefault(requireDate, new ArrayList<>(16));
                            rowLists.add(rowList.get(row));
                            treeMap.put(requireDate, rowLists);
                        }
                    }
                    Iterator<Map.Entry<Date, List<Integer>>> dateIterator = treeMap.entrySet().iterator();
                    while (dateIterator.hasNext()) {
                        Map.Entry<Date, List<Integer>> dateEntry = dateIterator.next();
                        List<Integer> rowLists = dateEntry.getValue();
                        if (rowLists.size() == 1) {
                            sortResult.add(rowLists.get(0));
                            rowList.removeAll(rowLists);
                        } else if (rowLists.size() > 1 && index < modelDataList.size() - 1) {
                            int nextLevel = level + 1;
                            List<Integer> copyLists = new ArrayList<>(rowLists);
                            sort(nextLevel, sortResult, rowLists, modelDataList, parameterList, defineMap);
                            rowList.removeAll(copyLists);
                        } else if (rowLists.size() > 1) {
                            sortResult.addAll(rowLists);
                            rowList.removeAll(rowLists);
                        }
                    }
                    //如果是来自BD数据
                } else if ("2".equals(elementtype)) {
                    long priorityDefineId = priorityModelData.getPrioritydefine();
                    DynamicObject priorityDefine = defineMap.get(priorityDefineId);
                    if (priorityDefine != null) {
                        DynamicObjectCollection priorityDefineColl = priorityDefine.getDynamicObjectCollection("entryentity");
                        // Levels iterate highest first, so higher prioritylevel rows come earlier.
                        Map<Integer, Set<Long>> priorityMap = new TreeMap<>((x, y) -> {
                            return y - x;
                        });
                        int orderMaxIndex = priorityDefineColl.size();
                        for (DynamicObject priorityObj : priorityDefineColl) {
                            int priorityLevel = priorityObj.getInt("prioritylevel");
                            Set<Long> idSet = priorityMap.getOrDefault(priorityLevel, new HashSet<>(16));
                            long priorityDefineEntryId = 0;
                            // A define entry without dataid_id is stored as id 0, which also
                            // matches rows whose value is null or not a Long, because those read
                            // as 0 below.
                            if (priorityObj.get("dataid_id") != null) {
                                priorityDefineEntryId = priorityObj.getLong("dataid_id");
                            }
                            idSet.add(priorityDefineEntryId);
                            priorityMap.put(priorityLevel, idSet);
                        }
                        LinkedMap<Integer, List<Integer>> priorityDefineToListMap = new LinkedMap<>(orderMaxIndex);
                        if (priorityMap != null && priorityMap.size() > 0) {
                            Iterator iterator = priorityMap.entrySet().iterator();
                            // 按优先级从高到低依次归集行，直到所有行都已归集
                            do {
                                // Ends once every level is used, even if rows remain, so the
                                // do-while always terminates.
                                if (!iterator.hasNext()) {
                                    break;
                                }
                                Map.Entry<Integer, Set<Long>> entry = (Map.Entry) iterator.next();
                                int indexpm = entry.getKey();
                                Set<Long> idSet = entry.getValue();
                                // Matching rows move from rowList into this level's group; every
                                // visited level gets an entry, possibly empty, and LinkedMap keeps
                                // them in level order. Rows that match no level stay in rowList.
                                Iterator<Integer> rowListIterator = rowList.iterator();
                                while (rowListIterator.hasNext()) {
                                    int row = rowListIterator.next();
                                    Map<String, Object> rowData = parameterList.get(row);
                                    // Only Long values can match a listed id; any other type reads
                                    // as 0.
                                    long dataId = rowData.get(fieldFlag) == null ? 0 :
                                            rowData.get(fieldFlag) instanceof Long ? (Long) rowData.get(fieldFlag) : 0;
                                    List<Integer> seqList = priorityDefineToListMap.getOrDefault(indexpm, new ArrayList<>(16));
                                    if (idSet.contains(dataId)) {
                                        seqList.add(row);
                                        rowListIterator.remove();
                                    }
                                    priorityDefineToListMap.put(indexpm, seqList);
                                }
                            } while (!rowList.isEmpty());
                        }
                        Iterator<Map.Entry<Integer, List<Integer>>> priorityDefineToListMapIterator = priorityDefineToListMap.entrySet().iterator();
                        while (priorityDefineToListMapIterator.hasNext()) {
                            Map.Entry<Integer, List<Integer>> priorityDefineToListEntry = priorityDefineToListMapIterator.next();
                            List<Integer> rowLists = priorityDefineToListEntry.getValue();
                            if (rowLists.size() == 1) {
                                sortResult.add(rowLists.get(0));
                                rowList.removeAll(rowLists);
                            } else if (rowLists.size() > 1 && index < modelDataList.size() - 1) {
                                int nextLevel = level + 1;
                                List<Integer> copyLists = new ArrayList<>(rowLists);
                                sort(nextLevel, sortResult, rowLists, modelDataList, parameterList, defineMap);
                                rowLists.removeAll(copyLists);
                            } else if (rowLists.size() > 1) {
                                sortResult.addAll(rowLists);
                                rowList.removeAll(rowLists);
                            }
                        }
                    }
                }
            }
        }
        // Rows no rule could place, such as ones without a date, go last in their current order;
        // clearing here also empties the caller's group list during recursion.
        if (!rowList.isEmpty()) {
            sortResult.addAll(rowList);
            rowList.clear();
        }
    }

    /**
     * entry转换成PriorityModelData
     *
     * @param entry
     * @return
     */
    private static PriorityModelData genPriorityModelData(DynamicObject entry) {
        // Copies one model entry into a rule; fieldflag is upper-cased with the default locale, so
        // row maps must use upper-case keys to match, and a validity range is set only when both
        // validfrom and validend are present.
        PriorityModelData priorityModelData = new PriorityModelData();
        priorityModelData.setSeq(entry.getInt("seq"));
        priorityModelData.setElementName(entry.getString("elementname"));
        priorityModelData.setElementtype(entry.getString("elementtype"));
        if (entry.get("elementobject_id") != null) {
            priorityModelData.setElementobject(entry.getString("elementobject_id"));
        }
        priorityModelData.setSort(entry.getString("sort"));
        if (entry.get("prioritydefine_id") != null) {
            priorityModelData.setPrioritydefine(entry.getLong("prioritydefine_id"));
        }
        String field = entry.getString("fieldflag");
        priorityModelData.setFieldflag(field == null ? null : field.toUpperCase());
        priorityModelData.setFruncondition(entry.getString("pentryfruncondition_tag"));
        Date from = entry.getDate("validfrom"), end = entry.getDate("validend");
        if (from != null && end != null) {
            priorityModelData.setValidRange(from, end);
        }
        return priorityModelData;
    }
}
