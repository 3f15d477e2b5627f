/*
 * Seeds preset report extension models and a bill field transfer, runs the history repair service
 * and the data upgrade, then reloads the models to see what changed. The repair test links a
 * model's data source to the saved transfer through matchdimensions_id. It expects field match
 * rows to be built from that transfer and missing column parameters to be filled. The upgrade test
 * expects a repeated non-preset column to be dropped. Both tests depend on the fixed ids passed to
 * presetModel.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.service.upgrade.ReportExtHisDataUpgradeService;

/** Report extension models of earlier versions: the history repair of the preset models and the upgrade of their columns. */
class ReportExtModelHisDataTest {

    /** A model with a preset id (the repair and the upgrade know the preset models by id). */
    static DynamicObject presetModel(long id, String reportEntity) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("msplan_reportextmodel");
        model.set("id", id);
        model.set("number", "PRESET-" + id);
        model.set("reportentity_id", reportEntity);
        return model;
    }

    /**
     * Appends a column row to the model's column entry and returns it. fieldname just repeats the
     * number. issyssetfield marks a preset column, and the repair and upgrade handle those
     * differently from the others.
     */
    static DynamicObject column(DynamicObject model, String number, String params, boolean preset) {
        DynamicObject column = model.getDynamicObjectCollection("columnentryentity").addNew();
        column.set("fieldnumber", number);
        column.set("fieldname", number);
        column.set("fieldparam_tag", params);
        column.set("issyssetfield", preset);
        return column;
    }

    /**
     * Reads one field from every row in entry order, so assertions can compare whole column lists.
     */
    static List<String> values(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void repairingTheHistoryFillsMatchRowsFromTheFieldTransferAndMissingColumnParameters() {
        // The transfer's source bill is the same as the data source's extentity_id below. The
        // nanoTime suffix gives each run its own number.
        DynamicObject transfer = BusinessDataServiceHelper.newDynamicObject("mrp_billfieldtransfer");
        transfer.set("number", "BT-" + System.nanoTime());
        transfer.set("srcbill_id", "pm_purorderbill");
        // Three transfer rows: a full destination/source pair, a row with only a source name and
        // an expression, and a row with every value null. The assertions expect match rows for the
        // first two only.
        String[][] lines = {{"material", "物料", "billentry.material", "物料", null}, {null, null, null, "数量", "{\"expression\":\"qty * 2\"}"},
            {null, null, null, null, null}};
        for (String[] line : lines) {
            DynamicObject row = transfer.getDynamicObjectCollection("entryentity").addNew();
            row.set("destfieldflag", line[0]);
            row.set("destfieldname", line[1]);
            row.set("sourcefieldflag", line[2]);
            row.set("sourcefieldname", line[3]);
            row.set("calculatetext", line[3]);
            row.set("calculateexc_tag", line[4]);
        }
        SaveServiceHelper.save(new DynamicObject[] {transfer});
        DynamicObject model = presetModel(1759389934193566720L, "pdm_bombatch_back");
        DynamicObject source = model.getDynamicObjectCollection("entryentity").addNew();
        source.set("dsnumber", "DS_001");
        source.set("extentity_id", "pm_purorderbill");
        // The data source points at the transfer by its primary key; the repair reaches the
        // transfer rows through this link.
        source.set("matchdimensions_id", transfer.getPkValue());
        // The three columns cover three parameter cases: a preset column with none, a preset
        // column with an empty JSON object, and a non-preset column that already has parameters.
        column(model, "material", null, true);
        column(model, "qty", "{}", true);
        column(model, "memo", "{\"fieldtype\":\"A\"}", false);
        // A second preset model with its own id and no data source, to show that the column repair
        // is not limited to the model linked to a transfer.
        DynamicObject total = presetModel(1754285651630507008L, "pdm_bombatch_totalforward");
        column(total, "material", null, true);
        SaveServiceHelper.save(new DynamicObject[] {model, total});

        // execUpdate must hand back an empty string for the run to count as passed.
        assertEquals("", DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IReportExtModelHisDataUpdate", "execUpdate"));
        DynamicObject repaired = BusinessDataServiceHelper.loadSingle(model.getPkValue(), "msplan_reportextmodel");
        DynamicObjectCollection matches = repaired.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("fieldmatchentry");
        // The first match row takes its source number from the destination flag, the second from
        // the expression JSON. The all-null transfer row adds no match row.
        assertEquals(List.of("material", "{\"expression\":\"qty * 2\"}"), values(matches, "srcfieldnumber"));
        assertEquals("billentry.material", matches.get(0).getString("targetfieldnumber"));
        assertEquals(List.of("1", "0"), values(matches, "matchconverttype"));
        assertEquals(List.of("DS_001", "DS_001"), values(matches, "matchdsnumber"));
        DynamicObjectCollection columns = repaired.getDynamicObjectCollection("columnentryentity");
        // The preset material column had no parameters and now names bd_material. The preset qty
        // column gets fieldtype B. The non-preset memo column keeps its text unchanged.
        assertEquals("bd_material", JSON.parseObject(columns.get(0).getString("fieldparam_tag")).getString("entityobject"));
        assertEquals("B", JSON.parseObject(columns.get(1).getString("fieldparam_tag")).getString("fieldtype"));
        assertEquals("{\"fieldtype\":\"A\"}", columns.get(2).getString("fieldparam_tag"));
        assertEquals("bd_material", JSON.parseObject(BusinessDataServiceHelper.loadSingle(total.getPkValue(), "msplan_reportextmodel")
            .getDynamicObjectCollection("columnentryentity").get(0).getString("fieldparam_tag")).getString("entityobject"));
    }

    @Test
    void theUpgradeRemovesNonPresetColumnsThatRepeatAPresetColumnOfTheModel() {
        // One preset qty column, a non-preset copy with the same number and parameters, and a
        // non-preset memo column.
        DynamicObject model = presetModel(1754286130653578240L, "pdm_bombatch_back");
        column(model, "qty", "{\"fieldtype\":\"B\"}", true);
        column(model, "qty", "{\"fieldtype\":\"B\"}", false);
        column(model, "memo", "{\"fieldtype\":\"A\"}", false);
        SaveServiceHelper.save(new DynamicObject[] {model});

        // Runs the upgrade service through the host with no SQL text.
        UpgradeResult result = Host.upgrade(ReportExtHisDataUpgradeService.class.getName(), "1.0", "scm", "msplan_reportext.sql", null);
        assertTrue(result.isSuccess());
        // Waits for the thread pools, with 10000 as the limit, before reloading, so any work the
        // upgrade handed to them is done.
        assertTrue(ThreadPools.awaitAll(10000));
        DynamicObjectCollection columns = BusinessDataServiceHelper.loadSingle(model.getPkValue(), "msplan_reportextmodel")
            .getDynamicObjectCollection("columnentryentity");
        // Only the non-preset duplicate of qty is gone. The preset qty stays first, and memo
        // survives because its number repeats nothing.
        assertEquals(List.of("qty", "memo"), values(columns, "fieldnumber"));
        assertEquals(List.of(true, false), columns.stream().map(c -> c.getBoolean("issyssetfield")).collect(Collectors.toList()));
    }
}
