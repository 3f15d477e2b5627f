/*
 * Helpers around push conversion rules: checking whether a bill was pushed, loading enabled rules
 * between two entities, and sorting source bills to the rules whose run conditions they meet.
 * getRules confirms that a push conversion from source to target exists before calling loadRules,
 * which puts enabled default rules ahead of other enabled ones. excludeConvertRuleByOrdertype
 * drops rules whose ordertype condition rejects a given value, and excludeConvertRule queries the
 * fields named in the rules' filter rows and assigns each bill id to the first rule it satisfies,
 * using compareFilterRows. Both exclusion methods change the list passed in.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 单据转换工具类.
 */
public class BOTPHelper {
	/**
	 * Private constructor; the class is used only through its static members.
	 */
	private BOTPHelper() {
		super();
	}

	/**
	 * 判断单据是否已下推.
	 * @param entityName  单据唯一标识
	 * @param billPK 单据主键
	 * @return true 已下推，false 未下推
	 */
	public static boolean isPush(String entityName, Long billPK) {
		return BFTrackerServiceHelper.isPush(entityName, billPK);
	}

	public static boolean isPush(String entityName, String entryKey, Long pK) {
		return BFTrackerServiceHelper.isPush(entityName, entryKey, pK);
	}

	/**
	 * 将不符合业务类型的规则移除
	 * @param loadRules 单据转换规则列表
	 * @param ordertype 业务类型
	 * @return 移除后的规则列表
	 */
	public static List<ConvertRuleElement> excludeConvertRuleByOrdertype(List<ConvertRuleElement> loadRules, String ordertype) {
		// A null list is returned as is; otherwise the same list is changed in place and returned.
		if (loadRules == null)
			return loadRules;
		Iterator<ConvertRuleElement> iterator = loadRules.iterator();
		while (iterator.hasNext()) {
			ConvertRuleElement convertRuleElement = iterator.next();
			CRCondition runCondition = convertRuleElement.getRunCondition();
			if (runCondition == null)
				continue;
			FilterCondition filterCondition = runCondition.getFilterCondition();
			if (filterCondition == null)
				continue;
			List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
			if (filterRows == null || filterRows.isEmpty())
				continue;
			for (SimpleFilterRow filterRow : filterRows) {
				String fieldName = filterRow.getFieldName();
				// Only filter rows on the ordertype field matter, so rules without such a row are
				// kept.
				if (!"ordertype".equals(fieldName))
					continue;
				List<FilterValue> values = filterRow.getValue();
				boolean matched = false;
				for (FilterValue value : values) {
					if (value.getValue().equals(ordertype)) {
						matched = true;
						break;
					}
				}
				String compareType = filterRow.getCompareType();
				// The rule is removed when the match result equals notIn: the ordertype is found
				// in a row of the notIn compare types, or is missing from a row of any other type.
				// Example: a row with compare type 105 and values X and Y removes the rule for
				// ordertype Z, since matched and notIn are both false. The first row that removes
				// the rule ends the row loop.
				boolean notIn = "106".equals(compareType) || "34".equals(compareType) || "83".equals(compareType) || "114".equals(compareType) || "115".equals(compareType);
				if (matched == notIn) {
					iterator.remove();
					break;
				}
			}
		}

		return loadRules;
	}

	/**
	 * 获取单据转换规则
	 *
	 * @param sourceEntityNumber 源单标识
	 * @param targetEntityNumber 目标单标识
	 * @return 规则
	 */
	public static List<ConvertRuleElement> getRules(String sourceEntityNumber, String targetEntityNumber) {
		// When no push conversion from the source targets this entity the result is null, not an
		// empty list.
		List<ConvertBill> loadConvertBills = ConvertMetaServiceHelper.loadConvertBills(sourceEntityNumber, ConvertOpType.Push);
		for (ConvertBill loadConvertBill : loadConvertBills) {
			if (loadConvertBill.getEntityNumber().equals(targetEntityNumber)) {
				return loadRules(sourceEntityNumber, targetEntityNumber);
			}
		}
		return null;
	}

