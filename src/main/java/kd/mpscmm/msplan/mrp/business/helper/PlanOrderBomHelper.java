/*
 * Finds the BOM for a plan order and expands it into the order's material rows and co-product
 * rows. getBOMAndBOMExpansion first builds a BOM filter from the order's configured code and aux
 * property. getBom then resolves a production version and picks either the configured-part lookup
 * or the plain lookup, and both end in getBomGeneral's match on version date. The chosen BOM is
 * reloaded with full fields, and PlanOrderHelper works out each child's quantities and dates.
 * createNewEntry then computes replacement use ratios and appends one "entryentity" row per child,
 * and createCopEntry copies the co-product rows that are valid on the unfold date. Static maps
 * keep property checks, parameters and the last production-version query key for the life of the
 * class, shared by every call.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.common.enums.SupplyRuleEnum;

/*
  给计划订单上写BOM及展开BOM
 */
public class PlanOrderBomHelper {
	/**
	 * BOM entity name, used both for filtering BOM headers and for loading the chosen BOM.
	 */
	private final static String BOM_KEY = "pdm_mftbom";
	private final static String MPDM_MATERIAL_PLAN = "mpdm_materialplan";
	private final static Log log = LogFactory.getLog(PlanOrderBomHelper.class);
	/**
	 * Remembers, per property name, whether the mrp_planorder type has that property; filled by
	 * isExistProperties and never cleared here.
	 */
	private static Map<String, Boolean> proExist = new HashMap<>(16);
	/**
	 * Shared by every order: holds the key-part source per org, the plan scope flag as a
	 * "true"/"false" string, and only the most recent production-version query key.
	 */
	private static Map<String, String> cacheMap = new HashMap<>(16);
    private static final String CONFIGPROPERTIES = "configproperties";
    /**
     * Compared with the material's configproperties value; equality sends getBom to the
     * configured-part lookup, which also needs a configured code on the order.
     */
    private static final String CONFIGURATION = "2";
	private static final String CACHE_ENABLE_PLAN_SCOPE = "cacheEnablePlanScope";
    private static final String CACHE_MANUVERSION_FILTER = "cacheManuVersionFilter";

	/**
	 * Works on the order in place and always returns the same object. It returns it unchanged when
	 * there is no material or no BOM is found; otherwise it sets "bom" and appends child and
	 * co-product rows.
	 */
	public static DynamicObject getBOMAndBOMExpansion(DynamicObject planOrder) {
		DynamicObject material = planOrder.getDynamicObject("material");
		if (material == null) {
			return planOrder;
		}
		DynamicObject supplyOrg = planOrder.getDynamicObject("proorpurorg");
		DynamicObject bom = null;
		DynamicObject auxpty = planOrder.getDynamicObject("auxproperty");
		Date unfoldBomDate = planOrder.getDate("unfoldbomdate");
		// The unfold date decides which BOM version and which co-product rows are valid; it falls
		// back to the current time when the order has none.
		if (unfoldBomDate == null) {
			unfoldBomDate = new Date();
		}
        //取bom的过滤条件
        QFilter qfilter = new QFilter("1", "=", "1");
        //取配置编码
        DynamicObject configuredcode = planOrder.getDynamicObject("configuredcode");
        if (configuredcode != null) {
            //存在配置编码则加上配置编码过滤
            QFilter configuredcodeqfilter = new QFilter("configuredcode", "=", configuredcode.getPkValue());
            qfilter.and(configuredcodeqfilter);
        }
        //取辅助属性
		if (auxpty != null) {
            //取辅助属性是否有维度影响计划子项
            boolean isaCarryBom = PlanOrderHelper.dealAuxptyEntry(material, auxpty);
            //取辅助属性是否有维度影响bom
            boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(material, null);
            //无维度影响bom则由该辅助属性带出BOM，有维度影响bom则由最大匹配匹配带出bom
			if (!isaCarryBom) {
				// First try: BOMs whose aux property is exactly the order's, plus the configured
				// code condition.
				QFilter auxptyqfilter = new QFilter("auxproperty", "=", auxpty.getPkValue());
				auxptyqfilter.and(qfilter);
				bom = getBom(planOrder, supplyOrg, material, unfoldBomDate, auxptyqfilter);
				if(bom == null) {
                    //根据辅助属性中影响bom的维度和值查未带出子项的维度字符串
					List<String> auxptyEntryMust = PlanOrderHelper.getAuxptyEntryMust(material);
					// Reset so that the second try is built only from LIKE conditions on the
					// dimensions that getAuxptyEntryMust returns.
					auxptyqfilter = null;
                    //当有维度影响bom时，由于单据上页面维度为辅助属性分录的维度，所以会根据辅助属性的值匹配bom，进而带出bom子项
					if (auxpty != null && isAffectPlan) {
						String json = auxpty.getString("value");
						// The aux property value is a JSON object from dimension key to value;
						// each qualifying key adds one condition.
						Map<?, ?> values = JSON.parseObject(json, Map.class);

						for (Map.Entry<?, ?> value : values.entrySet()) {
							Object key = value.getKey();
                            //判断当前值是不是维度
                            if (!auxptyEntryMust.contains(key)) {
								continue;
							}

							// Builds a LIKE pattern on the stored JSON text, e.g. key color with
							// string value red gives %"color":"red"%, and a Long 5 gives
							// %"color":5%.
							StringBuilder str = new StringBuilder();
							str.append("%\"").append(key).append("\":");
							Object val = value.getValue();

							if (val instanceof String) {
								str.append("\"").append(val).append("\"%");
							} else if (val instanceof Integer || val instanceof Long) {
								str.append(val).append("%");
							}

							QFilter auxpropertyqfilter = new QFilter("auxproperty.value", "like", str.toString());
							// The first dimension becomes the filter; each later one is ANDed on,
							// so a BOM must contain every listed key/value pair.
							if (auxptyqfilter == null) {
								auxptyqfilter = auxpropertyqfilter;
								continue;
							}
							auxptyqfilter.and(auxpropertyqfilter);

						}
					}
                    //查询bom条件合并
					auxptyqfilter = auxptyqfilter == null ? qfilter : auxptyqfilter.and(qfilter);
					bom = getBom(planOrder, supplyOrg, material, unfoldBomDate, auxptyqfilter);
				}

			}
		} else {
			// Without an aux property only the configured code condition (if any) limits the
			// search.
			bom = getBom(planOrder, supplyOrg, material, unfoldBomDate, qfilter);
		}
		if (bom == null) {
			return planOrder;
		}
		Date startDate = planOrder.getDate("startdate");
		if (startDate == null) {
			startDate = new Date();
		}
		// getBomGeneral loads only the "id" field, so the BOM is reloaded with the fields that
		// child expansion and the co-product copy read.
		bom = BusinessDataServiceHelper.loadSingle(bom.getLong("id"), BOM_KEY, PlanOrderHelper.selectBOMPropertites());
		planOrder.set("bom", bom);
		Map<String, Date> requireDateMap = new HashMap<>();
		// Seeded with the order start date under the BOM id; setMaterialEntry later reads dates by
		// BOM entry id and falls back to the current time when one is missing.
		requireDateMap.put(bom.getPkValue().toString(), startDate);
		BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
		Map<Long, BigDecimal> standQtyMap = new HashMap<>(16);
		Map<Long, BigDecimal> requireQtyMap = new HashMap<>(16);
		// standQtyMap and requireQtyMap go in empty and are read afterwards by BOM entry id, so
		// they carry this helper's standard and required quantities into the row builder.
		List<DynamicObject> bomEntrys = PlanOrderHelper.getBomChildEntryInfo(bom, planOrder, orderQty, unfoldBomDate,
				supplyOrg == null ? 0L : supplyOrg.getLong("id"), requireDateMap, standQtyMap, requireQtyMap);
		// Material rows are appended before co-product rows; both read the same order quantity and
		// unfold date.
		createNewEntry(bom, bomEntrys, orderQty, requireDateMap, standQtyMap, requireQtyMap, planOrder);
		DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
		createCopEntry(copentrys, orderQty, unfoldBomDate, planOrder);

		return planOrder;
	}

