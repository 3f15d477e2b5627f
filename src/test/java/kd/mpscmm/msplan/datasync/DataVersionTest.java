/*
 * Drives the data-version bill, its list, the progress form, the history-clear dialog and the data
 * report through the Host harness, and checks the sync service's results in the database and
 * through service calls. Each test builds its own Fixture with a unique suffix, so numbers,
 * filters and snapshot rows of different tests never match one another. Syncs run on a thread
 * pool, so tests wait on awaitRuns before reading history. History rows are read newest first, and
 * statuses() joins each row's sync and active status into a two-letter code such as "SA".
 */
package kd.mpscmm.msplan.datasync;

import static kd.mpscmm.msplan.TestData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.Host;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService;

/** Data versions: settings on the bill, sync runs, stop, history clean-up, the reports and snapshot reads. */
class DataVersionTest {
    /**
     * Combined with nanoTime in the fixture suffix, so two fixtures built in the same JVM always
     * get different suffixes.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    /**
     * Route for direct reads of snapshot tables and direct updates of history rows.
     */
    private static final DBRoute SCM = new DBRoute("scm");

    /** A supplier, materials M7-u-1/2, audited bill Pu-1 (M7-u-1, qty 5, deliveries 2 + 3), unaudited Pu-2, and two settings. */
    private static final class Fixture {
        /**
         * nanoTime mod 1_000_000 plus the counter, for example "123456-1" for the first fixture;
         * every number, name and filter value below carries it.
         */
        final String u = System.nanoTime() % 1_000_000 + "-" + SEQ.incrementAndGet();
        DynamicObject m1;
        DynamicObject p1;
        DynamicObject billSetting;
        DynamicObject materialSetting;

        Fixture() {
            // The supplier is set on both bills, so the bill sync also pulls in supplier rows.
            DynamicObject supplier = save("bd_supplier", "number", "S" + u, "name", "供应商" + u);
            m1 = save("bd_material", "number", "M7-" + u + "-1", "name", "物料1");
            save("bd_material", "number", "M7-" + u + "-2", "name", "物料2");
            // p1 has status "C" and p2 "A"; the bill setting filters on status "C" and on number
            // "P" + u, and the sync tests expect only p1 in the snapshot.
            p1 = bill("P" + u + "-1", "C", supplier);
            bill("P" + u + "-2", "A", supplier);
            // Two filter rows joined by a comma, followed by the three column fields of the
            // setting's entry.
            billSetting = setting("SB" + u, "pm_purorderbill", row("billstatus", "67", "C") + "," + row("billno", "60", "P" + u),
                "billno", "billentry.material", "billentry.qty");
            // The material field is set after setting() has saved, so the object is saved once
            // more.
            billSetting.set("materialfield", "billentry.material");
            save(billSetting);
            // Filters materials by number "M7-" + u, which matches both fixture materials, as the
            // count of 2 in the sync test shows.
            materialSetting = setting("SM" + u, "bd_material", row("number", "60", "M7-" + u), "number", "name");
        }

        /**
         * Builds one filterRow JSON object by string concatenation; values are not escaped, so
         * they must not contain quotes.
         */
        String row(String field, String compare, String value) {
            return "{\"fieldName\":\"" + field + "\",\"compareType\":\"" + compare + "\",\"value\":[{\"value\":\"" + value + "\"}]}";
        }

        /**
         * Saves a bill with one entry row for m1, quantity 5, and two delivery rows of 2 and 3;
         * snapshot counts of 1 bill, 1 entry and 2 deliveries follow from this.
         */
        DynamicObject bill(String no, String status, DynamicObject supplier) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
            bill.set("billno", no);
            bill.set("billstatus", status);
            bill.set("supplier", supplier);
            DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
            row.set("material", m1);
            row.set("qty", new BigDecimal(5));
            row.getDynamicObjectCollection("deliveryentry").addNew().set("deliveryqty", new BigDecimal(2));
            row.getDynamicObjectCollection("deliveryentry").addNew().set("deliveryqty", new BigDecimal(3));
            return save(bill);
        }

        /**
         * Saves the header with its entity type and filter first, then adds one entry row per
         * column field and saves again.
         */
        DynamicObject setting(String no, String entity, String filterRows, String... cols) {
            DynamicObject s = save("msplan_ds_settings", "number", no, "name", no, "entitytype", entity,
                "filtervalue_tag", "{\"filterRow\":[" + filterRows + "]}");
            for (String col : cols) {
                s.getDynamicObjectCollection("entryentity").addNew().set("field", col);
            }
            return save(s);
        }

