/*
 * Filters the rows of a DataSet with a FilterCondition defined against an entity type.
 * FilterBuilder turns the condition into a formula script. If the condition uses fields of
 * referenced entities, each such source field is left-joined once to its referenced entity, so
 * that columns like "material.name" exist in the rows. A FormulaFilter then evaluates the script
 * on every row, resolving formula variables to column positions in the joined row meta. The joins
 * must run before the filter, because the filter looks its variables up by column name.
 */
package kd.mpscmm.msplan.business.helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.common.util.DataSetUtils;

public class DataSetFilterHelper {

	public static DataSet filterByFilterCondition(DataSet dataSet, FilterCondition filterCondition,
			MainEntityType mainEntityType) {
		FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
		String[] scriptArray = filterBuilder.buildFilterScript();
		// A null or empty script means there is nothing to filter on, so the input comes back
		// unchanged and no join is made.
		if (scriptArray == null || scriptArray.length == 0) {
			return dataSet;
		}

		// Only the first built script is used as the row formula.
		return filterByFilterCondition(dataSet, filterCondition, mainEntityType, scriptArray[0]);
	}

	private static DataSet filterByFilterCondition(DataSet dataSet, FilterCondition filterCondition,
			MainEntityType mainEntityType, String formula) {
		// 合并出需要join的关联字段及关联字段中需要的关联字段
		Map<String, JoinColumnInfo> joinColumnInfoMap = mergeRefColumnForFilterCondition(filterCondition,
				mainEntityType);

		// 如果需要关联，则先joinDataSet
		if (!joinColumnInfoMap.isEmpty()) {
			// The joined columns must exist before filtering, because FormulaFilter resolves
			// variables such as "material.name" by column name in the source row meta.
			dataSet = doJoin(dataSet, joinColumnInfoMap);
		}

		return dataSet.filter(new FormulaFilter(formula));
	}

	/**
	 * Runs one left join per reference field; each join adds the columns named by the join key
	 * plus "." plus the ref field, for example "material.name".
	 */
	private static DataSet doJoin(DataSet dataSet, Map<String, JoinColumnInfo> joinColumnInfoMap) {
		StringBuilder selectFields = new StringBuilder(10);
		for (JoinColumnInfo joinColumnInfo : joinColumnInfoMap.values()) {
			String leftJoinKey = joinColumnInfo.getJoinKey();
			// The referenced entity's id is aliased as "<key>.id", for example "material.id", so
			// it cannot clash with a column of the left data set.
			String rightJoinKey = leftJoinKey + ".id";

			// The one builder is reset for each referenced field, so every select list starts
			// again with the aliased id.
			selectFields.setLength(0);
			selectFields.append("id").append(" as ").append(rightJoinKey);
			List<String> rightFieldNames = new ArrayList<>(10);
			for (JoinColumnRefInfo joinColumnRefInfo : joinColumnInfo.getJoinColumnRefInfos()) {
				rightFieldNames.add(joinColumnRefInfo.getFieldAlias());
				// Each referenced property is selected under its dotted alias, for example "name
				// as material.name".
				selectFields.append(',').append(joinColumnRefInfo.getFieldKey()).append(" as ")
						.append(joinColumnRefInfo.getFieldAlias());
			}

			// The callback turns a batch of key values into an ORM query on the referenced entity,
			// limited to ids in that batch.
			DataSet baseDataSet = DataSetUtils.batchCreateByInput(dataSet, leftJoinKey, values -> {
				QFilter[] filters = {new QFilter("id", "in", values)};
				return new OrmInput("batchCreateByInput", joinColumnInfo.getRefEntityId(), selectFields.toString(),
						filters);
			});

			// A left join keeps every input row, with null alias columns where no referenced row
			// matches; the select keeps all existing columns plus the alias columns, but not the
			// right-hand id column.
			dataSet = dataSet.leftJoin(baseDataSet).on(leftJoinKey, rightJoinKey).on(leftJoinKey, rightJoinKey)
					.select(dataSet.getRowMeta().getFieldNames(), rightFieldNames.toArray(new String[0])).finish();
		}

		return dataSet;
	}

	/**
	 * 合并出需过滤条件中关联字段及关联字段中需要的关联字段
	 * 
	 * @param filterCondition 过滤条件
	 * @param mainEntityType 实体类型
	 * @return 合并出需要的关联字段
	 */
	private static Map<String, JoinColumnInfo> mergeRefColumnForFilterCondition(FilterCondition filterCondition,
			MainEntityType mainEntityType) {
		Map<String, JoinColumnInfo> joinColumnInfoMap = new HashMap<>(16);
		for (SimpleFilterRow simpleFilterRow : filterCondition.getFilterRow()) {
			String fieldName = simpleFilterRow.getFieldName();
			FilterField filterField = FilterField.create(mainEntityType, fieldName);
			// Fields that cannot be resolved on the entity type are skipped and add no join.
			if (filterField == null) {
				continue;
			}

			String refEntityId = filterField.getRefEntityId();
			// Only fields that point to another entity need a join; plain fields are already
			// columns of the data set.
			if (StringUtils.isEmpty(refEntityId)) {
				continue;
			}

			// Keyed by the source field key, so several conditions on the same field share one
			// join, while different fields referencing the same entity get their own join.
			JoinColumnInfo joinColumnInfo = joinColumnInfoMap.computeIfAbsent(filterField.getSrcFieldKey(),
					k -> new JoinColumnInfo(filterField.getSrcFieldKey(), refEntityId));
			// Asking for the same property twice, for example two conditions on "material.name",
			// adds a single entry, because JoinColumnRefInfo equality covers both key and alias.
			joinColumnInfo.addRefFieldKey(filterField.getRefPropKey());

		}

		return joinColumnInfoMap;
	}

