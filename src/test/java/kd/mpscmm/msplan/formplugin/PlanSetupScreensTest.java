/*
 * Drives the planning set-up forms and lists through Host as a client would, then checks model
 * values, control state, messages and stored data. Shared helpers save entities from name/value
 * pairs, open lists with an app id, a parent form and custom parameters, collect row ids and
 * messages by kind, and open a base data field's picker with its listeners' filters applied. Tests
 * that need records create their own with generated numbers, so they do not depend on each other's
 * data. The plan scope init test alone changes a preset record with a fixed id, and it puts that
 * record's switch and status back in a finally block.
 */
package kd.mpscmm.msplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.mpscmm.common.consts.PlanScopeInitConst;

/** The planning set-up screens: plan scope init, plan programme, field dictionary, flex dimensions, resource registration, batch edit, templates. */
class PlanSetupScreensTest {

    /**
     * Appends a generated long id to the prefix, so numbers such as "O" plus the id digits do not
     * clash between tests or runs.
     */
    private static String uniq(String prefix) {
        return prefix + ID.genLongId();
    }

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // The varargs are read as name, value pairs: an odd length makes kv[i + 1] run past the
        // end, and a name that is not a String fails the cast.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        // Saved before returning, so callers can read the id and pk that the save assigned.
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** A list opened as the client does: from a parent form, in an app, with custom parameters (pairs). */
    private static ListView list(String entity, String appId, String parentFormId, Object... params) {
        ListShowParameter p = new ListShowParameter();
        // Form id and bill form id are both the entity, so the list opens bills of its own entity.
        p.setFormId(entity);
        p.setBillFormId(entity);
        p.setAppId(appId);
        // Tests pass null here to open the list with no parent form, which several list filters
        // below treat differently from a named parent.
        p.setParentFormId(parentFormId);
        for (int i = 0; i < params.length; i += 2) {
            // Custom parameters use the same name, value pairing as saved().
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        // The cast assumes Host opens a ListView for a ListShowParameter.
        return (ListView) Host.openForm(p);
    }

    private static List<Object> ids(ListView list) {
        // Primary keys of the rows the list currently shows, in row order.
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static List<String> messages(BaseView view, String kind) {
        // Keeps only messages of the given kind, such as "tip" or "success", in the order they
        // were shown, and returns their texts.
        return view.getMessages().stream().filter(m -> m.kind().equals(kind)).map(BaseView.Message::text)
            .collect(Collectors.toList());
    }

    /** The picker a base data field shows for a row, with the filters its listeners added. */
    private static ListView picker(BaseView view, String field, int row) {
        // Firing beforeF7Select runs the field's listeners for that row, and they leave their
        // filters in the event's custom QFilters rather than in the show parameter.
        BeforeF7SelectEvent e = ((BasedataEdit) view.getControl(field)).beforeF7Select(row);
        // Copying those filters into the list filter parameter makes the opened list show only
        // what the listeners allow, as the client would see it.
        e.getFormShowParameter().getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        return (ListView) Host.open(e.getFormShowParameter(), view);
    }

    private static long typeAScopes(long org) {
        // Counts plan scope records of type "A" whose creating org is the given org.
        return QueryServiceHelper.query("msplan_planscope", "id",
            new QFilter[] {new QFilter("createorg", "=", org), new QFilter("type", "=", "A")}).size();
    }

    @Test
    void planScopeInitRefusesOtherOperationsInitialisesAfterConfirmAndUninitialisesByShortCut() {
        // Four orgs: production, inventory, sales, and one that already owns a type "A" scope.
        // After init, each of the first two gets one scope, sales gets none, and the already
        // scoped org still has exactly one, so init does not add a second.
        long produce = saved("bos_org", "number", uniq("O"), "name", "工厂", "fisproduce", true).getLong("id");
        long stock = saved("bos_org", "number", uniq("O"), "name", "仓库", "fisinventory", true).getLong("id");
        long sales = saved("bos_org", "number", uniq("O"), "name", "销售", "fissale", true).getLong("id");
        long scoped = saved("bos_org", "number", uniq("O"), "name", "已有", "fisproduce", true).getLong("id");
        saved("msplan_planscope", "createorg_id", scoped, "number", uniq("S"), "type", "A");
        // The form opens on the preset instance, not on a new record, with status "A" and the
        // uninit button hidden.
        BaseView view = Host.openForm("msplan_planscopeinit");
        try {
            assertEquals(PlanScopeInitConst.PRE_INS_ID, view.getModel().getDataEntity().getPkValue());
            assertEquals("A", view.getModel().getValue("initstatus"));
            assertFalse(view.isVisible("uninit"));
            // The first client action is setShortCuts, which the shortcut event below depends on.
            assertEquals("setShortCuts", view.getClientActions().get(0)[0]);

            // Saving is refused with a tip, so the preset can change only through init and uninit.
            assertFalse(view.invokeOperation("save").isSuccess());
            assertEquals(List.of("计划范围参数初始化不允许扩展修改。"), messages(view, "tip"));

            view.itemClick("bar_init");
            // Init asks for confirmation first; only the Yes answer runs it.
            assertTrue(view.getConfirmMessage().startsWith("初始化后，计划范围参数将开启"));
            view.answerConfirm(MessageBoxResult.Yes);
            assertEquals(List.of("初始化成功。"), messages(view, "success"));
            assertEquals("B", view.getModel().getValue("initstatus"));
            DynamicObject init = BusinessDataServiceHelper.loadSingle(PlanScopeInitConst.PRE_INS_ID, "msplan_planscopeinit");
            assertTrue(init.getBoolean("enableplanscope"));
            // Init writes 13 control scope rows, and the eighth row points at mrp_planorder.
            assertEquals(13, init.getDynamicObjectCollection("ctrlscopeentry").size());
            assertEquals("mrp_planorder", init.getDynamicObjectCollection("ctrlscopeentry").get(7).getString("entity_id"));
            assertEquals(1, typeAScopes(produce));
            assertEquals(1, typeAScopes(stock));
            assertEquals(0, typeAScopes(sales));
            assertEquals(1, typeAScopes(scoped));

            // A second init shows no confirmation, only a failure tip, because status is already
            // "B".
            view.itemClick("bar_init");
            assertNull(view.getConfirmMessage());
            assertTrue(messages(view, "tip").contains("操作失败，计划范围参数已初始化。"));

            // The shortCuts custom event with this key list makes uninit visible; uninit then sets
            // status back to "A" and clears the stored switch.
            view.customEvent("", "shortCuts", "[17,18,79]");
            assertTrue(view.isVisible("uninit"));
            view.itemClick("uninit");
            assertEquals("A", view.getModel().getValue("initstatus"));
            assertFalse(BusinessDataServiceHelper.loadSingle(PlanScopeInitConst.PRE_INS_ID, "msplan_planscopeinit")
                .getBoolean("enableplanscope"));
        } finally {
            // The preset has a fixed id shared by every run, so its switch and status are reset
            // here even when an assertion fails. Scopes created by init are not removed.
            DynamicObject init = BusinessDataServiceHelper.loadSingle(PlanScopeInitConst.PRE_INS_ID, "msplan_planscopeinit");
            init.set("enableplanscope", false);
            init.set("initstatus", "A");
            SaveServiceHelper.save(new DynamicObject[] {init});
        }
    }

    @Test
    void planProgrammeQuotaPickersWriteNumberNameAndIdMandatoryFlagsFollowSwitchesAndIdsShowOnLoad() {
        String number = uniq("Q");
        // One enabled and one disabled quota scheme; the picker lists the first and leaves out the
        // second.
        DynamicObject scheme = saved("msbd_quotascheme", "number", number, "name", "配额", "enable", "1");
        DynamicObject disabled = saved("msbd_quotascheme", "number", uniq("Q"), "name", "停用", "enable", "0");
        BaseView view = Host.openForm("mrp_planprogram");
        view.click("outquotascheme");
        ListView picker = (ListView) view.lastShownForm();
        assertTrue(ids(picker).contains(scheme.getPkValue()));
        assertFalse(ids(picker).contains(disabled.getPkValue()));
        picker.pick(scheme.getPkValue());
        // A pick writes "number-name" into the text field and the pk into the separate id field.
        assertEquals(number + "-配额", view.getModel().getValue("outquotascheme"));
        assertEquals(scheme.getPkValue(), view.getModel().getValue("outquotaschemeid"));

        // Turning auto audit on and off makes auditordertype mandatory and then optional again.
        view.getModel().setValue("isautoauditplanbill", true);
        assertTrue(((FieldEdit) view.getControl("auditordertype")).isMustInput());
        view.getModel().setValue("isautoauditplanbill", false);
        assertFalse(((FieldEdit) view.getControl("auditordertype")).isMustInput());
        // appmode "B" makes prioritymodel mandatory, and advtype "B" makes advdays mandatory.
        view.getModel().setValue("appmode", "B");
        assertTrue(((FieldEdit) view.getControl("prioritymodel")).isMustInput());
        view.getModel().setValue("advtype", "B");
        assertTrue(((FieldEdit) view.getControl("advdays")).isMustInput());

        view.getModel().setValue("number", uniq("P"));
        // Saved directly through SaveServiceHelper, so no form save operation or its validation
        // runs.
        SaveServiceHelper.save(new DynamicObject[] {view.getModel().getDataEntity()});
        // After the scheme is renamed, the reopened programme shows the new name, so the
        // "number-name" text is rebuilt from the stored id on load.
        scheme.set("name", "新配额");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        BaseView reopened = Host.openForm("mrp_planprogram", view.getModel().getDataEntity().getPkValue());
        assertEquals(number + "-新配额", reopened.getModel().getValue("outquotascheme"));

        // Turning ispurquota on clears the scheme text to "" and its id to 0L.
        reopened.getModel().setValue("ispurquota", true);
        assertEquals("", reopened.getModel().getValue("outquotascheme"));
        assertEquals(0L, reopened.getModel().getValue("outquotaschemeid"));
    }

    @Test
    void fieldDictionaryListIsFilteredByAppAndParentForm() {
        String own = uniq("app");
        // Four field types, tagged "0", "mrp", "mps" and an app id that only this test uses.
        Object base = saved("msplan_fieldtype", "number", uniq("F"), "fieldtype", "0").getPkValue();
        Object mrp = saved("msplan_fieldtype", "number", uniq("F"), "fieldtype", "mrp").getPkValue();
        Object mps = saved("msplan_fieldtype", "number", uniq("F"), "fieldtype", "mps").getPkValue();
        Object mine = saved("msplan_fieldtype", "number", uniq("F"), "fieldtype", own).getPkValue();

        // In the mrp app with no parent form, the list shows the "0" and "mrp" types but neither
        // "mps" nor the test's own app.
        List<Object> rows = ids(list("msplan_fieldtype", "mrp", null));
        assertTrue(rows.containsAll(List.of(base, mrp)));
        assertFalse(rows.contains(mps) || rows.contains(mine));
        // Opened from mps_capability_assess, the list shows, of these four, only "mps"; other
        // stored rows are filtered out before comparing.
        assertEquals(List.of(mps), ids(list("msplan_fieldtype", "mrp", "mps_capability_assess")).stream()
            .filter(List.of(base, mrp, mps, mine)::contains).collect(Collectors.toList()));
        // Exact equality: in the test's own app, opened from bos_portal, the list shows that app's
        // type and nothing else.
        assertEquals(List.of(mine), ids(list("msplan_fieldtype", own, "bos_portal")));
        // The pom and msplan apps see all four types.
        assertTrue(ids(list("msplan_fieldtype", "pom", null)).containsAll(List.of(base, mrp, mps, mine)));
        assertTrue(ids(list("msplan_fieldtype", "msplan", null)).containsAll(List.of(base, mrp, mps, mine)));
    }

    @Test
    void flexDimensionListPassesMenuAndOrgAndTheBillPresetsPicksExcludesPrioritisesAndGuards() {
        long org = saved("bos_org", "number", uniq("O"), "name", "组织").getLong("id");
        // Two definitions under different menus; the list opened with currentmenu "project" shows
        // only the project one.
        Object wbs = saved("mrp_flexmetricdefine", "number", uniq("F"), "currentmenu", "wbs").getPkValue();
        Object project = saved("mrp_flexmetricdefine", "number", uniq("F"), "currentmenu", "project").getPkValue();
        ListView menuList = list("mrp_flexmetricdefine", "mrp", null, "currentmenu", "project");
        assertTrue(ids(menuList).contains(project));
        assertFalse(ids(menuList).contains(wbs));
        // With the org set in the filter container, a new bill opened from this list takes that
        // org and the menu, and presets caption, source entity bd_project and supply bill field,
        // with the source entity field hidden.
        menuList.filterContainerSearch(Map.of("createorg.id", org));
        BaseView preset = menuList.openBill(null);
        assertEquals("组合项目号", preset.getFormShowParameter().getCaption());
        assertEquals(org, preset.getModel().getDataEntity().getLong("createorg_id"));
        assertEquals("project", preset.getModel().getValue("currentmenu"));
        assertEquals("bd_project", preset.getModel().getDataEntity().getString("sourceentity_id"));
        assertEquals("ENTRYENTITY.PROJECTNUMBER", preset.getModel().getValue("supplybillfield"));
        assertFalse(preset.isVisible("sourceentity"));

        long m1 = saved("bd_material", "number", uniq("M"), "name", "甲").getLong("id");
        long m2 = saved("bd_material", "number", uniq("M"), "name", "乙").getLong("id");
        long s1 = saved("bd_supplier", "number", uniq("S"), "name", "供1").getLong("id");
        // Opened from a plain list with no menu, the entry grids stay disabled until both source
        // and target entities are chosen.
        BaseView bill = Host.openList("mrp_flexmetricdefine").openBill(null);
        assertFalse(bill.isEnable("entryentity"));
        bill.f7Select("sourceentity", 0, "bd_material");
        bill.f7Select("targetentity", 0, "bd_supplier");
        assertTrue(bill.isEnable("entryentity") && bill.isEnable("subentryentity"));
        // newreplaceentry without a selected source row only shows a tip.
        bill.invokeOperation("newreplaceentry");
        assertEquals(List.of("请先选择一行源设置分录数据，再进行新增。"), messages(bill, "tip"));

        bill.getModel().createNewEntryRow("entryentity");
        ((EntryGrid) bill.getControl("entryentity")).rowClick(0);
        bill.f7Select("source_bd", 0, m1);
        assertEquals(m1, bill.getModel().getEntryRowEntity("entryentity", 0).getDynamicObject("source_bd").getLong("id"));
        bill.getModel().createNewEntryRow("entryentity");
        ((EntryGrid) bill.getControl("entryentity")).rowClick(1);
        // Row 1's source picker excludes m1, already used on row 0, so a material cannot repeat
        // across source rows.
        List<Object> offered = ids(picker(bill, "source_bd", 1));
        assertTrue(offered.contains(m2));
        assertFalse(offered.contains(m1));

        ((EntryGrid) bill.getControl("entryentity")).rowClick(0);
        // With row 0 selected, three newreplaceentry calls add sub rows with priorities 99, 98 and
        // 97, each one less than the row before.
        for (int i = 0; i < 3; i++) {
            bill.invokeOperation("newreplaceentry");
        }
        assertEquals(List.of(99, 98, 97), bill.getModel().getEntryEntity("subentryentity").stream()
            .map(r -> r.getInt("priority")).collect(Collectors.toList()));
        // Row 0's priority is set to 1, and picking a target on row 1 leaves it at 98, so a pick
        // does not renumber priorities.
        bill.getModel().setValue("priority", 0, 1);
        bill.cellClick("subentryentity", "target_bd", 1);
        bill.f7Select("target_bd", 1, s1);
        assertEquals(98, bill.getModel().getValue("priority", 1));
        // Row 2's target picker excludes s1, already chosen on row 1.
        assertFalse(ids(picker(bill, "target_bd", 2)).contains(s1));

        bill.getModel().setValue("number", uniq("F"));
        assertTrue(bill.invokeOperation("save").isSuccess());
        // Reopened by pk through a BaseShowParameter to check that the source material on row 0
        // was stored.
        DynamicObject reopened = Host.openForm(baseParameter(bill.getModel().getDataEntity().getPkValue()))
            .getModel().getDataEntity();
        assertEquals(m1, reopened.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("source_bd").getLong("id"));
    }

    private static BaseShowParameter baseParameter(Object pk) {
        // Opens an existing mrp_flexmetricdefine record by pk.
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("mrp_flexmetricdefine");
        p.setPkId(pk);
        return p;
    }

    @Test
    void resourceRegistrationListFiltersFromAppHomeCopiesAndDeletesOnlyUnreferencedConfigs() {
        String number = uniq("R");
        // Business type "01" is listed when opened from mrp_apphome and "02" is not; with no
        // parent form both are listed.
        Object shown = saved("mrp_resourceregister", "number", number, "businesstype", "01").getPkValue();
        Object hidden = saved("mrp_resourceregister", "number", uniq("R"), "businesstype", "02").getPkValue();
        ListView home = list("mrp_resourceregister", "mrp", "mrp_apphome");
        assertTrue(ids(home).contains(shown));
        assertFalse(ids(home).contains(hidden));
        assertTrue(ids(list("mrp_resourceregister", "mrp", null)).contains(hidden));

        home.select(shown);
        // Copy opens a new form carrying the source pk as copyId, and saving it gives two records
        // with the same number and business type.
        assertTrue(home.invokeOperation("copy").isSuccess());
        BaseView copy = home.lastShownForm();
        assertEquals(shown, copy.getFormShowParameter().getCustomParam("copyId"));
        assertTrue(copy.invokeOperation("save").isSuccess());
        assertEquals(2, QueryServiceHelper.query("mrp_resourceregister", "id", new QFilter[] {
            new QFilter("number", "=", number), new QFilter("businesstype", "=", "01")}).size());

        String usedNumber = uniq("C");
        // A data config referencing the shown registration, itself referenced by a resource
        // scheme, blocks the delete with a tip naming the config number, and the registration
        // stays.
        DynamicObject used = saved("mrp_resource_dataconfig", "number", usedNumber, "cgnumber_id", shown);
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("mrp_res_scheme");
        scheme.set("number", uniq("S"));
        scheme.getDynamicObjectCollection("entryentity").addNew().set("dataconfig_id", used.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        home.select(shown);
        assertFalse(home.invokeOperation("delete").isSuccess());
        assertEquals(List.of(usedNumber + "：存在引用不能被删除，“资源方案”的字段“数据配置”引用了此数据。\n"), messages(home, "tip"));
        assertTrue(QueryServiceHelper.exists("mrp_resourceregister", shown));

        // A config that no scheme references does not block: deleting the hidden registration also
        // deletes that config.
        DynamicObject free = saved("mrp_resource_dataconfig", "number", uniq("C"), "cgnumber_id", hidden);
        ListView all = list("mrp_resourceregister", "mrp", null);
        all.select(hidden);
        assertTrue(all.invokeOperation("delete").isSuccess());
        assertFalse(QueryServiceHelper.exists("mrp_resource_dataconfig", free.getPkValue()));
        assertFalse(QueryServiceHelper.exists("mrp_resourceregister", hidden));
    }

    @Test
    void batchEditShowsTheFieldsEditorAndUpdatesTheSelectedBillsThroughTheProgressForm() {
        DynamicObject o1 = saved("mrp_planorder", "billno", uniq("PO"), "orderqty", BigDecimal.ONE);
        DynamicObject o2 = saved("mrp_planorder", "billno", uniq("PO"), "orderqty", BigDecimal.ONE);
        DynamicObject other = saved("mrp_planorder", "billno", uniq("PO"), "orderqty", BigDecimal.ONE);
        // Selected orders are passed as an id to billno map; "other" is left out and must keep
        // quantity 1.
        Map<Long, String> selected = new HashMap<>();
        selected.put(o1.getLong("id"), o1.getString("billno"));
        selected.put(o2.getLong("id"), o2.getString("billno"));
        FormShowParameter p = FormShowParameter.createFormShowParameter("msplan_batch_edit");
        p.setCustomParam("entitynumber", "mrp_planorder");
        p.setCustomParam("batchupdfield", selected);
        BaseView edit = Host.openForm(p);
        // Both value editors stay hidden until a field is picked.
        assertFalse(edit.isVisible("updatevaluecombo") || edit.isVisible("updatevalueqty"));
        // Without a field, batchupdate shows a tip and opens no form.
        edit.invokeOperation("batchupdate");
        assertEquals(List.of("请选择编辑字段。"), messages(edit, "tip"));
        assertNull(edit.lastShownForm());

        // The batchopera record with pk 3 shows the combo editor with that caption and three
        // items; pk 1 switches to the quantity editor.
        edit.f7Select("batchopera", 0, 3L);
        ComboEdit combo = edit.getControl("updatevaluecombo");
        assertTrue(edit.isVisible("updatevaluecombo"));
        assertEquals("物料属性", combo.getCaption().toString());
        assertEquals(List.of("10030", "10040", "10050"), combo.getComboItems().stream().map(ComboItem::getValue)
            .collect(Collectors.toList()));

        edit.f7Select("batchopera", 0, 1L);
        assertFalse(edit.isVisible("updatevaluecombo"));
        assertTrue(edit.isVisible("updatevalueqty"));
        assertEquals("订单数量", ((FieldEdit) edit.getControl("updatevalueqty")).getCaption().toString());
        edit.getModel().setValue("updatevalueqty", new BigDecimal("12"));
        // batchupdate opens a progress form, and one tick of its bar completes the update, closing
        // both forms with return data "success".
        edit.invokeOperation("batchupdate");
        BaseView progress = edit.lastShownForm();
        ((ProgressBar) progress.getControl("progressbarap")).tick();

        assertTrue(progress.isClosed() && edit.isClosed());
        assertEquals("success", edit.getReturnData());
        for (DynamicObject o : new DynamicObject[] {o1, o2, other}) {
            BigDecimal qty = BusinessDataServiceHelper.loadSingle(o.getPkValue(), "mrp_planorder").getBigDecimal("orderqty");
            // stripTrailingZeros compares quantities regardless of the stored scale.
            assertEquals(o == other ? "1" : "12", qty.stripTrailingZeros().toPlainString());
        }
    }

    @Test
    void templateDownloadListsBothTemplatesAndDownloadsTheSelectedOnes() throws Exception {
        // The form lists two templates; OK with none selected throws a KDBizException instead of
        // showing a tip.
        BaseView none = Host.openForm("msplan_downtem");
        assertEquals(2, none.getModel().getEntryRowCount("entryentity"));
        KDBizException e = assertThrows(KDBizException.class, () -> none.click("btnok"));
        assertEquals("请先选择模板。", e.getMessage());

        BaseView view = Host.openForm("msplan_downtem");
        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0, 1});
        view.click("btnok");
        assertTrue(view.isClosed());
        // Selecting both rows yields one download action per row, in row order.
        List<Object[]> downloads = view.getClientActions().stream().filter(a -> "download".equals(a[0]))
            .collect(Collectors.toList());
        assertEquals(2, downloads.size());
        String[] firstHeaders = {"需求组织编码", "库存组织编码"};
        for (int i = 0; i < 2; i++) {
            String url = (String) downloads.get(i)[1];
            // Each URL carries the UTF-8 URL-encoded file name built from the prefix and that
            // row's template name.
            assertTrue(url.contains("name=" + java.net.URLEncoder.encode("数据模板_"
                + view.getModel().getValue("name", i), "UTF-8")));
            // Each file is read back from the temp file cache as a workbook, and the first header
            // cell of its first sheet tells the two templates apart.
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                 XSSFWorkbook book = new XSSFWorkbook(in)) {
                assertEquals(firstHeaders[i], book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            }
        }
    }
}