        /** A saved version with both settings picked (audited when asked). */
        BaseView version(boolean audited) {
            BaseView v = Host.openForm("msplan_ds_version");
            v.getModel().setValue("number", "V" + u);
            v.getModel().setValue("name", "版本" + u);
            v.f7Select("datasyncselector", -1, billSetting.getPkValue(), materialSetting.getPkValue());
            v.itemClick("bar_save");
            if (audited) {
                v.itemClick("bar_submit");
                v.itemClick("bar_audit");
            }
            return v;
        }
    }

    /**
     * Primary key of the form's current data entity, valid once the bill has been saved.
     */
    private static Object pk(BaseView v) {
        return v.getModel().getDataEntity().getPkValue();
    }

    /** Starts a sync from the bill and waits for it; returns the progress form. */
    private static BaseView syncFromBill(BaseView v) {
        // The progress form is taken right after the click, before the run finishes.
        v.itemClick("bar_executedatasync");
        BaseView progress = v.lastShownForm();
        awaitRuns();
        return progress;
    }

    private static void awaitRuns() {
        // Waits up to 60 seconds for every pool task and fails the test if any is still running.
        assertTrue(ThreadPools.awaitAll(60_000));
    }

    /** The version's history, newest first. */
    private static List<DynamicObject> history(Object pk) {
        // Copied into a list so callers can index it while the loaded collection stays untouched.
        return new ArrayList<>(BusinessDataServiceHelper.loadSingle(pk, "msplan_ds_version").getDynamicObjectCollection("hisentity"));
    }

    private static String statuses(Object pk) {
        // For example "SA,SB" for two runs: the newest first, each as sync status letter then
        // active status letter.
        return history(pk).stream().map(h -> h.getString("syncstatus") + h.getString("activestatus")).collect(Collectors.joining(","));
    }

    /** Snapshot table -> row count of a history row, keyed by the source table. */
    private static Map<String, DynamicObject> tables(DynamicObject his) {
        // Keyed by syncentity, of the form "scm.<setting id>.<source table>"; toMap throws if a
        // run lists the same key twice.
        return his.getDynamicObjectCollection("tblsubentryentity").stream()
            .collect(Collectors.toMap(t -> t.getString("syncentity"), t -> t));
    }

    private static DynamicObject table(DynamicObject his, Object settingId, String source) {
        // Builds the key from the setting id; entries under id 0, such as the supplier table
        // pulled in by the bill, are read directly through tables().
        return tables(his).get("scm." + settingId + "." + source);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> service(String method, Object... args) {
        // Calls the data-sync service by name through dispatch; the returned map holds keys such
        // as ok, ec, em, id, desc and tableName.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMMCDataSyncService", method, args);
    }

    private static List<String> messages(BaseView v) {
        return v.getMessages().stream().map(BaseView.Message::text).collect(Collectors.toList());
    }

    /**
     * Selecting a grid row sets the row that later entry buttons, such as delete, activate or
     * clear, act on.
     */
    private static void select(BaseView v, String entry, int row) {
        ((EntryGrid) v.getControl(entry)).selectRows(row);
    }

    @Test
    void pickedSettingsDeletedRowsAndABlankRowKeepSelectorAndEntryInStep() {
        Fixture fx = new Fixture();
        BaseView v = Host.openForm("msplan_ds_version");
        v.getModel().setValue("number", "V" + fx.u);
        v.f7Select("datasyncselector", -1, fx.billSetting.getPkValue(), fx.materialSetting.getPkValue());
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        assertEquals(Set.of(fx.billSetting.getPkValue(), fx.materialSetting.getPkValue()),
            rows.stream().map(r -> r.getDynamicObject("settings").getPkValue()).collect(Collectors.toSet()));

        // The grid's row order is not fixed, so the bill setting's row index is found before it is
        // selected.
        int billRow = rows.get(0).getDynamicObject("settings").getPkValue().equals(fx.billSetting.getPkValue()) ? 0 : 1;
        select(v, "entryentity", billRow);
        // Deleting the grid row must also remove that setting from the multi-select selector.
        v.itemClick("bar_deleteentry");
        DynamicObjectCollection picked = v.getModel().getDataEntity().getDynamicObjectCollection("datasyncselector");
        assertEquals(1, picked.size());
        assertEquals(fx.materialSetting.getPkValue(), picked.get(0).getDynamicObject("fbasedataid").getPkValue());

        // a row without a setting must not break the save
        v.getModel().createNewEntryRow("entryentity");
        // The first save runs with the blank row present.
        v.itemClick("bar_save");
        // Picking both settings again, in reverse order, must leave two picks and one grid row per
        // setting besides the blank row.
        v.f7Select("datasyncselector", -1, fx.materialSetting.getPkValue(), fx.billSetting.getPkValue());
        v.itemClick("bar_save");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk(v), "msplan_ds_version");
        assertEquals(2, stored.getDynamicObjectCollection("datasyncselector").size());
        // Blank rows have no setting, so they are filtered out before comparing.
        assertEquals(Set.of(fx.billSetting.getPkValue(), fx.materialSetting.getPkValue()),
            stored.getDynamicObjectCollection("entryentity").stream().filter(r -> r.get("settings") != null)
                .map(r -> r.getDynamicObject("settings").getPkValue()).collect(Collectors.toSet()));
    }

    @Test
    void aBlankRowBreaksNeitherDeletingAnotherRowNorReopeningTheSelector() {
        Fixture fx = new Fixture();
        BaseView v = Host.openForm("msplan_ds_version");
        v.getModel().setValue("number", "V" + fx.u);
        v.f7Select("datasyncselector", -1, fx.billSetting.getPkValue(), fx.materialSetting.getPkValue());
        // The blank row is added before the delete, so the delete must cope with it.
        v.getModel().createNewEntryRow("entryentity");
        DynamicObjectCollection rows = v.getModel().getEntryEntity("entryentity");
        select(v, "entryentity", rows.get(0).getDynamicObject("settings").getPkValue().equals(fx.billSetting.getPkValue()) ? 0 : 1);
        v.itemClick("bar_deleteentry");
        DynamicObjectCollection picked = v.getModel().getDataEntity().getDynamicObjectCollection("datasyncselector");
        assertEquals(1, picked.size());
        assertEquals(fx.materialSetting.getPkValue(), picked.get(0).getDynamicObject("fbasedataid").getPkValue());

        // the selector is refilled from the grid (blank row included), then left without a pick
        v.itemClick("bar_showdatasyncselector");
        // Only the material setting survives the save, as the selector was reopened without
        // picking anything.
        v.itemClick("bar_save");
        DynamicObjectCollection stored = BusinessDataServiceHelper.loadSingle(pk(v), "msplan_ds_version").getDynamicObjectCollection("datasyncselector");
        assertEquals(1, stored.size());
        assertEquals(fx.materialSetting.getPkValue(), stored.get(0).getDynamicObject("fbasedataid").getPkValue());
    }

    @Test
    void aBaseDataTypeWithItsOwnSettingIsNotSyncedAgainWithoutItsFilter() {
        Fixture fx = new Fixture();
        BaseView v = fx.version(true);
        syncFromBill(v);
        DynamicObject his = history(pk(v)).get(0);
        // On failure the message lists the keys the run produced.
        assertNull(tables(his).get("scm.0.t_bd_material"), tables(his).keySet().toString());
        // The latest snapshot name for t_bd_material must be the material setting's table.
        assertEquals(table(his, fx.materialSetting.getPkValue(), "t_bd_material").getString("tablename"),
            service("queryLatestSnapTableName", pk(v), "scm", "t_bd_material").get("tableName"));
    }

    @Test
    void aSyncFromBillAndListCopiesEveryEntityIntoSnapshotTablesAndASecondStartIsRefused() {
        Fixture fx = new Fixture();
        // A draft version is enough to start a sync.
        BaseView v = fx.version(false);
        v.itemClick("bar_executedatasync");
        BaseView progress = v.lastShownForm();
        assertEquals("msplan_taskprogress", progress.getFormShowParameter().getFormId());
        // The progress form reports completion as soon as it opens.
        assertEquals(List.of("任务执行完成。"), messages(progress));
        // A second start while the run still holds the version lock is refused with error code
        // 10000.
        v.itemClick("bar_executedatasync");
        assertTrue(messages(v).contains("10000:版本被锁定，请释放版本锁后进行数据同步。"), messages(v).toString());
        awaitRuns();

        List<DynamicObject> his = history(pk(v));
        assertEquals(1, his.size());
        assertEquals("S", his.get(0).getString("syncstatus"));
        assertEquals("A", his.get(0).getString("activestatus"));
        // The run number is the version number plus "_1" for the first run.
        assertEquals("V" + fx.u + "_1", his.get(0).getString("sycnno"));
        Object bill = fx.billSetting.getPkValue();
        assertEquals(1, table(his.get(0), bill, "t_pm_purorderbill").getInt("datacount"));
        assertEquals(1, table(his.get(0), bill, "t_pm_purorderbillentry").getInt("datacount"));
        assertEquals(2, table(his.get(0), bill, "t_pm_purorderdelivery").getInt("datacount"));
        Object material = fx.materialSetting.getPkValue();
        // Both fixture materials match the "M7-" + u filter, and each has one localized row.
        assertEquals(2, table(his.get(0), material, "t_bd_material").getInt("datacount"));
        assertEquals(2, table(his.get(0), material, "t_bd_material_l").getInt("datacount"));
        String snapshot = table(his.get(0), bill, "t_pm_purorderbill").getString("tablename");
        // The snapshot table holds p1's bill number; the lambda returns the first row's fbillno,
        // or null when there is none.
        assertEquals("P" + fx.u + "-1", DB.query(SCM, "select fbillno from " + snapshot, rs -> rs.next() ? rs.getString(1) : null));
        assertNotNull(tables(his.get(0)).get("scm.0.t_bd_supplier"), "the bill's supplier is synced with it");
        // The service reports the same status as the history row.
        assertEquals("S", ((Map<?, ?>) service("queryDataSyncActionStatus", pk(v)).get("desc")).get("status"));

        // the lock was released: the list starts the next run
        ListView list = Host.openList("msplan_ds_version");
        list.select(pk(v));
        list.itemClick("bar_executedatasync");
        awaitRuns();
        // After the second run the newest row is "SA" and the earlier run turns "SB".
        assertEquals("SA,SB", statuses(pk(v)));

        // a click on the progress form opens the version
        progress.click("btnclick");
        // The shown bill parameter must point at this version.
        assertEquals(pk(v), ((kd.bos.bill.BillShowParameter) v.lastShownForm().getFormShowParameter()).getPkId());
    }

    @Test
    void aRunningSyncStopsFromBillAndListAndItsStatusSaysSo() {
        Fixture fx = new Fixture();
        BaseView v = fx.version(false);
        v.itemClick("bar_executedatasync");
        // Closing the progress form while the run is going refreshes the bill.
        v.lastShownForm().close();
        assertEquals("A", history(pk(v)).get(0).getString("syncstatus"), "the closed progress form refreshed the bill");
        // A second bill opened during the run gets a progress bar that is still running.
        ProgressBar bar = Host.openForm("msplan_ds_version", pk(v)).getControl("progressbarap");
        assertTrue(bar.isRunning(), "a bill opened during the run shows its progress");
        // The stop acts on the selected history row, here the newest.
        select(v, "hisentity", 0);
        v.itemClick("bar_stopdatasync");
        awaitRuns();
        // After the stop, one more tick shows 100 and the bar stops running.
        assertEquals(100, bar.tick().getProgress());
        assertFalse(bar.isRunning());
        String stopped = history(pk(v)).get(0).getString("syncstatus");
        // Both "C" and "F" are accepted, since the end state depends on where the run was when it
        // stopped.
        assertTrue(Set.of("C", "F").contains(stopped), stopped);
        Map<?, ?> desc = (Map<?, ?>) service("queryDataSyncActionStatus", pk(v)).get("desc");
        assertEquals(stopped, desc.get("status"));
        // The stopped run no longer holds the version lock.
        assertFalse(MMCDataSyncService.exist((Long) pk(v)));

        ListView list = Host.openList("msplan_ds_version");
        list.select(pk(v));
        list.itemClick("bar_executedatasync");
        // A stop clicked from the list right after the start must report success.
        list.itemClick("bar_stopdatasync");
        assertTrue(messages(list).contains("操作成功。"));
        awaitRuns();
        assertTrue(Set.of("C", "F").contains(history(pk(v)).get(0).getString("syncstatus")));
    }

    @Test
    void historyRunsAreClearedAndActivatedOnTheBillButNotWhenAuditedOrRunning() {
        Fixture fx = new Fixture();
        BaseView v = fx.version(false);
        // Three runs in a row, each awaited before the next starts.
        for (int i = 0; i < 3; i++) {
            syncFromBill(v);
        }
        v.itemClick("bar_refresh");
        // Only the newest run is "SA"; the two older ones are "SB".
        assertEquals("SA,SB,SB", statuses(pk(v)));

        select(v, "hisentity", 2);
        // Activating the oldest row moves "A" onto it and turns the newest into "B".
        v.itemClick("bar_activatestatus");
        assertEquals("SB,SB,SA", statuses(pk(v)));

        // clearing the middle run leaves the one active run alone
        String cleared = tables(history(pk(v)).get(1)).values().iterator().next().getString("tablename");
        select(v, "hisentity", 1);
        v.itemClick("bar_clearsyncdatas");
        awaitRuns();
        // The middle run turns "D" and its table is dropped, while the active oldest run stays
        // "SA".
        assertEquals("SB,SD,SA", statuses(pk(v)));
        assertFalse(DB.exitsTable(SCM, cleared));

        // The cleared middle row is still selected, so activation is refused.
        v.itemClick("bar_activatestatus");
        assertTrue(messages(v).contains("历史数据已被清空，不允许进行激活。"));

        // Registering the lock by hand makes the version look mid-sync; the finally block releases
        // it so later steps are not blocked.
        MMCDataSyncService.regist((Long) pk(v));
        try {
            select(v, "hisentity", 0);
            v.itemClick("bar_activatestatus");
            assertTrue(messages(v).contains("数据版本同步中，请等待本次同步完成再进行后续操作。"));
        } finally {
            MMCDataSyncService.releasLock((Long) pk(v));
        }
        // Once the version is audited, clearing is refused and the statuses stay unchanged.
        v.itemClick("bar_submit");
        v.itemClick("bar_audit");
        v.itemClick("bar_clearsyncdatas");
        assertTrue(messages(v).contains("数据已审核，不允许操作。"));
        assertEquals("SB,SD,SA", statuses(pk(v)));
    }

    @Test
    void theListClearsHistoryOlderThanTheDaysToKeep() {
        Fixture fx = new Fixture();
        BaseView v = fx.version(false);
        syncFromBill(v);
        syncFromBill(v);
        List<DynamicObject> his = history(pk(v));
        DynamicObject old = his.get(1);
        // Moves the older run's start back 10 days, so with 5 days to keep only that run is
        // cleared.
        DB.update(SCM, "update t_msplan_dv_hisentry set fstartdatetime = ? where fentryid = ?",
            new Object[] {new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000), old.getPkValue()});
        List<String> oldTables = tables(old).values().stream().map(t -> t.getString("tablename")).collect(Collectors.toList());

        ListView list = Host.openList("msplan_ds_version");
        list.select(pk(v));
        list.itemClick("bar_clearhisdatas");
        BaseView dialog = list.lastShownForm();
        assertEquals("msplan_ds_his_clear", dialog.getFormShowParameter().getFormId());
        dialog.getModel().setValue("cleardays", 5);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());

        his = history(pk(v));
        assertEquals("SA,SD", statuses(pk(v)));
        // The cleared run keeps its history row but loses its snapshot table rows, and its tables
        // are dropped.
        assertTrue(his.get(1).getDynamicObjectCollection("tblsubentryentity").isEmpty());
        assertTrue(oldTables.stream().noneMatch(t -> DB.exitsTable(SCM, t)));
        // The newer run's tables all still exist.
        assertTrue(tables(his.get(0)).values().stream().allMatch(t -> DB.exitsTable(SCM, t.getString("tablename"))));
    }

    @Test
    void theReportShowsTheSnapshotRowsAndTheCurrentRowsOfARun() {
        Fixture fx = new Fixture();
        BaseView v = fx.version(true);
        syncFromBill(v);
        // The quantity changes after the sync: the snapshot keeps 5 and the live bill holds 9.
        fx.p1.getDynamicObjectCollection("billentry").get(0).set("qty", new BigDecimal(9));
        save(fx.p1);

        // the data viewer of the run's bill setting opens the report on it
        v.itemClick("bar_refresh");
        select(v, "hisentity", 0);
        DynamicObjectCollection details = v.getModel().getEntryEntity("subentryentity");
        // Detail rows are found by setting, as their order is not fixed.
        int billRow = details.get(0).getDynamicObject("hissettings").getPkValue().equals(fx.billSetting.getPkValue()) ? 0 : 1;
        v.cellClick("subentryentity", "dataviewer", billRow);
        v.itemClick("bar_dataviewer");
        ReportView report = (ReportView) v.lastShownForm();
        List<Map<String, Object>> snapshot = ((ReportList) report.getControl("reportlistap")).getData();
        assertEquals(1, snapshot.size());
        assertEquals("P" + fx.u + "-1", snapshot.get(0).get("billno"));
        // The report returns quantities as strings, so they are compared by value.
        assertEquals(0, new BigDecimal((String) snapshot.get(0).get("billentry.qty")).compareTo(new BigDecimal(5)));
        List<Map<String, Object>> current = ((ReportList) report.getControl("srclistap")).getData();
        assertEquals(1, current.size());
        assertEquals(0, new BigDecimal((String) current.get(0).get("billentry.qty")).compareTo(new BigDecimal(9)));
        // The current-data list shows the material as its id string.
        assertEquals(String.valueOf(fx.m1.getPkValue()), current.get(0).get("billentry.material"));

        // The last client action must be a download of a file that is not empty.
        report.invokeOperation("exportnow");
        Object[] download = report.getClientActions().get(report.getClientActions().size() - 1);
        assertEquals("download", download[0]);
        assertTrue(new java.io.File((String) download[1]).length() > 0);

        // A report opened without a sync setting shows the prompt message and no rows.
        ReportView missing = Host.queryReport("msplan_ds_rpt", Map.of("dataversion", pk(v)));
        assertEquals(List.of("请选择同步设置。"), messages(missing));
        assertTrue(((ReportList) missing.getControl("reportlistap")).getData().isEmpty());

        // The other detail row holds the material setting; sorting by number makes the expected
        // order fixed.
        v.cellClick("subentryentity", "dataviewer", 1 - billRow);
        v.itemClick("bar_dataviewer");
        ReportView materials = (ReportView) v.lastShownForm();
        materials.sortColumn("number asc");
        assertEquals(List.of("M7-" + fx.u + "-1", "M7-" + fx.u + "-2"),
            ((ReportList) materials.getControl("reportlistap")).getData().stream().map(r -> r.get("number")).collect(Collectors.toList()));
    }

    @Test
    void callersReadTheSnapshotOfTheActiveRun() {
        // A draft version has no snapshot to read, so the query returns error code 10002.
        Fixture fx = new Fixture();
        BaseView draft = fx.version(false);
        syncFromBill(draft);
        assertEquals("10002", service("executeDataQuery", pk(draft), "pm_purorderbill", "billno", null).get("ec"));

        Fixture fy = new Fixture();
        BaseView v = fy.version(true);
        syncFromBill(v);
        // The bill number changes after the sync, yet every query below must still return the
        // snapshot's old number.
        fy.p1.set("billno", "changed-" + fy.u);
        save(fy.p1);
        DynamicObject his = history(pk(v)).get(0);

        assertEquals(List.of("P" + fy.u + "-1"), billNos(service("executeDataQuery", pk(v), "pm_purorderbill", "billno, billentry.qty", null)));
        assertEquals(List.of("P" + fy.u + "-1"), billNos(service("executeDataQueryWithHisVersion", pk(v), his.getPkValue(),
            "pm_purorderbill", "billno", null, null)));
        assertEquals(List.of("P" + fy.u + "-1"), billNos(service("executeDataQueryWithHisVersionAndSet", pk(v), his.getPkValue(),
            fy.billSetting.getPkValue(), "pm_purorderbill", "billno", null, "billno")));
        // The latest snapshot table for the bill's source table is this run's bill-setting table.
        assertEquals(table(his, fy.billSetting.getPkValue(), "t_pm_purorderbill").getString("tablename"),
            service("queryLatestSnapTableName", pk(v), "scm", "t_pm_purorderbill").get("tableName"));
    }

    /**
     * Checks the call succeeded (showing em on failure), then reads billno from the cached data
     * set named by id and closes it.
     */
    private static List<String> billNos(Map<String, Object> ret) {
        assertEquals(Boolean.TRUE, ret.get("ok"), String.valueOf(ret.get("em")));
        List<String> nos = new ArrayList<>();
        try (DataSet ds = Algo.getCacheDataSet((String) ret.get("id")).toDataSet(Algo.create("test"), false)) {
            for (Row row : ds) {
                nos.add(row.getString("billno"));
            }
        }
        return nos;
    }
}
