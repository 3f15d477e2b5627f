/*
 * Saves a priority type with two rows and three priority definitions that point at that type or at
 * type id 0. It then runs the priority upgrade with a script that first turns null element names
 * blank, and checks which names were filled. Only the definition whose element object matches a
 * type row's entity, bd_supplier, gets that row's name.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import static kd.mpscmm.msplan.mrp.formplugin.PriorityTypeEditTest.newType;
import static kd.mpscmm.msplan.mrp.formplugin.PriorityTypeEditTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/** The upgrade that fills blank element names of priority definitions from their type's rows. */
class PriorityUpgradeServiceTest {

    /**
     * Saves a definition for the type and element object and returns its id. The number joins both
     * values, so each call gets its own.
     */
    static long define(long typeId, String elementObject) {
        DynamicObject define = BusinessDataServiceHelper.newDynamicObject("msplan_priority_define");
        define.set("number", "PD-" + typeId + elementObject);
        define.set("prioritytype", typeId);
        define.set("elementobject", elementObject);
        SaveServiceHelper.save(new DynamicObject[] {define});
        return define.getLong("id");
    }

    static String elementName(long defineId) {
        return BusinessDataServiceHelper.loadSingle(defineId, "msplan_priority_define").getString("elementname");
    }

    @Test
    void theUpgradeFillsBlankElementNamesFromTheTypesEntityRows() {
        long typeId = save(newType(new Object[] {"数量", "0", null, "1"}, new Object[] {"供应商", "2", "bd_supplier", null}), "save");
        long supplier = define(typeId, "bd_supplier");
        long material = define(typeId, "bd_material");
        long noType = define(0, "bd_supplier");

        // The SQL sets null element names to a single space, so all three definitions start blank.
        UpgradeResult result = Host.upgrade(PriorityUpgradeService.class.getName(), "1.0", "scm", "msplan_pdefine_elementname.sql",
            "UPDATE t_msplan_pdefine SET felementname = ' ' WHERE felementname IS NULL");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        assertEquals("供应商", elementName(supplier));
        // No type row names bd_material, and type id 0 has no rows, so both names stay a single
        // space.
        assertEquals(" ", elementName(material));
        assertEquals(" ", elementName(noType));
    }
}