	/**
	 * 创建物料分录
	 */
	private static void createNewEntry(DynamicObject bom, List<DynamicObject> bomEntrys, BigDecimal orderQty,
									   Map<String, Date> requireDateMap, Map<Long, BigDecimal> standQtyMap, Map<Long, BigDecimal> requireQtyMap,
									   DynamicObject planOrder) {

		// Passed through to addReplaceplanQty and setMaterialEntry; neither reads it in the code
		// shown.
		Map<Object, DynamicObject> materialEntry = new HashMap<>(16);

		DynamicObject supplyOrg = planOrder.getDynamicObject("proorpurorg");
		// First pass only gathers ids for batch loads; entries with a missing or zero material id
		// are skipped here and in both later passes.
		List<Long> materialMftInfoIds = new ArrayList<>(bomEntrys.size());
		List<Long> materialIds = new ArrayList<>(bomEntrys.size());
		Map<String/*bom子项分录id*/, DynamicObject> bomEntryMaps = new LinkedHashMap<>(16);
		Map<String/*bom子项分录id*/, DynamicObject> entrymaterialMap = new HashMap<>(16);
		Map<String/*bom子项分录id*/, DynamicObject> entrymaterialInfoMap = new HashMap<>(16);
		Map<String, DynamicObject> interAssistTypeMap = new HashMap<>(16);
		DynamicObject manuVersionInfo = null;
		if(isExistProperties("manuversion")) {
            //支持订单生产版本
			manuVersionInfo = planOrder.getDynamicObject("manuversion");
		}

		for (DynamicObject bomEntry : bomEntrys) {
			Long materialId = (Long) bomEntry.getLong("entry.entrymaterialid");
			if (materialId == null || materialId == 0) {
				continue;
			}

			materialIds.add(materialId);
			Long materialInfoId = (Long) bomEntry.getLong("entry.entrymaterial");
			if (materialInfoId != null && materialInfoId != 0) {
				materialMftInfoIds.add(materialInfoId);
			}
		}

		// Batch loads through the cache; the results are keyed by id, so a material absent from
		// the cache simply gives null later.
		Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(new Long[0]),
				"bd_material");

		Map<Object, DynamicObject> materialmftMap = BusinessDataServiceHelper.loadFromCache(materialMftInfoIds.toArray(new Long[0]),
				"bd_materialmftinfo");

		// Plan and manufacturing info are fetched per material for the order's supply org, or for
		// org 0 when the order has none.
		Map<Object, DynamicObject> entryMaterialPlanMap = PlanOrderHelper.getMaterialInfos(materialIds, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
				MPDM_MATERIAL_PLAN, getMaterialPlanSelectFields(), false);
		Map<Object, DynamicObject> entryMaterialMft = PlanOrderHelper.getMaterialMftInfos(materialIds, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
				"bd_materialmftinfo", getMaterialMftSelectFields());

		// One id per BOM entry keeps genLongIds[i] paired with bomEntrys.get(i) even for skipped
		// entries; the ids serve here only as string keys tying each entry to its material data.
		long[] genLongIds = DB.genLongIds("t_mrp_planorderentry", bomEntrys.size());
		for (int i = 0; i < bomEntrys.size(); i++) {
			Long planorderentryId = genLongIds[i];
			DynamicObject bomEntry = bomEntrys.get(i);
			Long materialId = (Long) bomEntry.getLong("entry.entrymaterialid");

			if (materialId == null || materialId == 0) {
				continue;
			}
			DynamicObject entrymaterial = materialMap.get(materialId);
			// An entry whose material did not load gets no key, so no plan order row is created
			// for it.
			if (entrymaterial == null) {
				continue;
			}
			DynamicObject materialmft = entryMaterialMft.get(materialId);
			entrymaterialInfoMap.put(planorderentryId.toString(), materialmft);
			// Insertion order is kept, so rows are appended in BOM entry order.
			bomEntryMaps.put(planorderentryId.toString(), bomEntry);
			entrymaterialMap.put(planorderentryId.toString(), entrymaterial);
			DynamicObject interAssistType = null;
			// Each key maps to null, so the supplier lookup gets no inter assist type for any row.
			interAssistTypeMap.put(planorderentryId.toString(), interAssistType);
		}
		

