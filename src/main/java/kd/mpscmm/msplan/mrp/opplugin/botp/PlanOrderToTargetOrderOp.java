/*
 * Base for conversion plug-ins that push plan orders to target bills. getMaterials loads the
 * master materials of an entry collection in one cached call, and coverMultiUnit then reads that
 * map per entry to fill the base unit and base quantity. Rates from bd_multimeasureunit go into a
 * map keyed by material and unit, so passing the same map reuses them across entries.
 */
package kd.mpscmm.msplan.mrp.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计划订单下推目标单据的转换插件基类：取分录物料的物料主档，按物料的多计量单位换算基本单位数量
 */
public class PlanOrderToTargetOrderOp extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(PlanOrderToTargetOrderOp.class);

    /**
     * 单位换算率缓存 <物料id&&单位id, 换算为基本单位的换算率>
     */
    protected Map<String, BigDecimal> cacheMap = new HashMap<>(16);

    /**
     * 分录物料（物料生产信息）的物料主档
     * @return <物料主档id, 物料>
     */
    protected Map<Object, DynamicObject> getMaterials(ExtendedDataEntity[] entitys, String entryKey) {
        Set<Object> materialIds = new HashSet<>(16);
        for (ExtendedDataEntity entity : entitys) {
            for (DynamicObject entry : entity.getDataEntity().getDynamicObjectCollection(entryKey)) {
                long materialId = entry.getLong("material.masterid.id");
                // A zero id is an unset material and is left out of the load.
                if (materialId != 0L) {
                    materialIds.add(materialId);
                }
            }
        }
        return BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), "bd_material");
    }

    /**
     * 多计量单位：分录无单位时取物料的基本单位，按物料的单位换算率把数量换算为基本单位数量（按基本单位精度四舍五入）
     */
    protected void coverMultiUnit(String entityName, DynamicObject treeentry, Map<Object, DynamicObject> materialsMap,
                                  Map<String, BigDecimal> cacheMap) {
        long materialId = treeentry.getLong("material.masterid.id");
        DynamicObject material = materialsMap.get(materialId);
        DynamicObject baseUnit = material == null ? null : material.getDynamicObject("baseunit");
        // An entry whose material is not in the map, or whose material has no base unit, is left
        // unchanged.
        if (baseUnit == null) {
            return;
        }
        long unitId = treeentry.getLong("unit_id");
        // An entry without a unit takes the base unit, so its rate stays one and baseqty becomes
        // qty rounded to the base precision.
        if (unitId == 0L) {
            treeentry.set("unit", baseUnit);
            unitId = baseUnit.getLong("id");
        }
        BigDecimal rate = BigDecimal.ONE;
        if (unitId != baseUnit.getLong("id")) {
            // For example, material 100 with unit 7 is cached under "100&&7".
            String key = materialId + "&&" + unitId;
            rate = cacheMap.get(key);
            if (rate == null) {
                DynamicObject conversion = BusinessDataServiceHelper.loadSingleFromCache("bd_multimeasureunit",
                        "numerator,denominator", new QFilter[]{new QFilter("material", "=", materialId),
                                new QFilter("measureunit", "=", unitId)});
                // With no conversion row or a zero denominator, the entry keeps its base fields
                // unchanged and nothing is cached, so the next entry with that key queries again.
                if (conversion == null || conversion.getBigDecimal("denominator").signum() == 0) {
                    logger.info(entityName + "：物料" + material.getString("number") + "没有单位" + unitId + "的换算率");
                    return;
                }
                // The rate is numerator over denominator to ten places; for example, 1000 over 1
                // gives 1000.0000000000.
                rate = conversion.getBigDecimal("numerator").divide(conversion.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
                cacheMap.put(key, rate);
            }
        }
        treeentry.set("baseunit", baseUnit);
        // Quantity times rate is rounded half up to the base unit's precision. For example, qty
        // 2.5 at rate 12 with precision 0 gives 30.
        treeentry.set("baseqty", treeentry.getBigDecimal("qty").multiply(rate)
                .setScale(baseUnit.getInt("precision"), RoundingMode.HALF_UP));
    }
}