	/**
	 * 排除满足一些规则的下推数据.
	 *
	 * @param loadRules 单据转换规则列表
	 * @param ids 单据ID
	 * @param sourceEntityNumbers 源单标识
	 * @return 满足规则的下推数据
	 */
	public static Map<ConvertRuleElement, Set<Long>> excludeConvertRule(
			List<ConvertRuleElement> loadRules, List<Long> ids, String sourceEntityNumbers) {
		// 获取可下推规则
		Map<ConvertRuleElement, Set<Long>> loadRuleMap = new HashMap<>();
		// A null rule list gives an empty map, and the ids list is left unchanged.
		if (loadRules == null) {
			return loadRuleMap;
		}
		// First pass: each distinct filter field whose first path segment is a property of the
		// source entity goes into the select list, so a single query fetches every field the rules
		// test.
		StringBuilder selectf = new StringBuilder();
		List<String> selects = new ArrayList<String>(16);
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(sourceEntityNumbers);
		Iterator<ConvertRuleElement> iterator = loadRules.iterator();
		// 遍历构建selectf
		while (iterator.hasNext()) {
			ConvertRuleElement convertRuleElement = iterator.next();
			// 运行条件判断
			CRCondition runCondition = convertRuleElement.getRunCondition();
			if (runCondition == null) {
				continue;
			}
			// 筛选条件
			FilterCondition filterCondition = runCondition.getFilterCondition();
			if (filterCondition == null) {
				continue;
			}
			List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
			if (filterRows == null || filterRows.isEmpty()) {
				continue;
			}
			for (SimpleFilterRow filterRow : filterRows) {
				String fieldName = filterRow.getFieldName();
				String[] fieldNames = fieldName.split("\\.");
				IDataEntityProperty property = null;
				if (fieldNames.length == 1) {
					property = dataEntityType.findProperty(fieldNames[0]);
				} else if (fieldNames.length >= 2) {
					property = dataEntityType.findProperty(fieldNames[0]);
				}
				if (property != null && !selects.contains(fieldName)) {
					selectf.append(fieldName).append(',');
					selects.add(fieldName);
				}
			}
		}
		// id is always appended last, which closes the list without a trailing comma and gives
		// each row its id.
		selectf.append("id");
		DynamicObjectCollection datas = QueryServiceHelper.query(sourceEntityNumbers,
				selectf.toString(), new QFilter[] { new QFilter("id", "in", ids) });
		// Second pass: each queried row goes to the first rule, in list order, that accepts it; a
		// rule with no run condition accepts any row, while a rule whose condition has no filter
		// rows is skipped rather than accepting.
		for (Iterator<DynamicObject> it = datas.iterator(); it.hasNext();) {
			DynamicObject data = it.next();
			for (ConvertRuleElement loadRule: loadRules) {
				// 运行条件判断
				CRCondition runCondition = loadRule.getRunCondition();
				if (runCondition == null) {
					Set<Long> idsSet = loadRuleMap.computeIfAbsent(loadRule, k -> new HashSet<Long>());
					idsSet.add(data.getLong("id"));
					// Assigned rows are removed from the result and their ids from the caller's
					// ids list, so ids ends up holding only bills that no rule accepted.
					it.remove();
					ids.remove(data.getLong("id"));
					break;
				}
				// 筛选条件
				FilterCondition filterCondition = runCondition.getFilterCondition();
				if (filterCondition == null) {
					continue;
				}
				List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
				if (filterRows == null || filterRows.isEmpty()) {
					continue;
				}
				boolean isMatch = compareFilterRows(filterRows, data, dataEntityType);
				if (isMatch) {
					Set<Long> idsSet = loadRuleMap.computeIfAbsent(loadRule, k -> new HashSet<Long>());
					idsSet.add(data.getLong("id"));
					it.remove();
					ids.remove(data.getLong("id"));
					break;
				}
			}
		}
		return loadRuleMap;
	}