		// For each key it returns a map from which setMaterialEntry reads entrysupplyorg,
		// entrywarehouse and entrylocation when plan scope is enabled.
		Map<String/*bom子项分录id*/, Map<String, Long>> batchDefSupplierInfo = PlanScopeHelper.getBatchDefSupplierInfoConsiderInterAssist(bomEntryMaps, entrymaterialMap, entrymaterialInfoMap, interAssistTypeMap, supplyOrg, manuVersionInfo);
		// Stays 1 for every call; setMaterialEntry does not write it to the row.
		int seq = 1;
		

		// replaceplanQty totals required quantity per replace plan; the nested map splits the same
		// totals by priority string.
		Map<Object, BigDecimal> replaceplanQty = new HashMap<>(16);
		Map<Long, Map<String/*替代优先级*/, BigDecimal>> replaceplanReplacepriorityQty = new HashMap<>(16);

		// Runs over all BOM entries, including those dropped above because their material did not
		// load, so their quantities still count toward the plan totals.
		for (DynamicObject bomEntry : bomEntrys) {
			addReplaceplanQty(bomEntry, materialEntry, replaceplanQty, requireQtyMap, replaceplanReplacepriorityQty);
		}

		Map<Long, Map<String, BigDecimal>> replaceplanReplacepriorityUseratio = new HashMap<>();


		// Each priority's share of its plan's total, as a percentage to four decimals with
		// rounding mode 4 (half up): priority 1 with 90 and priority 2 with 30 out of 120 give
		// 75.0000 and 25.0000.
		for (Map.Entry<Long, Map<String, BigDecimal>> replaceplanReplacepriorityEnty : replaceplanReplacepriorityQty
				.entrySet()) {
			Long replaceplan = replaceplanReplacepriorityEnty.getKey();
			BigDecimal qtysum = replaceplanQty.getOrDefault(replaceplan, BigDecimal.ZERO);
			Map<String, BigDecimal> replacepriorityQty = replaceplanReplacepriorityEnty.getValue();

			Map<String, BigDecimal> replacepriorityUseratio = replaceplanReplacepriorityUseratio.computeIfAbsent(
					replaceplan, k -> new HashMap<>(16));

			for (Map.Entry<String, BigDecimal> replacepriorityEntry : replacepriorityQty.entrySet()) {
				String replacepriority = replacepriorityEntry.getKey();
				BigDecimal qty = replacepriorityEntry.getValue();

				BigDecimal useratio = replacepriorityUseratio.get(replacepriority);
				// A zero plan total would make the division fail, so every priority of that plan
				// gets ratio 0.
				if (qty != null && BigDecimal.ZERO.compareTo(qtysum) != 0) {
					useratio = qty.multiply(BigDecimal.valueOf(100L)).divide(qtysum, 4, 4);
				} else {
					useratio = BigDecimal.valueOf(0L);
				}

				replacepriorityUseratio.put(replacepriority, useratio);
			}
		}

		DynamicObjectCollection entrys = planOrder.getDynamicObjectCollection("entryentity");

