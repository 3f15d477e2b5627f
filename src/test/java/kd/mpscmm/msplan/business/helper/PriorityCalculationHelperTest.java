/*
 * Saves a priority model for purchase-request demand rows with three rules: a supplier level rule
 * valid on days 1 to 10, a date rule and a quantity rule. It then checks what
 * PriorityCalculationHelper returns for five demand rows: the sorted rows, the plain weights, the
 * weights by sort position, and the order of a DataSet. model() fills the static supplier ids, so
 * it must run before parameters() builds rows from them. The expected results show the ranking:
 * higher supplier level first, then earlier date, then larger quantity.
 */
package kd.mpscmm.msplan.business.helper;

import static kd.mpscmm.msplan.mrp.formplugin.PriorityTypeEditTest.day;
import static kd.mpscmm.msplan.mrp.formplugin.PriorityTypeEditTest.newType;
import static kd.mpscmm.msplan.mrp.formplugin.PriorityTypeEditTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/** Demand rows sorted and weighed by a saved priority model: a supplier level, a date and a quantity rule. */
class PriorityCalculationHelperTest {
    /**
     * Keys of the demand maps and DataSet columns, written as upper-case entry field paths;
     * model() sets the matching field flags in lower case.
     */
    private static final String SUPPLIER = "ENTRYENTITY.SUPPLIER";
    private static final String DATE = "ENTRYENTITY.BILLDATE";
    private static final String QTY = "ENTRYENTITY.QTY";

    /** Suppliers s[0] (level 3), s[1] (level 2), s[2] (no level); the supplier rule holds on days 1-10. */
    private static long[] s = new long[3];

    /**
     * Saves the priority type, a priority define that gives supplier levels, and the model form
     * linking the type to the purchase-request bill; returns the saved model's id.
     */
    static long model() {
        // Rule rows for supplier, date and quantity; only the supplier row carries a base-data
        // entity and a validity of day 1 to day 10.
        BaseView type = newType(new Object[] {"供应商", "2", "bd_supplier", null, day(1), day(10)},
            new Object[] {"日期", "1", null, "0"}, new Object[] {"数量", "0", null, "1"});
        long typeId = save(type, "save");
        DynamicObject define = BusinessDataServiceHelper.newDynamicObject("msplan_priority_define");
        // Numbers carry the type id, so each run's define, suppliers and model get numbers that
        // differ from earlier runs.
        define.set("number", "PD-" + typeId);
        define.set("prioritytype", typeId);
        define.set("elementobject", "bd_supplier");
        define.set("elementname", "供应商");
        for (int i = 0; i < 3; i++) {
            DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
            supplier.set("number", "S" + i + "-" + typeId);
            SaveServiceHelper.save(new DynamicObject[] {supplier});
            s[i] = supplier.getLong("id");
            // Only the first two suppliers get level rows: s[0] gets 3 - 0 = 3 and s[1] gets 3 - 1
            // = 2, while s[2] has no level.
            if (i < 2) {
                DynamicObject level = define.getDynamicObjectCollection("entryentity").addNew();
                level.set("dataid", s[i]);
                level.set("prioritylevel", 3 - i);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {define});
        BaseView model = Host.openForm("msplan_priority_model");
        model.getModel().setValue("number", "PM-" + typeId);
        // Row index -1 targets a header field rather than an entry row.
        model.f7Select("demandbill", -1, "pm_purapplybill");
        model.f7Select("prioritytype", -1, typeId);
        String[] fields = {"entryentity.supplier", "entryentity.billdate", "entryentity.qty"};
        for (int i = 0; i < fields.length; i++) {
            // Entry row i gets the i-th field path, in the same order as the type's supplier, date
            // and quantity rules.
            model.getModel().setValue("fieldflag", fields[i], i);
        }
        return save(model, "save");
    }

    /** Rows 0-4: supplier, date (day), quantity. */
    static final Object[][] ROWS = {{1, 2, 10}, {0, 5, 5}, {2, 1, 7}, {0, 5, 20}, {0, 20, 1}};

    /**
     * Builds a fresh list on each call: one map per ROWS entry, all on bill 100, entry ids 200 +
     * i, the supplier id looked up from s, the date as epoch millis and the quantity as
     * BigDecimal.
     */
    static List<Map<String, Object>> parameters() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < ROWS.length; i++) {
            Map<String, Object> row = new HashMap<>();
            row.put("BILLID", 100L);
            row.put("BILLENTRYID", 200L + i);
            row.put(SUPPLIER, s[(Integer) ROWS[i][0]]);
            // The date is stored as a long; the DataSet check turns it back into a Date.
            row.put(DATE, day((Integer) ROWS[i][1]).getTime());
            row.put(QTY, new BigDecimal((Integer) ROWS[i][2]));
            list.add(row);
        }
        return list;
    }

    @Test
    void demandRowsAreOrderedAndWeighedByTheModelsRulesLevelsAndValidity() {
        long modelId = model();
        List<Map<String, Object>> parameters = parameters();
        // Trace: rows 1, 3 and 4 have the level-3 supplier; among them day 5 comes before day 20,
        // and on day 5 quantity 20 (row 3) beats 5 (row 1). Then come row 0 (level 2) and row 2
        // (no level), giving 203, 201, 204, 200, 202.
        assertEquals(List.of(203L, 201L, 204L, 200L, 202L), PriorityCalculationHelper.calPlanPriorityModel(modelId, parameters)
            .stream().map(r -> r.get("BILLENTRYID")).collect(Collectors.toList()));
        // Plain weights are the supplier levels per row, in the caller's row order: row 0 gets 2,
        // rows 1, 3 and 4 get 3, and row 2, without a level, gets 0.
        assertEquals(List.of(2, 3, 0, 3, 3), PriorityCalculationHelper.calPlanPriorityWeight(modelId, parameters));
        // With validity: row 4 (day 20) falls out of the supplier rule and ranks by date below the unranked supplier.
        assertEquals(List.of(2, 3, 1, 4, 0), PriorityCalculationHelper.calcPriorityWeightBySort(modelId, parameters()));
        // The weights pair with the caller's rows, which keep their order and values.
        List<Map<String, Object>> weighed = parameters();
        // Called only to check its effect on the passed list, since the result is not kept.
        PriorityCalculationHelper.calcPriorityWeightBySort(modelId, weighed);
        // parameters() builds an equal new list, so equality shows the weighed list was neither
        // reordered nor altered.
        assertEquals(parameters(), weighed);

        List<Object[]> data = new ArrayList<>();
        for (Map<String, Object> r : parameters) {
            data.add(new Object[] {r.get("BILLENTRYID"), r.get(SUPPLIER), new java.util.Date((Long) r.get(DATE)), r.get(QTY)});
        }
        // The same five rows as a DataSet with Long, Long, Date and BigDecimal columns;
        // sortByDataSet must return the order calPlanPriorityModel gave.
        DataSet demand = Algo.create("test").createDataSet(data, new RowMeta(new String[] {"BILLENTRYID", SUPPLIER, DATE, QTY},
            new DataType[] {DataType.LongType, DataType.LongType, DataType.DateType, DataType.BigDecimalType}));
        List<Long> sorted = new ArrayList<>();
        for (Row r : PriorityCalculationHelper.sortByDataSet(modelId, demand)) {
            sorted.add(r.getLong("BILLENTRYID"));
        }
        assertEquals(List.of(203L, 201L, 204L, 200L, 202L), sorted);
    }
}
