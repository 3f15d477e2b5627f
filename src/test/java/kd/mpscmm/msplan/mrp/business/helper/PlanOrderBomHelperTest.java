/*
 * Checks that expanding a planned order picks the BOM in force and fills the order's component and
 * co-product rows from it. Each test saves its own org, unit, materials, manufacturing info and
 * BOMs under a tag made from System.nanoTime(). It then builds an unsaved mrp_planorder and calls
 * PlanOrderBomHelper.getBOMAndBOMExpansion. The assertions read what that call wrote into the
 * order: the bom reference, the entryentity rows and the copentry rows. The first test pins the
 * quantity, date and supply-org arithmetic; the second pins BOM lookup by auxiliary property.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static kd.mpscmm.msplan.TestData.newObject;
import static kd.mpscmm.msplan.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Expanding the BOM in force onto a planned order. */
class PlanOrderBomHelperTest {
    /**
     * Milliseconds in one day, used to build whole-day dates and lead-time offsets.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Builds a pdm_mftbom for the parent material under the org and configured code, and adds one
     * row per Object[]. The BOM is saved before it is returned, so the helper under test can find
     * it and callers can read its id.
     */
    static DynamicObject bom(String tag, long org, long parent, long code, Object[]... rows) {
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        bom.set("number", tag);
        bom.set("materialid", parent);
        bom.set("createorg", org);
        bom.set("configuredcode", code);
        for (Object[] row : rows) {
            // A row whose first key starts with "cop" goes to the co-product collection; any other
            // row goes to the component entry. The first key of each row must therefore name its
            // collection.
            DynamicObject e = bom.getDynamicObjectCollection(((String) row[0]).startsWith("cop") ? "copentry" : "entry").addNew();
            // Each row is a flat list of field/value pairs, so it must have an even length, or
            // row[i + 1] throws.
            for (int i = 0; i < row.length; i += 2) {
                e.set((String) row[i], row[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {bom});
        return bom;
    }

    @Test
    void expandsTheComponentsAndCoProductsOfTheBomForTheOrdersConfiguredCode() {
        // The nanoTime tag keeps every saved number unique, so repeated runs against the same data
        // do not collide.
        String tag = "B" + System.nanoTime();
        long org = save("bos_org", "number", tag).getLong("id");
        long pcs = save("bd_measureunits", "number", tag + "pcs").getLong("id");
        long parent = save("bd_material", "number", tag + "P", "baseunit", pcs).getLong("id");
        long keyPart = save("bd_material", "number", tag + "C1", "baseunit", pcs).getLong("id");
        long fixed = save("bd_material", "number", tag + "C2", "baseunit", pcs).getLong("id");
        long coProduct = save("bd_material", "number", tag + "CP", "baseunit", pcs).getLong("id");
        long warehouse = save("bd_warehouse", "number", tag + "W").getLong("id");
        long supplier = save("bos_org", "number", tag + "S").getLong("id");
        save("bd_materialmftinfo", "masterid", parent, "createorg", org);
        // Only the key part gets a warehouse and a supply org of its own. The first test expects
        // these on the key-part row and the order's org on the other row.
        save("bd_materialmftinfo", "masterid", keyPart, "createorg", org, "iskeypart", true, "warehouse", warehouse,
            "supplyorgunitid", supplier);
        save("bd_materialmftinfo", "masterid", fixed, "createorg", org);
        // Turns on enableplanscope in the bos_appparameter record for the current request's org
        // before the expansion runs.
        save("bos_appparameter", "appid", "0MBBBZ1L5IAW", "org", RequestContext.get().getOrgId(),
            "params", "{\"enableplanscope\": true}");
        long other = save("bd_configuredcode", "number", tag + "Y").getLong("id");
        long wanted = save("bd_configuredcode", "number", tag + "X").getLong("id");
        // Cuts the current time down to a whole multiple of DAY (midnight UTC), so start plus 2 *
        // DAY compares exactly with the computed required date.
        Date start = new Date(System.currentTimeMillis() / DAY * DAY);
        // A second BOM for the same parent under a different configured code. The expansion must
        // skip it, so the fixed part's 1-per-unit row from this BOM must not appear.
        bom(tag + "-other", org, parent, other, new Object[] {"entrymaterialid", fixed, "entryqtynumerator", 1, "entryqtydenominator", 1});
        // Worked case for an order of 10: the key part has 2/1 per unit, 10 % scrap, 1 fixed scrap
        // and 2 days lead time. The fixed part uses quantity type "B" with 3. The co-product
        // yields 0.5 and is valid from a day before start to a day after.
        long bom = bom(tag, org, parent, wanted,
            new Object[] {"entrymaterialid", keyPart, "entryqtynumerator", 2, "entryqtydenominator", 1, "entryscraprate", 10,
                "entryfixscrap", 1, "entryleadtime", 2},
            new Object[] {"entrymaterialid", fixed, "entryqtytype", "B", "entryqtynumerator", 3, "entryqtydenominator", 1},
            new Object[] {"copentrymaterial", coProduct, "copentryqty", new BigDecimal("0.5"),
                "copentryvaliddate", new Date(start.getTime() - DAY), "copentryinvaliddate", new Date(start.getTime() + DAY)}).getLong("id");

        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mrp_planorder");
        order.set("material", parent);
        order.set("proorpurorg", org);
        order.set("orderqty", 10);
        order.set("startdate", start);
        order.set("unfoldbomdate", start);
        order.set("configuredcode", wanted);
        // Fills bom, entryentity and copentry on the order in place; the order is not saved at
        // this point.
        PlanOrderBomHelper.getBOMAndBOMExpansion(order);

        assertEquals(bom, order.getLong("bom_id"));
        DynamicObjectCollection rows = order.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        DynamicObject key = rows.get(0);
        assertEquals(keyPart, key.getLong("entrymaterial_id"));
        // Standard quantity = 10 × 2 / 1 = 20. compareTo is used so a differing BigDecimal scale
        // does not fail the check.
        assertEquals(0, new BigDecimal(20).compareTo(key.getBigDecimal("entrystandqty")));
        // Required quantity = standard 20 + loss 3 = 23.
        assertEquals(0, new BigDecimal(23).compareTo(key.getBigDecimal("entryrequireqty")));
        // Loss = 10 % of 20 (2) plus the fixed scrap of 1, giving 3.
        assertEquals(0, new BigDecimal(3).compareTo(key.getBigDecimal("entrylossqty")));
        // The required date is the order start moved forward by the 2-day lead time.
        assertEquals(new Date(start.getTime() + 2 * DAY), key.getDate("entryrequiredate"));
        assertEquals(supplier, key.getLong("entrysupplyorgunitid_id"));
        assertEquals(warehouse, key.getLong("entrywarehouse_id"));
        assertEquals(parent, key.getLong("entryparentmaterial_id"));
        assertTrue(key.getBoolean("iskeypart"));
        // With quantity type "B" the required quantity stays at 3 and is not multiplied by the
        // order quantity of 10.
        assertEquals(0, new BigDecimal(3).compareTo(rows.get(1).getBigDecimal("entryrequireqty")));
        // The fixed part has no supply org in its manufacturing info, so the row falls back to the
        // order's org.
        assertEquals(org, rows.get(1).getLong("entrysupplyorgunitid_id"));
        DynamicObjectCollection coProducts = order.getDynamicObjectCollection("copentry");
        assertEquals(1, coProducts.size());
        // Co-product total = 0.5 × order quantity 10 = 5. The row counts only because start lies
        // inside its validity window.
        assertEquals(0, new BigDecimal(5).compareTo(coProducts.get(0).getBigDecimal("copentryallqty")));
        // Saving the expanded order checks that the rows the helper wrote can be stored.
        SaveServiceHelper.save(new DynamicObject[] {order});
    }

    /**
     * The BOM carries color red and size M, while the order asks for red and size L. Only color is
     * marked as affecting the BOM, so the BOM must still be chosen.
     */
    @Test
    void anOrderWhoseAuxPropertyNoBomCarriesGetsTheBomOfItsBomDimensions() {
        String tag = "X" + System.nanoTime();
        long org = save("bos_org", "number", tag).getLong("id");
        long pcs = save("bd_measureunits", "number", tag + "pcs").getLong("id");
        DynamicObject parent = newObject("bd_material", "number", tag + "P", "baseunit", pcs);
        // Adds an auxiliary dimension "color" to the parent with isaffectbom set; size gets no
        // such entry.
        DynamicObject dimension = parent.getDynamicObjectCollection("auxptyentry").addNew();
        dimension.set("auxpty", "color");
        dimension.set("isaffectbom", true);
        long material = save(parent).getLong("id");
        long child = save("bd_material", "number", tag + "C", "baseunit", pcs).getLong("id");
        save("bd_materialmftinfo", "masterid", material, "createorg", org);
        save("bd_materialmftinfo", "masterid", child, "createorg", org);
        save("bos_appparameter", "appid", "0MBBBZ1L5IAW", "org", RequestContext.get().getOrgId(),
            "params", "{\"enableplanscope\": true}");
        // The BOM is saved with configured code 0, so the lookup can match it only through
        // material, org and auxiliary property.
        DynamicObject bom = bom(tag, org, material, 0L, new Object[] {"entrymaterialid", child, "entryqtynumerator", 1, "entryqtydenominator", 1});
        // The auxiliary property is set after the first save, so the BOM is saved a second time to
        // store it.
        bom.set("auxproperty", save("bd_auxproperty", "number", tag + "M", "value", "{\"color\":\"red\",\"size\":\"M\"}").getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {bom});

        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("mrp_planorder");
        order.set("material", material);
        order.set("proorpurorg", org);
        order.set("orderqty", 2);
        order.set("auxproperty", save("bd_auxproperty", "number", tag + "L", "value", "{\"color\":\"red\",\"size\":\"L\"}").getLong("id"));
        PlanOrderBomHelper.getBOMAndBOMExpansion(order);

        // The order's differing size must not stop the match, and the BOM's single component must
        // appear as the first row.
        assertEquals(bom.getLong("id"), order.getLong("bom_id"));
        assertEquals(child, order.getDynamicObjectCollection("entryentity").get(0).getLong("entrymaterial_id"));
    }
}