		// One row per entry that survived the material checks, using the supplier info stored
		// under the same key.
		for (Map.Entry<String, DynamicObject> bomEntryEntry : bomEntryMaps.entrySet()) {
			String key = bomEntryEntry.getKey();
			DynamicObject bomEntry = bomEntryEntry.getValue();
			Map<String, Long> supplyInfoMap = batchDefSupplierInfo.get(key);
			setMaterialEntry(bom, bomEntry, seq, orderQty, requireDateMap, materialEntry, materialmftMap,
					entryMaterialPlanMap, entryMaterialMft, supplyInfoMap, materialMap, standQtyMap,
					requireQtyMap, replaceplanReplacepriorityUseratio, planOrder, entrys);
		}
	}

	/**
	 * Appends a single row to entrys for one BOM entry. Quantities and dates come from maps keyed
	 * by the BOM entry id, and material data comes from maps keyed by the material id. It returns
	 * without adding a row when the material id is missing or zero.
	 */
	private static void setMaterialEntry(DynamicObject bom, DynamicObject bomEntry, int seq, BigDecimal orderQty,
										 Map<String, Date> requireDateMap, Map<Object, DynamicObject> materialEntry,
										 Map<Object, DynamicObject> materialmftMap, Map<Object, DynamicObject> entryMaterialPlanMap, Map<Object, DynamicObject> entryMaterialMfts, Map<String, Long> supplyInfoMap, Map<Object, DynamicObject> materialMap, Map<Long, BigDecimal> standQtyMap,
										 Map<Long, BigDecimal> requireQtyMap,
										 Map<Long/* 替代件方案 */, Map<String/* 替代优先级 */, BigDecimal>> replaceplanReplacepriorityUseratio, DynamicObject planOrder, DynamicObjectCollection entrys) {
		Long materialId = bomEntry.getLong("entry.entrymaterialid");
		if (materialId == null || materialId == 0) {
			return;
		}

		DynamicObject entryMaterialPlan = entryMaterialPlanMap.get(materialId);
		DynamicObject entryMaterialMft = entryMaterialMfts.get(materialId);

		Long entryConfiguredcodeId = bomEntry.getLong("entry.entryconfiguredcode");
		Long entryAuxpropertyId = bomEntry.getLong("entry.entryauxproperty");
		Long entryId = bomEntry.getLong("entry.id");
		String wastagerateformula = "";
		if (entryMaterialPlan != null) {
			wastagerateformula = entryMaterialPlan.getString("wastagerateformula");
		}
		// A missing plan record or a blank formula both give "B".
		if (StringUtils.isBlank(wastagerateformula)) {
			wastagerateformula = "B";
		}
		Integer leadtime = bomEntry.getInt("entry.entryleadtime");

		//BOM子项单位
		Long entryunitId = bomEntry.getLong("entry.entryunit");
		//BOM子项版本
		Long entryversionId = (Long) bomEntry.getLong("entry.entryversion");
		//BOM子项用量类型
		String entryqtytype = bomEntry.getString("entry.entryqtytype");
		//分子
		BigDecimal entryqtynumerator = bomEntry.getBigDecimal("entry.entryqtynumerator");
		//分母
		BigDecimal entryqtydenominator = bomEntry.getBigDecimal("entry.entryqtydenominator");
		//报废比率(%)
		BigDecimal entryscraprate = bomEntry.getBigDecimal("entry.entryscraprate");
		//固定损耗量
		BigDecimal entryfixscrap = bomEntry.getBigDecimal("entry.entryfixscrap");
		//标准用量
		BigDecimal entrystandqty = standQtyMap.getOrDefault(entryId, BigDecimal.ZERO);

		Long entryreplaceplanId = bomEntry.getLong("entry.entryreplaceplan");
		String entryreplacestra = "";
		String entryreplacemethod = "";
		BigDecimal qty = BigDecimal.ZERO;
		// Required quantity comes from the expansion helper; standard quantity defaults to zero
		// when the helper gave none.
		BigDecimal entryrequireqty = requireQtyMap.get(entryId);
		Date date = requireDateMap.get(entryId.toString());
		if (date == null) {
			date = new Date();
		}

		String entrysupplytype = bomEntry.getString("entry.entrysupplytype");
		DynamicObject mtfOrg = planOrder.getDynamicObject("proorpurorg");
		// Every row takes its supply org from the order's proorpurorg, not from material or BOM
		// data.
		Long entrysupplyorgId = (mtfOrg).getLong("id");
		String entryisreplace = bomEntry.getString("entry.entryisreplace");
		// Entries flagged as replacements carry zero required and standard quantity, so their loss
		// quantity is also zero.
		if ("true".equals(entryisreplace)) {
			entryrequireqty = BigDecimal.ZERO;
			entrystandqty = BigDecimal.ZERO;
		}

		// Loss is required minus standard, e.g. 105 required against 100 standard gives 5.
		BigDecimal entrylossqty = entryrequireqty.subtract(entrystandqty);

		boolean entryisstockallot = false;
		if (entryMaterialMft != null) {
			entryisstockallot = entryMaterialMft.getBoolean("isstockallot");
		}

		// With source "A" the key-part flag comes from manufacturing info, with "B" from the BOM
		// entry; any other source, or "A" without manufacturing info, leaves it null.
		String iskeypartSource = getIskeypartSource(entrysupplyorgId);
		Boolean entryIskeypart = null;
		if ("A".equals(iskeypartSource) && entryMaterialMft != null) {
			entryIskeypart = entryMaterialMft.getBoolean("iskeypart");
		} else if("B".equals(iskeypartSource) && bomEntry != null) {
			entryIskeypart = bomEntry.getBoolean("entry.entryiskey");
		}


        //供货范围相关
		//直接取默认的供应组织，默认仓库，默认库位
		boolean enablePlanScope = isEnablePlanScope();
		// With plan scope on, org, warehouse and location come from the supplier info; otherwise
		// the org is derived from plan data and the warehouse and location are 0.
		Long entrysupplyorgunitid = enablePlanScope ? supplyInfoMap.get("entrysupplyorg") : Long.valueOf(getDefaultEntrySupplyOrgUnitId(entryMaterialPlan, mtfOrg));
		Long entrywarehouseId = enablePlanScope ? supplyInfoMap.get("entrywarehouse") : Long.valueOf(0L);
		Long entrylocationId = enablePlanScope ? supplyInfoMap.get("entrylocation") : Long.valueOf(0L);

		int reppriority = bomEntry.getInt("entry.reppriority");
		//获取bom信息中替代件的信息
		String entryisreplaceplanmm = bomEntry.getString("entry.entryisreplaceplanmm");

		// Every row gets these same mode and type values.
		String entryMode = "B";
		String entrytype = "A";

		BigDecimal entryUseratio = BigDecimal.valueOf(100.0);

		// Rows in a replace plan get the ratio computed for their priority, or 0 if none was
		// computed; all other rows get 100.
		if (entryreplaceplanId != null && entryreplaceplanId > 0) {
			Map<String, BigDecimal> replacepriorityUseratio = replaceplanReplacepriorityUseratio.get(entryreplaceplanId);
			String replacepriority = bomEntry.getString("entry.reppriority");
			if (replacepriorityUseratio == null) {
				entryUseratio = BigDecimal.ZERO;
			} else {
				entryUseratio = replacepriorityUseratio.getOrDefault(replacepriority, BigDecimal.ZERO);
			}
		} else {
			entryUseratio = BigDecimal.valueOf(100.0);
		}

		boolean entryisjumplevel = bomEntry.getBoolean("entry.entryisjumplevel");

		//母件物料
		Long entryparentmaterialId = bomEntry.getLong("materialid");

	

		// addNew creates the row and appends it to the order collection in one call, so every
		// field below is written on a row already in the order.
		DynamicObject entry = entrys.addNew();
		//补货分类（字段）
		entry.set("entrymode", entryMode);
		//补货类型（字段）
		entry.set("entrytype", entrytype);
		//物料（字段）
		entry.set("entrymaterial_id", materialId);
		//版本（字段）
		entry.set("entryversion_id", entryversionId);

		entry.set("entryunit_id", entryunitId);
		entry.set("entryqtytype", entryqtytype);

		entry.set("entryqtynumerator", entryqtynumerator);
		entry.set("entryqtydenominator", entryqtydenominator);
		//标准用量
		entry.set("entrystandqty", entrystandqty);
		//需求数量（字段）
		entry.set("entryrequireqty", entryrequireqty);

		//需求日期（字段）
		entry.set("entryrequiredate", date);
		entry.set("entryfixscrap", entryfixscrap);
		entry.set("entryscraprate", entryscraprate);

		//损耗量
		entry.set("entrylossqty", entrylossqty);

		//补货来源（字段）
		entry.set("entrysupplytype", entrysupplytype);

		entry.set("entrysupplyorg_id", entrysupplyorgId);
		// Falls back to 0 when no BOM is passed.
		entry.set("entrybomid", bom == null ? 0 : bom.getPkValue());
		entry.set("entrybomentryid", bomEntry.getLong("entry.id"));
		// Stores the whole plan info object, or null, rather than an id.
		entry.set("entrymaterialplanid", entryMaterialPlan);

		entry.set("entryreplaceplan_id", entryreplaceplanId);
		entry.set("entryisreplace", entryisreplace);
		// Strategy and method are always written as empty strings.
		entry.set("entryreplacestra", entryreplacestra);
		entry.set("entryreplacemethod", entryreplacemethod);
		entry.set("entryreplacematerial", entryisreplaceplanmm);
		entry.set("entryreplacepriority", reppriority);

		entry.set("wastagerateformula", wastagerateformula);
		entry.set("entryleadtime", leadtime);
		entry.set("entryconfiguredcode_id", entryConfiguredcodeId);
		entry.set("entryauxproperty_id", entryAuxpropertyId);

		entry.set("entrysupplyorgunitid_id", entrysupplyorgunitid);
		entry.set("entrywarehouse_id", entrywarehouseId);
		entry.set("entrylocation_id", entrylocationId);
		entry.set("entryisstockallot", entryisstockallot);
		entry.set("entryisjumplevel", entryisjumplevel);

		entry.set("entryparentmaterial", entryparentmaterialId);
		entry.set("entryuseratio", entryUseratio);
		entry.set("iskeypart", entryIskeypart);


	}

	/**
	 * Falls back to "A" when the parameter is absent; the key is "iskeypartsource" followed by the
	 * org id.
	 */
	private static String getIskeypartSource(Long orgId) {
		// The parameter is cached in a static map keyed by org. The first query for an org
		// decides the value for every later call for that org.
		String iskeypartsourceStr = cacheMap.get("iskeypartsource" + orgId);
		if(iskeypartsourceStr == null) {
			String iskeypartsource = "A";
			AppParam appParam = new AppParam("0MBBBZ1L5IAW", orgId);
			Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
			if (mrpParam.get("iskeypartsource") != null) {
				iskeypartsource = mrpParam.get("iskeypartsource").toString();
			}
			cacheMap.put("iskeypartsource" + orgId, iskeypartsource);
			return iskeypartsource;
		}
		return iskeypartsourceStr;
	}

	/**
	 * Starts from the supply org id and only changes it for collaborative parts whose supply
	 * network row uses the across-org requirement rule.
	 */
	private static long getDefaultEntrySupplyOrgUnitId(DynamicObject entryMaterialPlan, DynamicObject supplyOrg) {
		long defaultEntrySupplyOrgUnitId = supplyOrg.getLong("id");
		if(entryMaterialPlan == null) {
			log.info("订单物料增行，未找到物料计划信息，供货组织默认取供应组织");
			return defaultEntrySupplyOrgUnitId;
		}
		String materialAttr = entryMaterialPlan.getString("materialattr");
		//协作件
		if(MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
			// Without a supply network the supply org id is kept.
			DynamicObject supplyNetwork = entryMaterialPlan.getDynamicObject("supplynetwork");
			if (supplyNetwork != null) {
				supplyNetwork = BusinessDataServiceHelper.loadSingleFromCache(supplyNetwork.getPkValue(),
						"mrp_definitionsupply");
				long defSupplyTypeId = supplyNetwork.getLong("defsupplytype_id");
				DynamicObjectCollection orgEntry = supplyNetwork.getDynamicObjectCollection("orgentry");
				String entrySupplyRule = "";
				long entrySupplyOrgId = 0;
				// Looks for rows whose supply org type equals the network default; if several
				// match, the last one's rule and org win.
				for(DynamicObject row : orgEntry) {
					long supplyOrgTypeId = row.getLong("supplyorgtype_id");
					if(supplyOrgTypeId == defSupplyTypeId) {
						entrySupplyRule = row.getString("supplyrule");
						entrySupplyOrgId = row.getLong("supplyorg_id");
					}
				}
				// Any other rule keeps the supply org, e.g. a matching row with org 30 but a
				// different rule still returns the order's supply org.
				if (SupplyRuleEnum.ACROSS_ORG_REQ.getValue().equals(entrySupplyRule)) {
					defaultEntrySupplyOrgUnitId = entrySupplyOrgId;
				}
			}
		}
		return defaultEntrySupplyOrgUnitId;
	}

	/**
	 * Adds one entry's required quantity into the plan total and its priority bucket. It counts
	 * only entries that have a replace plan and entryisreplaceplanmm set to "true", and a
	 * replacement entry adds zero.
	 */
	private static void addReplaceplanQty(DynamicObject bomEntry, Map<Object, DynamicObject> materialEntry,
										  Map<Object, BigDecimal> replaceplanQty, Map<Long, BigDecimal> requireQtyMap,
										  Map<Long/* 替代件方案id */, Map<String/* 替代优先级 */, BigDecimal>> replaceplanReplacepriorityQty) {
		Long materialId = bomEntry.getLong("entry.entrymaterialid");
		if (materialId == null || materialId == 0) {
			return;
		}

		Long entryId = bomEntry.getLong("entry.id");

		Long entryreplaceplanId = bomEntry.getLong("entry.entryreplaceplan");
		if (entryreplaceplanId == 0) {
			return;
		}
		BigDecimal entryrequireqty = requireQtyMap.get(entryId);

		String entryisreplace = bomEntry.getString("entry.entryisreplace");
		if ("true".equals(entryisreplace)) {
			entryrequireqty = BigDecimal.ZERO;
		}
		String entryisreplaceplanmm = bomEntry.getString("entry.entryisreplaceplanmm");

		if (entryreplaceplanId > 0 && "true".equals(entryisreplaceplanmm)) {
			String reppriority = bomEntry.getString("entry.reppriority");
			// Creates the priority map on first use, so a plan appears in the outer map even when
			// all its amounts are zero.
			Map<String, BigDecimal> replacepriorityQty = replaceplanReplacepriorityQty
					.computeIfAbsent(entryreplaceplanId, k -> new HashMap<>());

			BigDecimal qty = replaceplanQty.getOrDefault(entryreplaceplanId, BigDecimal.ZERO);
			if (qty == null) {
				qty = BigDecimal.ZERO;
			}

			BigDecimal priorityQty = replacepriorityQty.get(reppriority);
			if (priorityQty == null) {
				priorityQty = BigDecimal.ZERO;
			}
			// Both totals grow by the same amount, so within a plan the priority buckets always
			// sum to the plan total.
			priorityQty = priorityQty.add(entryrequireqty);
			qty = qty.add(entryrequireqty);
			replaceplanQty.put(entryreplaceplanId, qty);
			replacepriorityQty.put(reppriority, priorityQty);
		}

	}

	/**
	 * Each BOM co-product row is filtered by date in setCopEntry and copied onto the order when
	 * valid.
	 */
	private static void createCopEntry(DynamicObjectCollection bomCopentrys, BigDecimal orderQty, Date unfoldBomDate,
									   DynamicObject planOrder) {

		DynamicObjectCollection copentrys = planOrder.getDynamicObjectCollection("copentry");
		for (DynamicObject bomCopentry : bomCopentrys) {
			DynamicObjectType copentryType = copentrys.getDynamicObjectType();
			setCopEntry(copentryType, bomCopentry, orderQty, unfoldBomDate, copentrys);
		}

	}

	private static void setCopEntry(DynamicObjectType copentryType, DynamicObject bomCopentry, BigDecimal orderQty,
									Date unfoldBomDate, DynamicObjectCollection copentrys) {

		String copentrytype = bomCopentry.getString("copentrytype");
		DynamicObject copentrymaterial = bomCopentry.getDynamicObject("copentrymaterial");
		DynamicObject copentryversion = bomCopentry.getDynamicObject("copentryversion");
		DynamicObject copentryunit = bomCopentry.getDynamicObject("copentryunit");
		BigDecimal copentryqty = bomCopentry.getBigDecimal("copentryqty");
		// Total quantity is the per-unit quantity times the order quantity, e.g. 0.5 per unit for
		// 200 ordered gives 100.
		BigDecimal copentryallqty = copentryqty.multiply(orderQty);
		DynamicObject copentryoperation = bomCopentry.getDynamicObject("copentryoperation");
		Date copentryvaliddate = bomCopentry.getDate("copentryvaliddate");
		Date copentryinvaliddate = bomCopentry.getDate("copentryinvaliddate");

		// A row without both a valid date and an invalid date is never copied.
		if (copentryvaliddate == null || copentryinvaliddate == null) {
			return;
		}
		// Both ends are inclusive: a row is copied when its valid date is on or before the unfold
		// date and its invalid date is on or after it.
		if (copentryvaliddate.compareTo(unfoldBomDate) > 0 || copentryinvaliddate.compareTo(unfoldBomDate) < 0) {
			return;
		}
		DynamicObject copentryauxproperty = bomCopentry.getDynamicObject("copentryauxproperty");
		// Only the remark text in the current locale is copied, not every language.
		String copentryremark = bomCopentry.getLocaleString("copentryremark").getLocaleValue();

		// Built from the order's co-product row type so that the set calls use the order's field
		// names.
		DynamicObject copentry = new DynamicObject(copentryType);
		copentry.set("copentrytype", copentrytype);
		copentry.set("copentrymaterial", copentrymaterial);
		copentry.set("copentryversion", copentryversion);
		copentry.set("copentryunit", copentryunit);
		copentry.set("copentryqty", copentryqty);
		copentry.set("copentryallqty", copentryallqty);
		copentry.set("copentryoperation", copentryoperation);
		copentry.set("copentryauxproperty", copentryauxproperty);
		copentry.set("copentryremark", copentryremark);

		copentrys.add(copentry);

	}

	/**
	 * Returns null when the supply org, material or unfold date is missing. The production-version
	 * step runs only when the order type has a "manuversion" property, and the found version,
	 * possibly null, is written back onto the order.
	 */
	private static DynamicObject getBom(DynamicObject planOrder, DynamicObject supplyOrg, DynamicObject material,
										Date unfoldBomDate, QFilter qfilter) {
		if (supplyOrg == null || material == null || unfoldBomDate == null) {
			return null;
		}
		DynamicObject manuVersion = null;
		Boolean existManuVersion = isExistProperties("manuversion");
		if (existManuVersion) {
			//查询条件未变化时沿用订单上已有的生产版本
			long supplyOrgId = supplyOrg.getLong("id");
			BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
			DynamicObject configuredcode = planOrder.getDynamicObject("configuredcode");
			DynamicObject auxproperty = planOrder.getDynamicObject("auxproperty");
			Long configuredcodeId = 0L;
            if (configuredcode != null) {
				configuredcodeId = configuredcode.getLong("id");
			}
            Long auxpropertyId = 0L;
            if (auxproperty != null) {
                auxpropertyId = auxproperty.getLong("id");
            }
            StringBuilder sb = new StringBuilder();
            // Key built by plain concatenation of material, org, date, quantity, configured code
            // and aux property ids, with 0 for a missing code or aux property.
            String cacheValue = sb.append(material.getLong("id")).append(supplyOrgId).append(unfoldBomDate).append(orderQty).append(configuredcodeId).append(auxpropertyId).toString();
            String cacheManuversionFilter = cacheMap.get(CACHE_MANUVERSION_FILTER);
            // Only the single most recent key is kept for all orders, so the order's own version
            // is reused only when this call repeats the last query and the order already has a
            // version.
            if (cacheManuversionFilter != null && cacheManuversionFilter.equals(cacheValue)
                    && planOrder.getDynamicObject("manuversion") != null) {
                manuVersion = planOrder.getDynamicObject("manuversion");
            } else {
                cacheMap.put(CACHE_MANUVERSION_FILTER, cacheValue);
                manuVersion = getManuVersion(material.getLong("id"), supplyOrgId, unfoldBomDate, orderQty,
                        configuredcodeId, auxpropertyId);
                planOrder.set("manuversion", manuVersion);
            }
        }

		//判断物料基础资料上是否是是否设置了配置属性为是，如果是，BOM要求强制匹配，没有配置编码，则取不到
		String configProperties = material.getString(CONFIGPROPERTIES);
		// Configured parts need both a configured code and a BOM of a config purpose; other
		// materials use the plain lookup.
		if (CONFIGURATION.equals(configProperties)) {
			return getBomIsConfig(supplyOrg, material, unfoldBomDate, manuVersion, planOrder, qfilter);
		}

		return getBomIsNotConfig(supplyOrg, material, unfoldBomDate, manuVersion, qfilter);
	}

	/**
	 * 是否显式启用了计划范围
	 */
	private static boolean isEnablePlanScope() {
		// A blank entry means the flag was not loaded yet; after that the stored string is parsed,
		// so the first result holds for every later order.
		String enablePlanScopeStr = cacheMap.get(CACHE_ENABLE_PLAN_SCOPE);
		if (StringUtils.isBlank(enablePlanScopeStr)) {
			boolean enablePlanScope = PlanScopeHelper.isEnablePlanScope();
			cacheMap.put(CACHE_ENABLE_PLAN_SCOPE, String.valueOf(enablePlanScope));
			return enablePlanScope;
		}
		return Boolean.parseBoolean(enablePlanScopeStr);
	}

	private static DynamicObject getManuVersion(long materialId, long supplyOrgId, Date unfoldBomDate,
												BigDecimal orderQty, Long configuredcodeId, Long auxpropertyId) {
		// Without an org, date or quantity no service call is made and null is returned.
		if (supplyOrgId == 0 || unfoldBomDate == null || orderQty == null)
			return null;

		List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(16);
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put("bizorg", supplyOrgId);
		map.put("material", materialId);
		map.put("bomdate", unfoldBomDate);
		// A single request is sent with work center 0, so the lookup does not depend on a work
		// center.
		map.put("workcenter", 0L);
		map.put("qty", orderQty);
		map.put("configure", configuredcodeId);
		map.put("auxproperty", auxpropertyId);
		params.add(map);
		// The result maps to inner maps from material id to a set of versions; only entries for
		// this material are read.
		Map<Object, Map<Object, Set<DynamicObject>>> resMap = (Map<Object, Map<Object, Set<DynamicObject>>>) DispatchServiceHelper
				.invokeBizService("bd", "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion",
						new Object[]{params});

		if (resMap == null || resMap.isEmpty()) {
			return null;
		}

		DynamicObject manuVersion = null;
		for (Map<Object, Set<DynamicObject>> matmanuVersion : resMap.values()) {
			for (Map.Entry<Object, Set<DynamicObject>> dataEntry : matmanuVersion.entrySet()) {
				Long material = Long.valueOf(dataEntry.getKey().toString());
				if (materialId != material) {
					continue;
				}
				// When a set holds several versions, the last one iterated is returned, so the
				// choice follows the set's iteration order.
				for (DynamicObject data : dataEntry.getValue()) {
					manuVersion = data;
				}
			}
		}
		return manuVersion;
	}

	/**
	 * Answers from proExist when it holds an entry; otherwise it creates a new mrp_planorder
	 * object, scans its type's properties by name and stores the result.
	 */
	private static Boolean isExistProperties(String propertie) {
		Boolean isExist = proExist.get(propertie);
		if (isExist != null)
			if (isExist) {
				return true;
			} else {
				return false;
			}
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("mrp_planorder");
		DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
		for (IDataEntityProperty pro : properties) {
			if (propertie.equals(pro.getName())) {
				proExist.put(propertie, true);
				return true;
			}
		}
		proExist.put(propertie, false);
		return false;
	}

	/**
	 * 获取非配置件的bom信息。 bom确定顺序为： 首先根据生产版本确定。 再根据默认标识确定bom。
	 */
	private static DynamicObject getBomIsNotConfig(DynamicObject supplyOrg, DynamicObject material,
												   Date unfoldBomDate, DynamicObject manuVersion, QFilter qfilter) {
		if (supplyOrg == null || material == null || unfoldBomDate == null) {
			return null;
		}
		// The production version's BOM is accepted only when its type's purpose is "A"; a BOM
		// without a type, or with another purpose, falls through to the general search.
		if (manuVersion != null) {// 先取生产bom
			Long bomId = PlanScopeHelper.getDataId(manuVersion.get("bom"));
			if (bomId != null) {
				if (bomId != 0) {// 如果爆炸bom出来之后能拿到bomid，就直接拿来使用。
					DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, BOM_KEY);
					DynamicObject bomType = bom.getDynamicObject("type");
					if (bomType != null) {
						bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(), "mpdm_bomtype");
						// bom的业务分类， A 普通,
						// B 配置结构, C 工程 D 配置件结构/适配件bom
						String purpose = bomType.getString("purpose");
						if ("A".equals(purpose)) {
							log.info("非配置件取BOM：从生产版本中找到bom[{}]", bom.getPkValue());
							return bom;
						}
					}
				}
			}
		}
		// An empty bomType skips the purpose filter. Any aux property condition comes from the
		// passed qfilter.
		return getBomGeneral(supplyOrg, material, unfoldBomDate, "", null, null, qfilter);
	}

	/**
	 * 获取配置件的bom信息。 bom确定顺序为： 首先根据生产版本确定。 没有，再根据配置编码来找BOM。
	 */
	private static DynamicObject getBomIsConfig(DynamicObject supplyOrg, DynamicObject material,
												Date unfoldBomDate, DynamicObject manuVersion, DynamicObject planOrder, QFilter qfilter) {
		DynamicObject configuredCode = planOrder.getDynamicObject("configuredcode");
		if (supplyOrg == null || material == null || unfoldBomDate == null || configuredCode == null) {
			return null;
		}
		// The production version's BOM is accepted here only when its type purpose is "B" or "C";
		// otherwise the search is limited to purpose "C" and the order's configured code.
		if (manuVersion != null) {// 先取生产bom
			Long bomId = PlanScopeHelper.getDataId(manuVersion.get("bom"));
			if (bomId != null) {
				if (bomId != 0) {// 如果爆炸bom出来之后能拿到bomid，就直接拿来使用。
					DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, BOM_KEY);
					DynamicObject bomType = bom.getDynamicObject("type");
					if (bomType != null) {
						bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(), "mpdm_bomtype");
						// bom的业务分类， A 普通,
						// B 配置结构, C 工程 D 配置件结构/适配件bom
						String purpose = bomType.getString("purpose");
						if ("B".equals(purpose) || "C".equals(purpose)) {
							log.info("配置件取BOM：从生产版本中找到bom[{}]", bomId);
							return bom;
						}
					}
				}
			}
		}
		long configuredCodeId = configuredCode.getLong("id");
		DynamicObject bom = getBomGeneral(supplyOrg, material, unfoldBomDate, "C", configuredCodeId, null, qfilter);
		if (bom == null) {
			log.info("配置件取BOM：从生产版本中未找到bom，需要通过展BOM服务找BOM");
		}
		return bom;
	}

	/**
	 * 根据BOM基本信息查找BOM信息。
	 * 1.按BOM业务分类查找符合条件的 2.按组织隔离和BOM状态筛选，取物料字段等匹配项，对多条结果，按照日期范围筛选
	 *
	 * @param supplyOrg       供应组织
	 * @param material        物料基础资料
	 * @param unfoldBomDate   BOM展开日期
	 * @param bomType         BOM业务分类 A-普通，B-配置结构，C-工程，D-适配件
	 * @param configuredCodeId 配置编码
	 * @param auxPropertyId   辅助属性
	 * @param qfilter         订单的配置编码、辅助属性条件
	 * @return 最终符合条件的BOM对象
	 */
	private static DynamicObject getBomGeneral(DynamicObject supplyOrg, DynamicObject material,
											  Date unfoldBomDate, String bomType, Long configuredCodeId, Long auxPropertyId, QFilter qfilter) {
		QFilter bomTypeFilter = null;
		// A blank type adds no purpose condition; otherwise every BOM type with that purpose is
		// allowed.
		if (StringUtils.isNotBlank(bomType)) {
			QFilter purposeFilter = new QFilter("purpose", "=", bomType);
			DynamicObjectCollection bomTypeList = QueryServiceHelper.query("mpdm_bomtype", "id", purposeFilter.toArray());
			List<Long> bomTypeIdList = bomTypeList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
			bomTypeFilter = new QFilter("type", "in", bomTypeIdList);
		}
		QFilter statusQF = new QFilter("status", "=", 'C');// 已审核
		QFilter enableQF = new QFilter("enable", "=", "1");// 已启用
		// Manufacturing infos of the material that the supply org may use under base data control
		// and that are audited and enabled; with none, no BOM is searched.
		QFilter materialQfilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", Long.valueOf(supplyOrg.getPkValue().toString()));
		QFilter masteridQF = new QFilter("masterid", "=", material.getLong("id"));

		DynamicObjectCollection materialInfos = QueryServiceHelper.query("bd_materialmftinfo", "id",
				new QFilter[]{materialQfilter, masteridQF, statusQF, enableQF});
		if (materialInfos.isEmpty()) {
			return null;
		}
		Set<Long> materialInfoIds = new HashSet<>(materialInfos.size());
		materialInfos.forEach(s -> materialInfoIds.add(s.getLong("id")));
		QFilter basedataQfilter = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", Long.valueOf(supplyOrg.getPkValue().toString()));
		QFilter materialQF = new QFilter("material", "in", materialInfoIds);
		QFilter materialQF2 = new QFilter("materialid", "=", material.getLong("id"));
		// A BOM matches when its material is one of those infos or its material id equals the
		// material's master id.
		materialQF = materialQF.or(materialQF2);

		List<QFilter> bomFilterList = new ArrayList<>();
		bomFilterList.add(basedataQfilter);
		bomFilterList.add(materialQF);
		bomFilterList.add(statusQF);
		bomFilterList.add(enableQF);
		if (bomTypeFilter != null) {
			bomFilterList.add(bomTypeFilter);
		}
		if (configuredCodeId != null) {
			bomFilterList.add(new QFilter("configuredcode", "=", configuredCodeId));
		}
		if (auxPropertyId != null) {
			bomFilterList.add(new QFilter("auxproperty", "=", auxPropertyId));
		}
		if (qfilter != null) {
			bomFilterList.add(qfilter);
		}
		DynamicObjectCollection col = QueryServiceHelper.query(BOM_KEY, "id,version,ecn",
				bomFilterList.toArray(new QFilter[0]));
		if (col.isEmpty()) {
			return null;
		}
		Set<Long> verSet = new HashSet<>(col.size());
		col.forEach(s -> verSet.add(s.getLong("version")));
		// Loads the versions of all candidate BOMs, so the date check below covers every
		// candidate.
		DynamicObjectCollection verCol = QueryServiceHelper.query("bd_bomversion",
				"id,effectdate,invaliddate", new QFilter[]{new QFilter("id", "in", verSet)});
		Date date = null;
		long versionId = 0;
		// 取展开日期落在有效期内且生效日期最晚的版本
		for (DynamicObject obj : verCol) {
			// Both ends of the range are inclusive and the latest effect date wins: with versions
			// valid over days 1 to 30 and days 10 to 20, unfold day 15 picks the second.
			if (!unfoldBomDate.before(obj.getDate("effectdate")) && !unfoldBomDate.after(obj.getDate("invaliddate"))
					&& (date == null || date.before(obj.getDate("effectdate")))) {
				date = obj.getDate("effectdate");
				versionId = obj.getLong("id");
			}
		}
		// When no version covers the date, a BOM with version 0 is used; otherwise the first BOM
		// on the winning version is used, and null results when neither exists.
		if (versionId == 0) {
			for (DynamicObject obj : col) {
				if (obj.getLong("version") == 0L) {
					long bomId = obj.getLong("id");
					// Only the id is loaded; getBOMAndBOMExpansion reloads the full record.
					return BusinessDataServiceHelper.loadSingleFromCache(bomId, BOM_KEY, "id");
				}
			}
		} else {
			for (DynamicObject obj : col) {
				if (obj.getLong("version") == versionId) {
					long bomId = obj.getLong("id");
					return BusinessDataServiceHelper.loadSingleFromCache(bomId, BOM_KEY, "id");
				}
			}
		}
		return null;
	}

	/**
	 * Field list for manufacturing info loads, including isstockallot and iskeypart, which
	 * setMaterialEntry reads.
	 */
	public static String getMaterialMftSelectFields() {
		StringBuilder selectFields = new StringBuilder(
				"id,createorg,masterid,inwarorg,inwarehouse,inwarelocation,supplyorgunitid,warehouse,location,isstockallot,invinfosrc,iskeypart"
		);
		return selectFields.toString();
	}

	/**
	 * Field list for plan info loads; materialattr and supplynetwork feed the default supply org
	 * and wastagerateformula feeds each row.
	 */
	public static String getMaterialPlanSelectFields() {
		return "id,createorg,masterid,wastagerateformula,yield,plangroup,materialattr,operator,plantags,wastagerate,leadtimetype,materialattr,fixedleadtime,changeleadtime,changebatch,preprocessingtime,inspectionleadtime,postprocessingtime,supplynetwork";
	}

}
