/*
 * Releases plan orders into downstream bills and supplies material and BOM data for BOM expansion.
 * Release runs in three steps. dropPlanOrder validates the orders, marks them in progress in a
 * cache, stamps the quantity and builds log data. push then converts them through a rule, peeling
 * off the orders the convert plugin refuses. saveTargetOrder runs the save operation and adds to
 * each dropped quantity in one transaction. The steps share planOrderIdQtyMap (order id to this
 * release's quantity) and dropLogMap (order id to log data), which each step fills or trims.
 * Failures are written to the drop log entity with status E.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.entity.planorder.PushOrderResult;

/**
 * 计划订单工具类：投放下游单据（校验、下推、保存、回写、投放日志）及BOM展开所需的物料、BOM子项信息
 */
public class PlanOrderHelper {
	private static final Log log = LogFactory.getLog(PlanOrderHelper.class);
	/**
	 * Entity that holds one drop log row per plan order and target bill.
	 */
	private static final String MRP_DROPPLANORDERLOG = "mrp_dropplanorderlog";
	private static final String MSPLAN_DROPCONFIGURE = "msplan_dropconfigure";
	/**
	 * BOM entity queried for child rows during expansion.
	 */
	private static final String BOM_KEY = "pdm_mftbom";
	/**
	 * Resource project used to look up every localized message in this class.
	 */
	private static final String PROJECT = "mpscmm-msplan-business";

	/**
	 * Only static members; no instances.
	 */
	private PlanOrderHelper() {
	}

	// ------------------------------------------------------------------ 物料、BOM

