/*
 * Runs a configured check as a dataset query. It gathers the fields the check logic and
 * field-match rows need, queries the main entity with its filters, and, when a source entity is
 * set, left-joins that entity on the match pairs. The joined rows are then filtered by the
 * expression built from the logic rows, and the rows left over are the failing data. exec writes
 * the id field of those rows to the result table, while validData builds the same query without
 * the id range and closes it straight away.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.exec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.resourcecheck.utils.CheckLogicUtils;

/**
 * 配置方式的检查项执行服务：检查范围（主实体）的数据按筛选条件取出，有检查对象时按字段匹配关联检查对象的数据
 * （检查对象的字段带后缀 B），满足检查逻辑的数据即检查不通过，其返回字段标识的值记入检查结果。
 */
public class ConfigResourceCheckExecService extends AbstractResourceCheckExecService {

    @Override
    public Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException {
        Map<String, Object> resultMap = super.exec(resourceCheckObj, resultTableDataObj);
        // A set, so an id repeated by several source rows in the join is recorded once.
        Set<Object> idSet = new HashSet<>(16);
        try (DataSet ds = queryCheckData(true)) {
            String idTag = getIdSetTag();
            for (Row row : ds) {
                // Rows with a null id field are skipped.
                if (row.get(idTag) != null) {
                    idSet.add(row.getLong(idTag));
                }
            }
        }
        // Without a result object the ids are collected but nothing is written.
        if (resultTableDataObj != null) {
            addToResultTable(idSet);
        }
        return resultMap;
    }

    /**
     * 试执行检查逻辑，不记结果
     */
    @Override
    public Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException {
        Map<String, Object> resultMap = super.validData(resourceCheckObj);
        // false leaves out the id range; the dataset is closed without being read.
        queryCheckData(false).close();
        return resultMap;
    }

    /**
     * 满足检查逻辑的数据
     */
    private DataSet queryCheckData(boolean withRange) {
        DynamicObject check = getResourceCheckObj();
        String mainEntity = getMainEntityNumber();
        String srcEntity = getSrcEntityNumber();
        boolean hasSrc = !StringUtils.isEmpty(srcEntity);
        Set<String> mainFields = new LinkedHashSet<>(16);
        Set<String> srcFields = new LinkedHashSet<>(16);
        // The id field comes first; the linked sets keep insertion order and drop repeated names.
        mainFields.add(getIdSetTag());
        // 检查逻辑用到的字段
        for (DynamicObject logic : check.getDynamicObjectCollection("checklogicentry")) {
            // Type A rows compare two fields, and each side goes to the main or source list by its
            // own entity type; other rows contribute every field their filter uses.
            if ("A".equals(logic.getString("entryfiltertype"))) {
                addField(logic.getString("entryleftentitytype"), logic.getString("entryleftfieldnumber"), mainFields, srcFields);
                addField(logic.getString("entryrightentitytype"), logic.getString("entryrightfieldnumber"), mainFields, srcFields);
            } else {
                DynamicObject entity = logic.getDynamicObject("entryleftentity");
                // The left entity's key, cast to a string, is the entity the filter text is parsed
                // against.
                QFilter filter = getQFilter(logic.getString("entryfiltervalue_tag"), (String) entity.getPkValue());
                for (String field : CheckLogicUtils.getQFilterFields(filter)) {
                    addField(logic.getString("entryleftentitytype"), field, mainFields, srcFields);
                }
            }
        }
        // 字段匹配：检查范围字段 = 检查对象字段（或检查对象上的计算公式）
        DynamicObjectCollection matchColl = check.getDynamicObjectCollection("fieldmatchentry");
        Map<String, String> srcFormulas = new HashMap<>(16);
        // Without a source entity the array is empty, so match rows are ignored and their target
        // fields are not queried.
        String[][] matches = new String[hasSrc ? matchColl.size() : 0][];
        for (int i = 0; i < matches.length; i++) {
            DynamicObject match = matchColl.get(i);
            String target = match.getString("targetfieldnumber");
            String src = match.getString("srcfieldnumber");
            mainFields.add(target);
            // Converttype 1 means the source side is a formula, added as a computed field named by
            // row index, e.g. row 2 gives matchfield2; the tag text wins over the plain formula
            // when set.
            if ("1".equals(match.getString("converttype"))) {
                String formula = match.getString("calculateexc_tag");
                src = "matchfield" + i;
                srcFormulas.put(src, StringUtils.isEmpty(formula) ? match.getString("calculateexc") : formula);
            } else {
                // A plain match queries the source field directly.
                srcFields.add(src);
            }
            matches[i] = new String[]{target, src};
        }
        QFilter mainFilter = getEntityFilter("A");
        if (withRange) {
            // Only exec narrows the main rows by the id range merged in by the base class.
            mainFilter = mergeIdRangeSetData(mainFilter);
        }
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + "_main", mainEntity,
                String.join(",", mainFields), mainFilter == null ? null : mainFilter.toArray(), null);
        if (hasSrc) {
            QFilter srcFilter = getEntityFilter("B");
            DataSet srcDs = QueryServiceHelper.queryDataSet(getClass().getName() + "_src", srcEntity,
                    String.join(",", srcFields), srcFilter == null ? null : srcFilter.toArray(), null);
            for (Map.Entry<String, String> formula : srcFormulas.entrySet()) {
                // Formula fields are added before the rename, so they also get the suffix and can
                // be joined on.
                srcDs = srcDs.addField(formula.getValue(), formula.getKey());
            }
            // Every source field gets the suffix so names shared with the main entity do not
            // clash; the left join keeps main rows with no match, leaving their source fields
            // null.
            JoinDataSet join = ds.leftJoin(renameField(srcDs, CheckLogicUtils.AFTERCHAR));
            for (String[] match : matches) {
                // Each match pair is added as a further join key: main field against suffixed
                // source field.
                join = join.on(match[0], match[1] + CheckLogicUtils.AFTERCHAR);
            }
            ds = join.finish();
        }
        Map<String, Object> params = new HashMap<>(16);
        String expression = CheckLogicUtils.buildFilter(check, ds, params);
        // A blank expression applies no filter, so every main row in range counts as failing;
        // buildFilter fills params for the expression.
        return StringUtils.isEmpty(expression.trim()) ? ds : ds.filter(expression, params);
    }

    private static void addField(String entityType, String field, Set<String> mainFields, Set<String> srcFields) {
        // Blank field names are skipped.
        if (!StringUtils.isEmpty(field)) {
            ("A".equals(entityType) ? mainFields : srcFields).add(field);
        }
    }

    /**
     * 筛选条件分录中检查范围（A）或检查对象（其他）的筛选条件，以“且”相连
     */
    private QFilter getEntityFilter(String entityType) {
        QFilter result = null;
        for (DynamicObject row : getResourceCheckObj().getDynamicObjectCollection("filterentry")) {
            boolean isMain = "A".equals(row.getString("entitytype"));
            String condition = row.getString("filterrulevalue_tag");
            // Compares two booleans: an argument of A picks main rows, any other argument picks
            // every non-A row.
            if (isMain == "A".equals(entityType) && !StringUtils.isEmpty(condition)) {
                QFilter filter = getQFilter(condition, isMain ? getMainEntityNumber() : getSrcEntityNumber());
                // Null filters are skipped and the rest are joined with and.
                result = result == null ? filter : filter == null ? result : result.and(filter);
            }
        }
        // Null when no row applies, so the query runs with a null filter array.
        return result;
    }
}