	/**
	 * 根据筛选条件判断当前数据是否满足
	 * @param simpleRows 筛选条件行
	 * @param data 源数据
	 * @param dataEntityType 源单实体
	 * @return 是true,否false
	 */
	private static boolean compareFilterRows(List<SimpleFilterRow> simpleRows, DynamicObject data, MainEntityType dataEntityType) {
		// Rows are combined left to right using the logic of the previous row: andLog starts true,
		// a failing row after logic 0 sets it false, a passing row after logic 1 sets it true, and
		// other cases leave it as it is. Example: rows A with logic 1 and then B; A failing gives
		// false, and B passing then gives true.
		boolean andLog = true;
		String logicType = "0";
		for (SimpleFilterRow row : simpleRows) {
			StringBuilder field = new StringBuilder();
			// The field path is upper-cased, and that form is used both to read the data and to
			// look up the property.
			field.append(row.getFieldName().toUpperCase());
			String compareType = row.getCompareType();
			String fieldName = field.toString();
			String[] split = fieldName.split("\\.");
			String value = "";
			List<FilterValue> filterValues = row.getValue();
			String realValue = "";
			int i = 0;
			DynamicProperty property = getFieldProperty(dataEntityType, split, i);
			// Boolean fields are compared as "1" or "0", other fields by toString, and a null
			// field value stays the empty string.
			if (property instanceof BooleanProp) {
				boolean val = data.getBoolean(fieldName);
				if (val) {
					realValue = "1";
				} else {
					realValue = "0";
				}
			} else if (data.get(fieldName) != null) {
				realValue = data.get(fieldName).toString();
			}
			boolean isInValue = false;
			// Each compare type group decides against the row's values: the first group passes
			// when any value equals the field; the notIn group passes only when no value equals
			// it, because an equal value stops the loop with false; 1104 and 9 pass for non-empty
			// fields, 1103 and 37 for empty ones, 60 tests a prefix and 211 a suffix. Other codes
			// never pass, and since every test runs inside the value loop, a row with no values
			// fails.
			for (FilterValue filterValue : filterValues) {
				value = filterValue.getValue().toString();
				if (("105".equals(compareType) || "17".equals(compareType) || "67".equals(compareType) || "110".equals(compareType) || "111".equals(compareType)) && value.equals(realValue)) {
					isInValue = true;
					break;
				} else if (("106".equals(compareType) || "34".equals(compareType) || "83".equals(compareType) || "114".equals(compareType) || "115".equals(compareType)) && value.equals(realValue)) {
					isInValue = false;
					break;
				} else if (("106".equals(compareType) || "34".equals(compareType) || "83".equals(compareType) || "114".equals(compareType) || "115".equals(compareType)) && !value.equals(realValue)) {
					isInValue = true;
					continue;
				} else if (("1104".equals(compareType) || "9".equals(compareType)) && !StringUtils.isEmpty(realValue)) {
					isInValue = true;
					break;
				} else if (("1103".equals(compareType) || "37".equals(compareType)) && StringUtils.isEmpty(realValue)) {
					isInValue = true;
					break;
				} else if ("60".equals(compareType) && StringUtils.isNotEmpty(realValue) && realValue.startsWith(value)) {
					isInValue = true;
					break;
				} else if ("211".equals(compareType) && StringUtils.isNotEmpty(realValue) && realValue.endsWith(value)) {
					isInValue = true;
					break;
				}
			}
			if (!isInValue && "0".equals(logicType)) {
				andLog = false;
			} else if (isInValue && "1".equals(logicType)) {
				andLog = true;
			}
			logicType = row.getLogic();
		}
		return andLog;
	}

	/**
	 * Resolves a dotted path: a base data segment before the last one recurses into the referenced
	 * entity type, so for A.B with A a base data field, B is looked up on A's entity. For any
	 * other segment before the last, that segment's own property is returned.
	 */
	private static DynamicProperty getFieldProperty(MainEntityType dataEntityType, String[] split, int i) {
		if (i == split.length - 1) {
			return dataEntityType.getProperty(split[i]);
		}
		DynamicProperty property = dataEntityType.getProperty(split[i]);
		MainEntityType baseDataType = null;
		if (property instanceof BasedataProp) {
			BasedataProp baseData = (BasedataProp) property;
			baseDataType = EntityMetadataCache.getDataEntityType(baseData.getBaseEntityId());
			i++;
			return getFieldProperty(baseDataType, split, i);
		} else {
			return dataEntityType.getProperty(split[i]);
		}
	}

	/**
	 * 加载单据转换规则
	 *
	 * @param srcEntityName 源单名称
	 * @param tgtEntityName 目的单名称
	 * @return 满足的转换规则
	 */
	public static List<ConvertRuleElement> loadRules(String srcEntityName, String tgtEntityName) {
		// Enabled default rules come first, then the remaining enabled rules in cache order, and
		// disabled rules are left out. Example: R1 enabled, R2 enabled and default, R3 disabled
		// give [R2, R1].
		List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(srcEntityName, tgtEntityName);
		List<ConvertRuleElement> enableRules = new ArrayList<ConvertRuleElement>();
		// 获取可下推规则
		for (ConvertRuleElement rule : rules) {
			if (rule.isEnabled() && rule.isDefRule()) {
				enableRules.add(rule);
			}
		}
		for (ConvertRuleElement rule : rules) {
			if (rule.isEnabled() && !enableRules.contains(rule)) {
				enableRules.add(rule);
			}
		}
		return enableRules;
	}
}
