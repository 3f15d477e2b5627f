/*
 * Each test builds a fresh organisation with Org, saves planned orders of chosen types, and calls
 * IPlanOrderDropService through the dispatcher. It then reads back the target bills by their
 * source id, along with the planned orders and drop logs. Org's field initialisers save master
 * data in dependency order. Its constructor adds the unit conversion, the bill numbering and the
 * drop configuration that maps order types to target entities. The tests vary the configuration's
 * batch size and optional control algorithm.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import static kd.mpscmm.msplan.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Dropping planned orders into downstream bills and cancelling a drop, through the registered service. */
class PlanOrderDropServiceTest {
    /**
     * Shared counter that keeps tags and bill numbers distinct when Org instances or orders are
     * created close together.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** One org with its units, materials, production info, route and drop configuration. */
    static class Org {
        /**
         * nanoTime modulo 1,000,000 plus the counter, e.g. D482913-3; every master data number of
         * this Org is built from it.
         */
        final String tag = "D" + System.nanoTime() % 1000000 + "-" + SEQ.incrementAndGet();
        final long org = save("bos_org", "number", tag).getLong("id");
        final long pcs = save("bd_measureunits", "number", tag + "pcs", "precision", 2).getLong("id");
        final long box = save("bd_measureunits", "number", tag + "box").getLong("id");
        final long material = save("bd_material", "number", tag + "M1", "baseunit", pcs).getLong("id");
        /**
         * No production info is saved for bare, so a drop of it fails.
         */
        final long bare = save("bd_material", "number", tag + "M2", "baseunit", pcs).getLong("id");
        final long supplier = save("bd_supplier", "number", tag + "S").getLong("id");
        final long warehouse = save("bd_warehouse", "number", tag + "W").getLong("id");
        final long location = save("bd_location", "number", tag + "L", "warehouse", warehouse).getLong("id");
        /**
         * Production info ties the material to this org with an inbound warehouse and location,
         * which the drop copies into the target row.
         */
        final long mftInfo = save("bd_materialmftinfo", "masterid", material, "createorg", org, "inwarorg", org,
            "inwarehouse", warehouse, "inwarelocation", location).getLong("id");
        /**
         * Route and programme are looked up by the drop: the route for type A rows, the programme
         * for type D rows.
         */
        final long route = save("pdm_route", "number", tag + "R", "material", mftInfo, "createorg", org).getLong("id");
        final long programme = save("mpdm_programme", "number", tag + "G", "org", org, "material", material, "dept", org).getLong("id");
        final DynamicObject configure;

        Org(int batchQty, Object algoregister) {
            // One box equals 10 pcs, the base unit, so 3 boxes drop as a base quantity of 30.
            save("bd_multimeasureunit", "material", material, "measureunit", box, "numerator", 10, "denominator", 1);
            // Numbering rule so that production orders of this org get a billno starting with the
            // tag and a dash.
            save("bos_coderule", "bizobject", "pom_mftorder", "org", org, "prefix", tag + "-", "width", 4);
            configure = BusinessDataServiceHelper.newDynamicObject("msplan_dropconfigure");
            set(configure, "number", tag, "createorg", org, "status", "C", "batchqty", batchQty, "algoregister", algoregister);
            // Types A and D go to pom_mftorder and C to om_mftorder; type B has no row here.
            for (String[] row : new String[][] {{"A", "pom_mftorder"}, {"C", "om_mftorder"}, {"D", "pom_mftorder"}}) {
                set(configure.getDynamicObjectCollection("entryentity").addNew(), "ordertype", row[0], "targetentity", row[1]);
            }
            SaveServiceHelper.save(new DynamicObject[] {configure});
        }

        long order(String type, long material, int qty, Object supplier) {
            // Saved with billstatus C in unit box; qty counts boxes, and supplier may be null.
            return save("mrp_planorder", "billno", tag + "-P" + SEQ.incrementAndGet(), "billstatus", "C", "org", org,
                "proorpurorg", org, "ordertype", type, "material", material, "unit", box, "orderqty", qty,
                "supplier", supplier).getLong("id");
        }
    }