	/**
	 * 按组织取物料的生产信息（已审核、可用，组织可用的）
	 * @param orgMaterialsMap 组织id-物料id
	 * @return 物料id&&组织id - 物料生产信息id
	 */
	public static Map<String, Long> getMaterialmftInfos(Map<Object, Set<Object>> orgMaterialsMap) {
		Map<String, Long> result = new HashMap<>(16);
		// Runs one query per organization; entries with a null org key are skipped.
		for (Map.Entry<Object, Set<Object>> entry : orgMaterialsMap.entrySet()) {
			if (entry.getKey() == null) {
				continue;
			}
			// The key is parsed through toString, so a Long or a numeric String both work;
			// anything else throws NumberFormatException.
			Long orgId = Long.valueOf(entry.getKey().toString());
			DynamicObjectCollection infos = QueryServiceHelper.query(PlanOrderConst.BD_MATERIALMFTINFO, "id,masterid",
					new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(PlanOrderConst.BD_MATERIALMFTINFO, orgId),
							new QFilter("masterid", "in", entry.getValue()), new QFilter("status", "=", "C"),
							new QFilter("enable", "=", "1")});
			for (DynamicObject info : infos) {
				// The key is material id, the split constant, then org id. putIfAbsent keeps the
				// first production info when several rows share one material.
				result.putIfAbsent(info.getLong("masterid") + PlanOrderConst.PLANORDERSPLIT + orgId, info.getLong("id"));
			}
		}
		return result;
	}

	/**
	 * 物料的辅助属性分录（auxptyentry）中是否有影响计划的维度：给了辅助属性时只看其中有值的维度（影响计划），没给时看是否有影响BOM的维度
	 */
	public static boolean dealAuxptyEntry(DynamicObject material, DynamicObject auxpty) {
		// The auxiliary property value is parsed as a JSON object from dimension to value. With
		// values {"d1":"red"}, a plan-affecting row for d1 returns true, while a row for d2 has no
		// value and does not count.
		Map<?, ?> values = auxpty == null ? null : JSON.parseObject(auxpty.getString("value"), Map.class);
		for (DynamicObject row : material.getDynamicObjectCollection("auxptyentry")) {
			if (values == null ? row.getBoolean("isaffectbom")
					: row.getBoolean("isaffectplan") && values.get(row.getString("auxpty")) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 物料辅助属性中影响BOM的维度
	 */
	public static List<String> getAuxptyEntryMust(DynamicObject material) {
		List<String> dimensions = new ArrayList<>(4);
		// Keeps entry order and does not remove duplicate dimensions.
		for (DynamicObject row : material.getDynamicObjectCollection("auxptyentry")) {
			if (row.getBoolean("isaffectbom")) {
				dimensions.add(row.getString("auxpty"));
			}
		}
		return dimensions;
	}

	/**
	 * BOM展开所需的BOM字段
	 */
	public static String selectBOMPropertites() {
		// Field list for loading BOMs for expansion; any field the expansion reads has to appear
		// here.
		return "id,number,materialid,material,type,version,configuredcode,auxproperty,"
				+ "entry.id,entry.entrymaterial,entry.entrymaterialid,entry.entryqtytype,entry.entryqtynumerator,entry.entryqtydenominator,"
				+ "copentry.copentrytype,copentry.copentrymaterial,copentry.copentryqty,copentry.copentryvaliddate,copentry.copentryinvaliddate";
	}

	/**
	 * 取BOM在展开日期有效的子项，并按订单数量算出各子项的标准用量、需求数量和需求日期：
	 * 标准用量 = 分子/分母（固定用量）或 订单数量×分子/分母（变动用量）；需求数量 = 标准用量×(1+报废比率%)+固定损耗；
	 * 需求日期 = BOM的需求日期（requireDateMap中BOM id对应的日期）+子项提前期（天）
	 * @return BOM子项（字段名为 entry.xxx，母件为 materialid）
	 */
	public static List<DynamicObject> getBomChildEntryInfo(DynamicObject bom, DynamicObject planOrder, BigDecimal orderQty,
			Date unfoldBomDate, long supplyOrgId, Map<String, Date> requireDateMap, Map<Long, BigDecimal> standQtyMap,
			Map<Long, BigDecimal> requireQtyMap) {
		String fields = "id,materialid,entry.id,entry.entrymaterial,entry.entrymaterialid,entry.entryconfiguredcode,"
				+ "entry.entryauxproperty,entry.entryleadtime,entry.entryunit,entry.entryversion,entry.entryqtytype,"
				+ "entry.entryqtynumerator,entry.entryqtydenominator,entry.entryscraprate,entry.entryfixscrap,"
				+ "entry.entryreplaceplan,entry.entrysupplytype,entry.entryisreplace,entry.entryiskey,entry.reppriority,"
				+ "entry.entryisreplaceplanmm,entry.entryisjumplevel";
		// A child row is kept when each missing validity bound is open and each present bound
		// includes the unfold date, inclusive at both ends.
		QFilter validFilter = QFilter.isNull("entry.entryvaliddate").or("entry.entryvaliddate", "<=", unfoldBomDate);
		QFilter invalidFilter = QFilter.isNull("entry.entryinvaliddate").or("entry.entryinvaliddate", ">=", unfoldBomDate);
		// Returns one flattened row per child line of this BOM, ordered by entry sequence.
		DynamicObjectCollection entrys = QueryServiceHelper.query(BOM_KEY, fields,
				new QFilter[]{new QFilter("id", "=", bom.getPkValue()), validFilter, invalidFilter}, "entry.seq");
		// The BOM's date is keyed by its id string. Child dates are written into the same map
		// under the child row id string.
		Date bomDate = requireDateMap.get(bom.getPkValue().toString());
		// A null order quantity counts as zero, so variable usage comes out zero.
		BigDecimal qty = orderQty == null ? BigDecimal.ZERO : orderQty;
		List<DynamicObject> result = new ArrayList<>(entrys.size());
		for (DynamicObject entry : entrys) {
			long entryId = entry.getLong("entry.id");
			// A zero entry id means the row carries no child line, so it is skipped.
			if (entryId == 0L) {
				continue;
			}
			BigDecimal denominator = entry.getBigDecimal("entry.entryqtydenominator");
			// A zero denominator is read as 1, which keeps the division from throwing
			// ArithmeticException.
			if (denominator.signum() == 0) {
				denominator = BigDecimal.ONE;
			}
			// Example: numerator 3 and denominator 2 give 1.5 per unit. With type B, standQty is
			// 1.5. With any other type and order quantity 10, standQty is 15.
			BigDecimal unitQty = entry.getBigDecimal("entry.entryqtynumerator").divide(denominator, 10, RoundingMode.HALF_UP);
			// 用量类型：A 变动，B 固定
			BigDecimal standQty = "B".equals(entry.getString("entry.entryqtytype")) ? unitQty : unitQty.multiply(qty);
			// The scrap rate is a percentage, so 4 becomes 0.04. Then requireQty = 15 × 1.04 +
			// fixed scrap 1 = 16.6.
			BigDecimal scrapRate = entry.getBigDecimal("entry.entryscraprate").divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP);
			BigDecimal requireQty = standQty.multiply(BigDecimal.ONE.add(scrapRate)).add(entry.getBigDecimal("entry.entryfixscrap"));
			// stripTrailingZeros drops the scale left by the 10-digit division, so 1.5000000000
			// becomes 1.5. Both maps belong to the caller and are keyed by child row id.
			standQtyMap.put(entryId, standQty.stripTrailingZeros());
			requireQtyMap.put(entryId, requireQty.stripTrailingZeros());
			// With no BOM date, no child dates are written.
			if (bomDate != null) {
				Calendar date = Calendar.getInstance();
				date.setTime(bomDate);
				// The lead time is added in calendar days, so a BOM date D with lead time 3 gives
				// D+3, and a negative lead time moves the date earlier.
				date.add(Calendar.DAY_OF_MONTH, entry.getInt("entry.entryleadtime"));
				requireDateMap.put(String.valueOf(entryId), date.getTime());
			}
			result.add(entry);
		}
		return result;
	}

	/**
	 * 组织可用的物料计划（或其他以 masterid 关联物料的）信息
	 * @param fromCache 是否从缓存取
	 * @return 物料id-信息
	 */
	public static Map<Object, DynamicObject> getMaterialInfos(List<Long> materialIds, long orgId, String entityNumber,
			String selectFields, boolean fromCache) {
		QFilter[] filters = new QFilter[]{new QFilter("masterid", "in", materialIds),
				BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId)};
		Map<Object, DynamicObject> infos = new HashMap<>(materialIds.size());
		// The cache path returns a map, whose values are iterated, and the direct load returns an
		// array. Both fill the same material-keyed result.
		for (DynamicObject info : fromCache ? BusinessDataServiceHelper.loadFromCache(entityNumber, selectFields, filters).values()
				: java.util.Arrays.asList(BusinessDataServiceHelper.load(entityNumber, selectFields, filters))) {
			// With several infos for one material, the first one met wins.
			infos.putIfAbsent(info.getLong("masterid_id"), info);
		}
		return infos;
	}

	/**
	 * 组织可用的、已审核可用的物料生产信息
	 * @return 物料id-物料生产信息
	 */
	public static Map<Object, DynamicObject> getMaterialMftInfos(List<Long> materialIds, long orgId, String entityNumber,
			String selectFields) {
		Map<Object, DynamicObject> infos = new HashMap<>(materialIds.size());
		// Same lookup as getMaterialInfos but limited to audited, enabled rows, and never read
		// from the cache.
		for (DynamicObject info : BusinessDataServiceHelper.load(entityNumber, selectFields, new QFilter[]{
				new QFilter("masterid", "in", materialIds), BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId),
				new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")})) {
			infos.putIfAbsent(info.getLong("masterid_id"), info);
		}
		return infos;
	}

	// ------------------------------------------------------------------ 投放配置、转换规则

	/**
	 * 组织的数据投放配置（已审核、可用）
	 * @param filter 另加的条件，可为空
	 */
	public static DynamicObject getDropConfigure(Long orgId, QFilter filter) {
		List<QFilter> filters = new ArrayList<>(4);
		filters.add(new QFilter("createorg", "=", orgId));
		filters.add(new QFilter("status", "=", "C"));
		filters.add(new QFilter("enable", "=", "1"));
		if (filter != null) {
			// The extra condition is simply appended, so it narrows the org, status and enable
			// filters.
			filters.add(filter);
		}
		return BusinessDataServiceHelper.loadSingle(MSPLAN_DROPCONFIGURE, "id,batchqty,algoregister,entryentity",
				filters.toArray(new QFilter[0]));
	}

	/**
	 * 投放配置中业务类型对应的目标单据
	 */
	public static String getTargetEntityByorderType(String ordertype, DynamicObject dropConfigure) {
		// The first row whose order type matches wins; null when none does. A null ordertype
		// throws NullPointerException.
		for (DynamicObject row : dropConfigure.getDynamicObjectCollection("entryentity")) {
			if (ordertype.equals(row.getString("ordertype"))) {
				return row.getString("targetentity");
			}
		}
		return null;
	}

	/**
	 * 合单时分批保存的数量：投放配置中目标单据设了合单的取其合单批量，否则为0
	 */
	public static int getBatchSaveQty(String targetEntity, DynamicObject dropConfigure) {
		for (DynamicObject row : dropConfigure.getDynamicObjectCollection("entryentity")) {
			// Only the first matching row that has merge switched on counts; 0 tells the caller
			// not to save in batches.
			if (targetEntity.equals(row.getString("targetentity")) && row.getBoolean("ismerge")) {
				return row.getInt("mergeqty");
			}
		}
		return 0;
	}

	/**
	 * 转换规则的来源字段：目标单据上由计划订单id映射的字段（分录字段为 分录.字段）
	 */
	public static String getSourceLoadField(ConvertRuleElement rule) {
		// Returns the key of the first mapping whose value is the source field id, or null when no
		// mapping comes from id.
		for (Map.Entry<String, String> mapping : rule.getMappings().entrySet()) {
			if ("id".equals(mapping.getValue())) {
				return mapping.getKey();
			}
		}
		return null;
	}

	/**
	 * 目标单据关联的计划订单id（目标单据各关联行的源单id，可重复）
	 */
	public static List<Long> getAllSourceBillIds(DynamicObject targetBill) {
		List<Long> ids = new ArrayList<>(4);
		collectSourceBillIds(targetBill, ids);
		return ids;
	}

	/**
	 * Walks every collection of the bill recursively. Collections whose name ends in _lk are link
	 * tables, and their rows give sbillid; other collections are descended. Two entry rows from
	 * plan order 7 give [7, 7].
	 */
	private static void collectSourceBillIds(DynamicObject owner, List<Long> ids) {
		for (IDataEntityProperty p : owner.getDataEntityType().getProperties()) {
			if (!(p instanceof DynamicCollectionProperty)) {
				continue;
			}
			for (DynamicObject row : owner.getDynamicObjectCollection(p.getName())) {
				if (p.getName().endsWith("_lk")) {
					ids.add(row.getLong("sbillid"));
				} else {
					collectSourceBillIds(row, ids);
				}
			}
		}
	}

	/**
	 * 目标单据上来源字段的值（计划订单id）
	 */
	private static Set<Long> getSourceLoadIds(DynamicObject targetBill, String sourceLoadField) {
		Set<Long> ids = new HashSet<>(4);
		String[] path = sourceLoadField.split("\\.");
		// A two-part path whose first part is an entry collection reads the field from each row,
		// as with entry.srcid. Any other path, including deeper ones, is read as a single value on
		// the bill.
		if (path.length == 2 && targetBill.get(path[0]) instanceof DynamicObjectCollection) {
			for (DynamicObject row : targetBill.getDynamicObjectCollection(path[0])) {
				ids.add(row.getLong(path[1]));
			}
		} else {
			ids.add(targetBill.getLong(sourceLoadField));
		}
		return ids;
	}

	// ------------------------------------------------------------------ 投放

	/**
	 * 投放前校验：已审核、未在投放中、有可投放数量且本次投放数量不超过可投放数量。
	 * 通过的计划订单记下本次投放数量（qty，由转换规则带到目标单据）、投放中缓存和投放日志。
	 * @param planOrderIdQtyMap 计划订单id-本次投放数量，没有的按可投放数量补上
	 * @param dropLogMap 计划订单id-投放日志，补上通过的
	 * @return 通过的计划订单id（planOrderIds）及失败信息（errorMap）
	 */
	public static PushOrderResult dropPlanOrder(List<Long> orderIds, String entityNumber, String selectfield,
			Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap, String targetEntity) {
		// The result shares its error map and id list with the locals filled below, so later
		// writes show through.
		PushOrderResult result = new PushOrderResult();
		Map<Long, String> errorMap = new HashMap<>(8);
		List<Long> planOrderIds = new ArrayList<>(orderIds.size());
		result.setErrorMap(errorMap);
		result.setPlanOrderIds(planOrderIds);
		String type = PlanOrderCacheMrg.getType4PlanOrderDropStatus();
		List<DynamicObject> accepted = new ArrayList<>(orderIds.size());
		for (DynamicObject order : BusinessDataServiceHelper.load(entityNumber, selectfield,
				new QFilter[]{new QFilter("id", "in", orderIds)})) {
			Long id = order.getLong("id");
			String billno = order.getString("billno");
			// The quantity available to drop is ordered minus already dropped: 100 ordered and 30
			// dropped leaves 70.
			BigDecimal canDropQty = order.getBigDecimal("orderqty").subtract(order.getBigDecimal("dropqty"));
			// A missing requested quantity defaults to all of it, 70 here.
			BigDecimal qty = planOrderIdQtyMap.get(id) == null ? canDropQty : planOrderIdQtyMap.get(id);
			String error = null;
			// The checks run in order and the first failure wins. Asking for 80 against 70 fails
			// only the last check, with the quantity message.
			if (!"C".equals(order.getString("billstatus"))) {
				error = ResManager.loadKDString("计划订单（编号：%s）不是已审核状态，不能投放。", "PlanOrderHelper_0", PROJECT);
			} else if (PlanOrderCacheMrg.getCache(type, id.toString()) != null) {
				error = ResManager.loadKDString("计划订单（编号：%s）正在投放中，请稍后再试。", "PlanOrderHelper_1", PROJECT);
			} else if (canDropQty.signum() <= 0) {
				error = ResManager.loadKDString("计划订单（编号：%s）没有可投放的数量。", "PlanOrderHelper_2", PROJECT);
			} else if (qty.signum() <= 0 || qty.compareTo(canDropQty) > 0) {
				error = ResManager.loadKDString("计划订单（编号：%s）的投放数量须大于0且不超过可投放数量。", "PlanOrderHelper_3", PROJECT);
			}
			if (error != null) {
				// The template's %s is filled with the bill number.
				errorMap.put(id, String.format(error, billno));
				continue;
			}
			// The order is marked in progress before the save, so a concurrent call for the same
			// id fails the cache check.
			PlanOrderCacheMrg.putCache(type, id.toString(), PlanOrderConst.DropStatusEnum.B.name());
			// The defaulted quantity is written back so push and saveTargetOrder see the same
			// figure.
			planOrderIdQtyMap.put(id, qty);
			// qty is set on the loaded order and saved, so the convert rule can carry it to the
			// target bill.
			order.set("qty", qty);
			accepted.add(order);
			planOrderIds.add(id);
			Map<String, Object> dropLog = new HashMap<>(16);
			updateDropLogInfo(dropLog, order);
			dropLog.put("dropqty", qty);
			dropLog.put("targetentity", targetEntity);
			dropLogMap.put(id, dropLog);
		}
		// Only accepted orders are saved. Ids that load returns nothing for are neither accepted
		// nor reported as errors.
		SaveServiceHelper.save(accepted.toArray(new DynamicObject[0]));
		return result;
	}

	/**
	 * 按转换规则把计划订单下推为目标单据（未保存）。转换插件拒绝部分计划订单时（信息为“[计划订单id,...]&&原因”），
	 * 这些计划订单记为失败、记重跑日志，其余的再下推。失败的计划订单从 sourceBillPks 中移除。
	 * @return 目标单据（targetOrders）及失败信息（errorMap）
	 */
	public static PushOrderResult push(String entityNumber, String targetEntity, List<Long> sourceBillPks,
			DynamicObject[] orders, Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap,
			String ruleId, MainEntityType dataEntityType) {
		Map<Long, DynamicObject> orderMap = new HashMap<>(orders.length);
		for (DynamicObject order : orders) {
			orderMap.put(order.getLong("id"), order);
		}
		String error = ResManager.loadKDString("计划订单（编号：%1$s）投放下游单据失败：%2$s", "PlanOrderHelper_4", PROJECT);
		Map<Long, String> errorMap = new HashMap<>(8);
		List<DynamicObject> targetOrders = new ArrayList<>(sourceBillPks.size());
		// Works on a copy. Each round removes at least one id, because when no refused id can be
		// parsed the whole batch is refused, so the loop ends.
		List<Long> pks = new ArrayList<>(sourceBillPks);
		while (!pks.isEmpty()) {
			List<ListSelectedRow> rows = new ArrayList<>(pks.size());
			pks.forEach(pk -> rows.add(new ListSelectedRow(pk)));
			PushArgs args = new PushArgs();
			args.setSourceEntityNumber(entityNumber);
			args.setTargetEntityNumber(targetEntity);
			args.setRuleId(ruleId);
			args.setSelectedRows(rows);
			// Marks the push as having rights and asks for per-source reports, which the success
			// branch reads.
			args.setHasRight(true);
			args.setBuildConvReport(true);
			ConvertOperationResult result = ConvertServiceHelper.push(args);
			if (result.isSuccess()) {
				// Targets from a source that only partly succeeded are kept, while that source is
				// also recorded in errorMap.
				targetOrders.addAll(result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
						EntityMetadataCache.getDataEntityType(targetEntity)));
				for (SourceBillReport report : result.getBillReports()) {
					if (!report.isFullSuccess()) {
						Long id = Long.valueOf(report.getBillId().toString());
						errorMap.put(id, String.format(error, report.getBillNo(), report.buildSummary()));
					}
				}
				break;
			}
			String message = result.getMessage() == null ? "" : result.getMessage();
			List<Long> refused = new ArrayList<>(pks.size());
			// The plugin message form is [ids]&&reason. With "[5, 8]&&no stock" and pks [5, 8, 9],
			// orders 5 and 8 fail with "no stock" and the next round pushes 9.
			String[] parts = message.split("&&", 2);
			if (parts.length == 2) {
				for (String id : parts[0].replace("[", "").replace("]", "").split(",")) {
					// Blank, non-numeric or foreign ids in the list are ignored.
					if (StringUtils.isNotBlank(id) && id.trim().matches("\\d+") && pks.contains(Long.valueOf(id.trim()))) {
						refused.add(Long.valueOf(id.trim()));
					}
				}
				message = parts[1];
			}
			// If no usable id was found, every remaining order fails with the full message.
			if (refused.isEmpty()) {
				refused.addAll(pks);
			}
			for (Long id : refused) {
				DynamicObject order = orderMap.get(id);
				// Falls back to the raw id when the order is not in the passed array.
				errorMap.put(id, String.format(error, order == null ? id : order.getString("billno"), message));
			}
			pks.removeAll(refused);
		}
		if (!errorMap.isEmpty()) {
			// recordDropFailLog skips ids missing from orderMap, so those failures get no log row.
			recordDropFailLog(new ArrayList<>(errorMap.keySet()), errorMap, orderMap, entityNumber, planOrderIdQtyMap);
			errorMap.keySet().forEach(dropLogMap::remove);
			// Failed ids lose their pending log data and are removed from the caller's
			// sourceBillPks list.
			sourceBillPks.removeAll(errorMap.keySet());
		}
		PushOrderResult pushResult = new PushOrderResult();
		pushResult.setTargetOrders(targetOrders);
		pushResult.setErrorMap(errorMap);
		return pushResult;
	}

	/**
	 * 用指定操作保存一批目标单据，并在同一事务中累加计划订单的已投放数量、投放状态（部分投放/已投放）。
	 * 保存失败的目标单据按来源字段找到计划订单记为失败。
	 * @return 保存成功的目标单据id（successPkIds）、其计划订单的投放日志（dropLogMap）及失败信息（errorMap）
	 */
	public static PushOrderResult saveTargetOrder(DynamicObject[] planOrders, String targetEntity,
			DynamicObject[] targetBills, Map<Object, DynamicObject> targetOrderMap, Map<Long, BigDecimal> planOrderIdQtyMap,
			Map<Long, Map<String, Object>> dropLogMap, Date nowdate, String sourceLoadField,
			MainEntityType dataEntityType, String customOperation) {
		PushOrderResult result = new PushOrderResult();
		List<Object> successPkIds = new ArrayList<>(targetBills.length);
		Map<Long, Map<String, Object>> successLogMap = new HashMap<>(planOrders.length);
		Map<Long, String> errorMap = new HashMap<>(8);
		result.setSuccessPkIds(successPkIds);
		result.setDropLogMap(successLogMap);
		result.setErrorMap(errorMap);
		Map<Long, DynamicObject> planOrderMap = new HashMap<>(planOrders.length);
		for (DynamicObject planOrder : planOrders) {
			planOrderMap.put(planOrder.getLong("id"), planOrder);
		}
		String saveError = ResManager.loadKDString("计划订单（编号：%1$s）投放下游单据时保存失败：%2$s", "PlanOrderHelper_5", PROJECT);
		// TX.required joins the current transaction or opens one. The target save and the
		// plan-order updates commit or roll back together.
		try (TXHandle tx = TX.required("saveTargetOrder")) {
			try {
				OperationResult operationResult = OperationServiceHelper.executeOperate(customOperation, targetEntity,
						targetBills, OperateOption.create());
				// A bill counts as failed when its pk is not among the operation's success pks.
				Set<Object> saved = new HashSet<>(operationResult.getSuccessPkIds());
				// The operation message and every validation error are joined with spaces, and the
				// same text goes to each failed plan order.
				StringBuilder message = new StringBuilder(StringUtils.isBlank(operationResult.getMessage()) ? ""
						: operationResult.getMessage());
				for (ValidationErrorInfo info : operationResult.getValidateResult().getAllErrorInfo()) {
					message.append(info.getMessage()).append(' ');
				}
				List<DynamicObject> updated = new ArrayList<>(planOrders.length);
				Set<Long> counted = new HashSet<>(planOrders.length);
				for (DynamicObject targetBill : targetBills) {
					Object pk = targetBill.getPkValue();
					if (!saved.contains(pk)) {
						// Finds the failed bill's plan orders through the source field; ids not
						// among planOrders are ignored.
						for (Long id : getSourceLoadIds(targetBill, sourceLoadField)) {
							DynamicObject planOrder = planOrderMap.get(id);
							if (planOrder != null) {
								errorMap.put(id, String.format(saveError, planOrder.getString("billno"), message.toString().trim()));
							}
						}
						continue;
					}
					successPkIds.add(pk);
					// Duplicate links are collapsed. The counted set adds each order's quantity
					// only once, even when it feeds several saved bills.
					for (Long id : new HashSet<>(getAllSourceBillIds(targetBill))) {
						DynamicObject planOrder = planOrderMap.get(id);
						// Orders with no release quantity are not updated.
						if (planOrder == null || planOrderIdQtyMap.get(id) == null || !counted.add(id)) {
							continue;
						}
						// Example: order quantity 100, dropped 30, release 20 gives 50 and status
						// C; a release of 70 gives 100, which is at least 100, so D.
						BigDecimal dropQty = planOrder.getBigDecimal("dropqty").add(planOrderIdQtyMap.get(id));
						planOrder.set("dropqty", dropQty);
						planOrder.set("dropstatus", dropQty.compareTo(planOrder.getBigDecimal("orderqty")) >= 0
								? PlanOrderConst.DropStatusEnum.D.name() : PlanOrderConst.DropStatusEnum.C.name());
						updated.add(planOrder);
						// The log data is copied, so the caller's dropLogMap entries are left
						// unchanged.
						Map<String, Object> dropLog = new HashMap<>(dropLogMap.getOrDefault(id, new HashMap<>(8)));
						dropLog.put("targetentity", targetEntity);
						dropLog.put("targetorderid", pk);
						// Stores the id of the first entry row linked to this plan order, or the
						// bill id when no row is linked.
						dropLog.put("targetorder", getTargetEntryId(targetBill, id));
						dropLog.put("targetbillno", targetBill.getString("billno"));
						dropLog.put("droptime", nowdate);
						successLogMap.put(id, dropLog);
					}
				}
				// The dropped quantities are saved inside the transaction, so an exception also
				// undoes them.
				SaveServiceHelper.save(updated.toArray(new DynamicObject[0]));
			} catch (RuntimeException e) {
				// On any runtime exception the transaction is rolled back. The success lists are
				// emptied and every plan order is reported failed with the exception message.
				tx.markRollback();
				log.error("计划订单投放下游单据保存失败：" + e.getMessage(), e);
				successPkIds.clear();
				successLogMap.clear();
				for (DynamicObject planOrder : planOrders) {
					errorMap.put(planOrder.getLong("id"), String.format(saveError, planOrder.getString("billno"), e.getMessage()));
				}
			}
		}
		return result;
	}

	/**
	 * 目标单据中由该计划订单生成的分录行id（没有分录时为目标单据id）
	 */
	private static Long getTargetEntryId(DynamicObject targetBill, Long planOrderId) {
		// Only top-level collections that are not link tables are scanned. Each row's own link
		// tables, found recursively, decide whether it came from the plan order.
		for (IDataEntityProperty p : targetBill.getDataEntityType().getProperties()) {
			if (!(p instanceof DynamicCollectionProperty) || p.getName().endsWith("_lk")) {
				continue;
			}
			for (DynamicObject row : targetBill.getDynamicObjectCollection(p.getName())) {
				if (getAllSourceBillIds(row).contains(planOrderId)) {
					return row.getLong("id");
				}
			}
		}
		return targetBill.getLong("id");
	}

	/**
	 * 按投放比例（投放数量/订单数量）算出各子项的已投放需求数量
	 */
	public static void dealDropRequireqty(DynamicObject planorder, BigDecimal dropQty) {
		BigDecimal orderQty = planorder.getBigDecimal("orderqty");
		for (DynamicObject entry : planorder.getDynamicObjectCollection(PlanOrderConst.ENTRY_ENTITY)) {
			BigDecimal requireQty = entry.getBigDecimal(PlanOrderConst.ENTRY_REQUIREQTY);
			// Dropped requirement = requirement × dropped / ordered. Requirement 50 with 20 of 100
			// dropped gives 10, and a zero order quantity gives 0. Entries are only set here, not
			// saved.
			entry.set(PlanOrderConst.ENTRY_DROPREQUIREQTY, orderQty.signum() == 0 ? BigDecimal.ZERO
					: requireQty.multiply(dropQty).divide(orderQty, 10, RoundingMode.HALF_UP).stripTrailingZeros());
		}
	}

	/**
	 * 回写计划订单失败：各计划订单记为失败（error 中 %s 为计划订单编号），其投放日志记为投放失败
	 */
	public static void failInfoUpdate(String error, DynamicObject[] planorders, PushOrderResult saveResult,
			Map<Long, String> errorMap, Map<Long, BigDecimal> planOrderIdQtyMap,
			Map<Long, Map<String, Object>> dropSuccessLogMap) {
		Map<Long, Map<String, Object>> failLogMap = new HashMap<>(dropSuccessLogMap.size());
		// Every order gets the message, replacing any earlier error. Only orders that already have
		// log data get a failure log, and that data is changed in place.
		for (DynamicObject planorder : planorders == null ? new DynamicObject[0] : planorders) {
			Long id = planorder.getLong("id");
			String message = String.format(error, planorder.getString("billno"));
			errorMap.put(id, message);
			Map<String, Object> dropLog = dropSuccessLogMap.get(id);
			if (dropLog != null) {
				dropLog.put("errorinfo", message);
				failLogMap.put(id, dropLog);
			}
		}
		saveResult.setErrorMap(errorMap);
		// With a null array the map is empty, so nothing is written.
		recordDropPlanorderLog(failLogMap, PlanOrderConst.DropStatusEnum.E.name(), null);
	}

	// ------------------------------------------------------------------ 投放日志

	/**
	 * 把计划订单的信息（id、编号、物料、组织、实体）写进投放日志数据
	 */
	public static void updateDropLogInfo(Map<String, Object> dropLog, DynamicObject planOrder) {
		// A null order leaves the log data unchanged.
		if (planOrder == null) {
			return;
		}
		dropLog.put("planorderid", planOrder.getLong("id"));
		dropLog.put("billno", planOrder.getString("billno"));
		dropLog.put("material", planOrder.get("material_id"));
		dropLog.put("org", planOrder.get("proorpurorg_id"));
		// sourceentity is the order's entity name; recordDropFailLog overrides it with the passed
		// entity number.
		dropLog.put("sourceentity", planOrder.getDataEntityType().getName());
	}

	/**
	 * 记录投放日志：计划订单已有该目标单据的日志则更新，否则新增
	 * @param logMap 计划订单id-日志数据
	 * @param status 投放状态
	 * @param message 信息，为空时保留日志数据中的
	 */
	public static void recordDropPlanorderLog(Map<Long, Map<String, Object>> logMap, String status, String message) {
		if (logMap == null || logMap.isEmpty()) {
			return;
		}
		MainEntityType logType = EntityMetadataCache.getDataEntityType(MRP_DROPPLANORDERLOG);
		List<DynamicObject> logs = new ArrayList<>(logMap.size());
		for (Map.Entry<Long, Map<String, Object>> entry : logMap.entrySet()) {
			Map<String, Object> data = entry.getValue();
			DynamicObject dropLog = null;
			// An existing row is looked up by plan order and target bill only when a target id is
			// known; otherwise a new row is always created. There is one query per entry.
			if (data.get("targetorderid") != null) {
				dropLog = BusinessDataServiceHelper.loadSingle(MRP_DROPPLANORDERLOG, "id", new QFilter[]{
						new QFilter("planorderid", "=", entry.getKey()), new QFilter("targetorderid", "=", data.get("targetorderid"))});
			}
			if (dropLog == null) {
				dropLog = BusinessDataServiceHelper.newDynamicObject(MRP_DROPPLANORDERLOG);
				// The creation time applies to new rows only, and a droptime in the data, as
				// saveTargetOrder supplies, overwrites it below.
				dropLog.set("droptime", new Date());
			}
			for (Map.Entry<String, Object> value : data.entrySet()) {
				// Only keys that are properties of the log entity are copied; other keys are
				// ignored.
				if (logType.getProperties().containsKey(value.getKey())) {
					dropLog.set(value.getKey(), value.getValue());
				}
			}
			dropLog.set("planorderid", entry.getKey());
			dropLog.set("dropstatus", status);
			// A null message keeps any errorinfo that came from the data.
			if (message != null) {
				dropLog.set("errorinfo", message);
			}
			logs.add(dropLog);
		}
		// All rows are saved in one call.
		SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
	}

	/**
	 * 投放失败的计划订单记入重跑日志（投放失败）
	 * @param orderIds 计划订单id，只记 errMap 中有的
	 * @param errMap 计划订单id-失败信息
	 */
	public static void recordDropFailLog(List<Long> orderIds, Map<Long, String> errMap, Map<Long, DynamicObject> orderMap,
			String entityNumber, Map<Long, BigDecimal> planOrderIdQty) {
		Map<Long, Map<String, Object>> failLogMap = new HashMap<>(errMap.size());
		for (Long id : orderIds) {
			String error = errMap.get(id);
			DynamicObject order = orderMap.get(id);
			// Ids with no error or no loaded order are skipped.
			if (error == null || order == null) {
				continue;
			}
			Map<String, Object> dropLog = new HashMap<>(16);
			updateDropLogInfo(dropLog, order);
			dropLog.put("sourceentity", entityNumber);
			BigDecimal qty = planOrderIdQty == null ? null : planOrderIdQty.get(id);
			// Without a recorded release quantity, the log shows ordered minus dropped, such as 70
			// for 100 ordered and 30 dropped.
			dropLog.put("dropqty", qty != null ? qty : order.getBigDecimal("orderqty").subtract(order.getBigDecimal("dropqty")));
			dropLog.put("errorinfo", error);
			failLogMap.put(id, dropLog);
		}
		recordDropPlanorderLog(failLogMap, PlanOrderConst.DropStatusEnum.E.name(), null);
	}
}