	/**
	 * One join target: the source field key used as the left join key, the entity it references,
	 * and the set of that entity's properties to bring in.
	 */
	private static class JoinColumnInfo {

		private final String joinKey;

		private final String refEntityId;

		private final Set<JoinColumnRefInfo> joinColumnRefInfos = new HashSet<>(16);

		public JoinColumnInfo(String joinKey, String refEntityId) {
			this.joinKey = joinKey;
			this.refEntityId = refEntityId;
		}

		public String getJoinKey() {
			return joinKey;
		}

		public String getRefEntityId() {
			return refEntityId;
		}

		public void addRefFieldKey(String refFieldKey) {
			// The alias joins the key and property with a dot, for example "material" and "name"
			// give "material.name", which matches the variable names in the filter formula.
			joinColumnRefInfos.add(new JoinColumnRefInfo(refFieldKey, joinKey + "." + refFieldKey));
		}

		public Set<JoinColumnRefInfo> getJoinColumnRefInfos() {
			return joinColumnRefInfos;
		}
	}

	private static class JoinColumnRefInfo {

		private final String fieldKey;

		private final String fieldAlias;

		public JoinColumnRefInfo(String fieldKey, String fieldAlias) {
			this.fieldKey = fieldKey;
			this.fieldAlias = fieldAlias;
		}

		public String getFieldKey() {
			return fieldKey;
		}

		public String getFieldAlias() {
			return fieldAlias;
		}

		/**
		 * Equality on key and alias lets the HashSet in JoinColumnInfo drop duplicate properties.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null || getClass() != o.getClass())
				return false;
			JoinColumnRefInfo that = (JoinColumnRefInfo)o;
			return Objects.equals(fieldKey, that.fieldKey) && Objects.equals(fieldAlias, that.fieldAlias);
		}

		@Override
		public int hashCode() {
			return Objects.hash(fieldKey, fieldAlias);
		}
	}

	/**
	 * Only the formula text is serialized; the parsed expression and the column index map are
	 * transient and are rebuilt lazily after deserialization.
	 */
	private static class FormulaFilter extends FilterFunction implements Serializable {

		private static final long serialVersionUID = -4765673824219302152L;

		private final String filter;

		private transient BOSExpression expression;

		private transient Map<String, Integer> fieldIndexs = null;

		public FormulaFilter(String filter) {
			this.filter = filter;
		}

		@Override
		public boolean test(Row row) {
			Expr expr = getExpression().getExpr();
			// A formula that parses to no expression keeps every row.
			if (expr == null) {
				return true;
			}

			Map<String, Object> ctx = getVarVals(row);
			// The formula result is cast to Boolean, so the script has to evaluate to true or
			// false for each row.
			return (Boolean)FormulaEngine.execExcelFormula(expr, ctx);
		}

		/**
		 * Builds a fresh variable-to-value map for each row from the cached column positions.
		 */
		private Map<String, Object> getVarVals(Row row) {
			Map<String, Integer> indexs = getFieldIndexs();
			Map<String, Object> varValues = new HashMap<>(indexs.size());
			for (Map.Entry<String, Integer> var : indexs.entrySet()) {
				varValues.put(var.getKey(), row.get(var.getValue()));
			}
			return varValues;
		}

		private BOSExpression getExpression() {
			if (expression == null) {
				expression = new BOSExpression(filter);
			}

			return expression;
		}

		/**
		 * Reads the expression field directly, so it must run after getExpression has set it; test
		 * keeps that order. The map is computed from the source row meta on first use and then
		 * reused for all rows.
		 */
		private Map<String, Integer> getFieldIndexs() {
			if (fieldIndexs == null) {
				if (expression.getVars() == null || expression.getVars().isEmpty()) {
					// A formula without variables is evaluated with an empty context.
					fieldIndexs = Collections.emptyMap();
				} else {
					fieldIndexs = new HashMap<>(expression.getVars().size());
					RowMeta rowMeta = getSourceRowMeta();
					for (String var : expression.getVars()) {
						fieldIndexs.put(var, rowMeta.getFieldIndex(var));
					}
				}
			}

			return fieldIndexs;
		}
	}

}