    static DynamicObject set(DynamicObject o, Object... values) {
        // values alternate field name and value, so an even count is expected; o is returned for
        // chaining.
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    static DynamicObject[] targets(String entity, long planOrderId) {
        // Target bills whose tree entry names the planned order as source bill.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter("treeentryentity.srcbillid", "=", planOrderId)});
    }

    static DynamicObject[] logs(long planOrderId) {
        return BusinessDataServiceHelper.load("mrp_dropplanorderlog", "id", new QFilter[] {new QFilter("planorderid", "=", planOrderId)});
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> drop(List<Long> ids, Map<Long, BigDecimal> qty) {
        // qty maps an order id to the quantity to drop. In these tests, orders missing from it, or
        // a null map, drop their whole quantity.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanOrderDropService",
            "dropPlanOrder", ids, "mrp_planorder", null, qty);
    }

    @Test
    void dropsOrdersOfTwoTypesIntoTheirBillsAndReportsTheOnesThatCannotGo() {
        // Batch size 2, with seven orders of which five are expected to succeed.
        Org o = new Org(2, null);
        long full = o.order("A", o.material, 2, null);
        long part = o.order("A", o.material, 5, null);
        long third = o.order("A", o.material, 1, null);
        long outsourced = o.order("C", o.material, 4, o.supplier);
        // Without a supplier, no conversion rule matches this outsourced order.
        long noSupplier = o.order("C", o.material, 4, null);
        long noMftInfo = o.order("A", o.bare, 1, null);
        long process = o.order("D", o.material, 1, null);
        // part drops only 3 of its 5 boxes.
        Map<Long, BigDecimal> qty = new HashMap<>(Map.of(part, new BigDecimal(3)));
        Map<String, Object> result = drop(Arrays.asList(full, part, third, outsourced, noSupplier, noMftInfo, process), qty);

        Map<Long, String> errors = (Map<Long, String>) result.get("error");
        // Success ids are deduplicated before comparing, so an id listed more than once still
        // passes.
        assertEquals(List.of(full, part, third, outsourced, process).stream().sorted().toList(),
            new ArrayList<>((List<Long>) result.get("success")).stream().distinct().sorted().toList());
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.get(noSupplier).contains("不存在匹配的转换规则"), errors.get(noSupplier));
        assertTrue(errors.get(noMftInfo).contains("无可用物料生产信息"), errors.get(noMftInfo));

        DynamicObject mo = targets("pom_mftorder", part)[0];
        assertTrue(mo.getString("billno").startsWith(o.tag + "-"), mo.getString("billno"));
        DynamicObject row = mo.getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(o.mftInfo, row.getLong("material_id"));
        assertEquals(o.material, row.getLong("materielmasterid_id"));
        assertEquals(o.route, row.getLong("processroute_id"));
        assertEquals(o.warehouse, row.getLong("warehouse_id"));
        assertEquals(o.location, row.getLong("location_id"));
        assertEquals(o.org, row.getLong("inwardept_id"));
        // qty 3 in boxes and baseqty 30 in pcs follow from the 10:1 conversion.
        assertEquals(0, new BigDecimal(3).compareTo(row.getBigDecimal("qty")));
        assertEquals(o.pcs, row.getLong("baseunit_id"));
        assertEquals(0, new BigDecimal(30).compareTo(row.getBigDecimal("baseqty")));
        DynamicObject processMo = targets("pom_mftorder", process)[0];
        assertTrue(processMo.getString("billno").startsWith(o.tag + "-"), processMo.getString("billno"));
        DynamicObject processRow = processMo.getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(o.programme, processRow.getLong("programme_id"));
        assertEquals(o.org, processRow.getLong("producedept_id"));
        DynamicObject om = targets("om_mftorder", outsourced)[0];
        // om_mftorder has no numbering rule with the tag, so only the number's length is checked.
        assertEquals(30, om.getString("billno").length());
        assertEquals(o.supplier, om.getLong("supplier_id"));

        DynamicObject p = load("mrp_planorder", part);
        // Partly dropped: dropstatus C, billstatus stays C, and dropqty records the 3 dropped.
        assertEquals("C", p.getString("dropstatus"));
        assertEquals("C", p.getString("billstatus"));
        assertEquals(0, new BigDecimal(3).compareTo(p.getBigDecimal("dropqty")));
        DynamicObject f = load("mrp_planorder", full);
        // Fully dropped: both statuses become D and droptime is set.
        assertEquals("D", f.getString("dropstatus"));
        assertEquals("D", f.getString("billstatus"));
        assertTrue(f.getDate("droptime") != null);
        // Despite the batch size of 2, third gets exactly one bill.
        assertEquals(1, targets("pom_mftorder", third).length);
        assertEquals("D", logs(third)[0].getString("dropstatus"));
        assertEquals(mo.getLong("id"), logs(part)[0].getLong("targetorderid"));
        // A failed order still gets a log, with dropstatus E.
        assertEquals("E", logs(noMftInfo)[0].getString("dropstatus"));
    }

    @Test
    void cancellingADropReversesTheOrderAndMarksItsLog() {
        // Batch size 100 keeps every order in one batch.
        Org o = new Org(100, null);
        long order = o.order("A", o.material, 2, null);
        drop(List.of(order), null);
        // Cancel takes the target bill ids, not the planned order ids.
        DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanOrderDropService", "canelDropPlanOrder",
            List.of(targets("pom_mftorder", order)[0].getLong("id")), "mrp_planorder");
        DynamicObject p = load("mrp_planorder", order);
        // Reversal returns dropqty to zero and dropstatus to A, leaves billstatus C, and turns the
        // log's status to C.
        assertEquals(0, p.getBigDecimal("dropqty").signum());
        assertEquals("A", p.getString("dropstatus"));
        assertEquals("C", p.getString("billstatus"));
        assertEquals("C", logs(order)[0].getString("dropstatus"));
    }

    @Test
    void aConfiguredDropControlSavesByItsOperationAndGetsEachOrdersOwnBill() {
        // Control algorithm registered by implementation class and attached to the drop
        // configuration.
        long control = save("mrp_algoregister", "number", "ctrl" + SEQ.incrementAndGet(),
            "algoimpletcalss", "kd.bos.standin.DropDataCtrl").getLong("id");
        Org o = new Org(100, control);
        long a = o.order("A", o.material, 1, null);
        long b = o.order("A", o.material, 1, null);
        drop(List.of(a, b), null);
        // Both orders share one batch, yet each gets its own bill, saved with billstatus B, and
        // its own schedule text of entity and number.
        for (long id : new long[] {a, b}) {
            DynamicObject mo = targets("pom_mftorder", id)[0];
            assertEquals("B", mo.getString("billstatus"));
            assertEquals("pom_mftorder " + mo.getString("billno"), load("mrp_planorder", id).getString("schedule"));
        }
    }

    @Test
    void aLaterOrderTypesWriteBackLeavesTheOrdersOfAnEarlierOne() {
        long control = save("mrp_algoregister", "number", "ctrl" + SEQ.incrementAndGet(),
            "algoimpletcalss", "kd.bos.standin.DropDataCtrl").getLong("id");
        Org o = new Org(100, control);
        long production = o.order("A", o.material, 1, null);
        long outsourced = o.order("C", o.material, 1, o.supplier);
        drop(List.of(production, outsourced), null);
        // Each order keeps the write-back of its own target entity; the outsourced type's
        // write-back does not overwrite the production one.
        assertEquals("pom_mftorder " + targets("pom_mftorder", production)[0].getString("billno"),
            load("mrp_planorder", production).getString("schedule"));
        assertEquals("om_mftorder " + targets("om_mftorder", outsourced)[0].getString("billno"),
            load("mrp_planorder", outsourced).getString("schedule"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aGivenRuleDropsTheOrdersItsConditionTakes() {
        Org o = new Org(100, null);
        // Type B with a supplier; the configuration has no type B row, so the rule id passed below
        // decides the target.
        long purchase = o.order("B", o.material, 6, o.supplier);
        long production = o.order("A", o.material, 1, null);
        // Arguments: ids, source entity, the drop configuration object, null, and the rule id.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
            "IPlanOrderDropService", "batchDropPlanOrder", List.of(purchase, production), "mrp_planorder", o.configure, null, 1100301L);
        assertEquals(List.of(purchase), result.get("success"));
        // The production order is refused, with an error naming the rule 计划订单-采购申请单.
        assertTrue(((Map<Long, String>) result.get("error")).get(production).contains("转换规则“计划订单-采购申请单”"));
        DynamicObject apply = BusinessDataServiceHelper.load("pm_purapplybill", "id",
            new QFilter[] {new QFilter("entryentity.srcbillid", "=", purchase)})[0];
        // The purchase requisition keeps the order's org, and its row keeps the supplier and the 6
        // ordered.
        assertEquals(o.org, apply.getLong("org_id"));
        DynamicObject row = apply.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(o.supplier, row.getLong("supplier_id"));
        assertEquals(0, new BigDecimal(6).compareTo(row.getBigDecimal("qty")));
    }
}
