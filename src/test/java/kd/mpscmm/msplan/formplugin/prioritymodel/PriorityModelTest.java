/*
 * Drives the priority type, priority definition and priority model forms through Host.openForm and
 * checks what their plug-ins do to fields, entries, pickers and operation results. Shared helpers
 * save base data and a supplier-keyed priority type, open a definition already bound to a type and
 * element object, and read messages, errors or entry columns back out. Record numbers embed the
 * new type's id, so each test's records differ from those of another test. Steps run in a fixed
 * order: a type is saved before definitions and models reference it, and the last test edits and
 * saves the type while a submitted model stays open so that unsubmit can resync it.
 */
package kd.mpscmm.msplan.formplugin.prioritymodel;

import static kd.mpscmm.msplan.mrp.formplugin.PriorityTypeEditTest.day;
import static kd.mpscmm.msplan.mrp.formplugin.PriorityTypeEditTest.newType;
import static kd.mpscmm.msplan.mrp.formplugin.PriorityTypeEditTest.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.list.F7SelectedList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/** Priority definitions, priority models and the field picker, run through the stand-in host. */
class PriorityModelTest {

    /**
     * Builds an object of the given entity with the number, a name formed from the number and the
     * status, saves it, and returns the id read from the object after the save.
     */
    static long newBaseData(String entity, String number, String status) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("name", number + " 名称");
        o.set("status", status);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o.getLong("id");
    }

    /** A saved type: two supplier rows (status shown) valid on days 1-3 and 5-9, and one material row. */
    static long supplierType() {
        // Each array is one type row in the column order newType expects. Only the two supplier
        // rows carry day ranges, which do not overlap (days 1-3 and 5-9).
        BaseView type = newType(new Object[] {"供应商", "2", "bd_supplier", null, day(1), day(3)},
            new Object[] {"供应商2", "2", "bd_supplier", null, day(5), day(9)}, new Object[] {"物料", "2", "bd_material", null});
        // Only rows 0 and 1, the supplier rows, get picked fields. elementval holds
        // comma-separated field keys and elementfield holds their captions in the same order,
        // joined by a full-width semicolon.
        for (int row = 0; row < 2; row++) {
            type.getModel().setValue("elementval", "number,name,status", row);
            type.getModel().setValue("elementfield", "编码；名称；数据状态", row);
        }
        return save(type, "save");
    }

    /**
     * Flattens every error or validation entry of an operation result into its message text, in
     * the result's order. An empty list means the operation reported nothing.
     */
    static List<String> errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Most recent message shown on the view. With no messages, size() - 1 is -1 and get throws.
     */
    static String lastMessage(BaseView view) {
        return view.getMessages().get(view.getMessages().size() - 1).text();
    }

    /**
     * Sets the number, then the type, then the element object, and leaves elementname at the
     * default the form chooses. In the first test that default is the first supplier row of the
     * type.
     */
    static BaseView newDefine(long typeId, String number) {
        BaseView define = Host.openForm("msplan_priority_define");
        define.getModel().setValue("number", number);
        define.f7Select("prioritytype", -1, typeId);
        define.f7Select("elementobject", -1, "bd_supplier");
        return define;
    }

    @Test
    void aDefinitionShowsTheTypesFieldsFillsThemFromThePickedDataAndRefusesASecondOfTheSameElement() {
        // Two suppliers whose status values differ (C and A), so the status column filled below
        // shows two different captions.
        long typeId = supplierType();
        long s1 = newBaseData("bd_supplier", "S1-" + typeId, "C");
        long s2 = newBaseData("bd_supplier", "S2-" + typeId, "A");

        BaseView define = Host.openForm("msplan_priority_define");
        // Adding an entry row before any element object is chosen is refused with a message asking
        // for the element object to be maintained first.
        define.invokeOperation("newentry");
        assertEquals("要素对象为空，请先维护要素对象。", lastMessage(define));
        define.getModel().setValue("number", "PD1-" + typeId);
        define.f7Select("prioritytype", -1, typeId);
        define.f7Select("elementobject", -1, "bd_supplier");
        // The type's supplier rows picked number, name and status. The asserts expect only the one
        // extra field, status, to appear as a captioned column (name1), with name2 hidden.
        assertEquals("数据状态", ((TextEdit) define.getControl("name1")).getCaption().getLocaleValue());
        assertTrue(define.isVisible("name1"));
        assertFalse(define.isVisible("name2"));
        // The element name combo offers only the type rows whose element object is bd_supplier, in
        // type order, so the material row is left out. The first of these is preselected.
        assertEquals(List.of("供应商", "供应商2"), ((ComboEdit) define.getControl("elementname")).getComboItems().stream()
            .map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals("供应商", define.getModel().getValue("elementname"));

        // bar_new appends a row and makes it current, so each supplier is picked onto the row just
        // added.
        for (long supplier : new long[] {s1, s2}) {
            define.itemClick("bar_new");
            define.f7Select("dataid", define.getModel().getEntryCurrentRowIndex("entryentity"), supplier);
        }
        // name1 shows the caption of the picked supplier's status, not its raw value: C appears as
        // 已审核 and A as 暂存.
        assertEquals(List.of("已审核", "暂存"), define.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getString("name1")).collect(Collectors.toList()));
        // Priority levels start at 99999 and drop by one for each added row.
        assertEquals(List.of(99999, 99998), define.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getInt("prioritylevel")).collect(Collectors.toList()));
        long defineId = save(define, "save");

        // Reopening from the saved id must rebuild the column caption from the type again and keep
        // the row order, so row 1 still holds S2.
        BaseView reopened = Host.openForm("msplan_priority_define", defineId);
        assertEquals("数据状态", ((TextEdit) reopened.getControl("name1")).getCaption().getLocaleValue());
        assertEquals("S2-" + typeId, ((DynamicObject) reopened.getModel().getValue("dataid", 1)).getString("number"));

        // The type's number is read from storage because the duplicate message quotes it.
        String typeNumber = BusinessDataServiceHelper.loadSingle(typeId, "mrp_priority_type").getString("number");
        BaseView second = newDefine(typeId, "PD2-" + typeId);
        // PD2 has the same type, element object and element name as PD1. With ctrlstrategy 7,
        // which the message names 全局共享, the save is refused with a message naming all four values.
        second.getModel().setValue("ctrlstrategy", "7");
        assertEquals(List.of("已存在优先级类型为“" + typeNumber + "”，且要素对象为“供应商”，且要素名称为“供应商”，且管控策略为“全局共享”的优先级类型定义数据，请重新维护。"),
            errors(second.invokeOperation("save")));

        long org = newBaseData("bos_org", "ORG-" + typeId, "C");
        // A different element name plus a create org makes PD2 distinct, so it saves.
        second.getModel().setValue("elementname", "供应商2");
        second.getModel().setValue("createorg", org);
        save(second, "save");
        // PD3 repeats PD2's org, type, object and element name. Its duplicate message names the
        // create org rather than the control strategy, even though strategy 7 is set here too.
        BaseView third = newDefine(typeId, "PD3-" + typeId);
        third.getModel().setValue("elementname", "供应商2");
        third.getModel().setValue("createorg", org);
        third.getModel().setValue("ctrlstrategy", "7");
        assertEquals(List.of("已存在创建组织为“ORG-" + typeId + "”，且优先级类型为“" + typeNumber + "”，且要素对象为“供应商”，且要素名称为“供应商2”的优先级类型定义数据，请重新维护。"),
            errors(third.invokeOperation("save")));
    }

    /**
     * One field's string value from every row of entryentity, in row order.
     */
    static List<String> column(BaseView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void theFieldPickerListsPreselectsSearchesKeepsTheSelectionAndReturnsItInOrder() {
        BaseView type = newType(new Object[] {"物料", "2", "bd_material", null});
        // Presetting elementval makes the picker open with modelnum already in its selected list.
        type.getModel().setValue("elementval", "modelnum", 0);
        type.click("elementfield");
        // lastShownForm is the picker opened by the click just made.
        BaseView picker = type.lastShownForm();
        List<String> listed = column(picker, "fieldid");
        // The full list must contain at least these ids. The list itself is the failure message,
        // so a mismatch shows what was listed.
        assertTrue(listed.containsAll(List.of("enable", "modelnum", "status")), listed.toString());
        F7SelectedList selected = picker.getControl("f7selectedlistap");
        assertEquals(List.of("modelnum"), selected.getItems().stream().map(ValueTextItem::getValue).collect(Collectors.toList()));

        ((Search) picker.getControl("searchap")).enter("状态");
        // A search on 状态 matches field names and leaves the two fields whose captions contain it.
        // They are sorted because the assert does not rely on grid order.
        assertEquals(List.of("使用状态", "数据状态"), column(picker, "fieldname").stream().sorted().collect(Collectors.toList()));
        ((Search) picker.getControl("searchap")).enter("enab");
        // A search on enab matches the field id, leaving only enable.
        assertEquals(List.of("enable"), column(picker, "fieldid"));
        ((EntryGrid) picker.getControl("entryentity")).rowClick(0);
        ((Search) picker.getControl("searchap")).enter("");
        // Clearing the search restores every field. The row clicked while the list was filtered
        // (enable) stays selected across the refresh.
        assertEquals(listed.size(), column(picker, "fieldid").size());
        ((EntryGrid) picker.getControl("entryentity")).rowClick(column(picker, "fieldid").indexOf("status"));
        // Clicking status adds it to the selection, and removing it from the selected list drops
        // it again, so only modelnum and enable return.
        selected.remove("status");
        picker.click("btnok");

        assertTrue(picker.isClosed());
        // Values come back in selection order, the preset modelnum first, with keys comma-joined
        // and captions joined by the full-width semicolon.
        assertEquals("modelnum,enable", type.getModel().getValue("elementval", 0));
        assertEquals("规格型号；使用状态", type.getModel().getValue("elementfield", 0));
    }

    @Test
    void rowsTakenFromTheTypeStillFollowALaterClearingOfTheDemandBill() {
        // A one-row type with no element object, so the model copies the row without a definition.
        long typeId = save(newType(new Object[] {"数量", "0", null, "1"}), "save");
        BaseView model = Host.openForm("msplan_priority_model");
        model.f7Select("demandbill", -1, "pm_purapplybill");
        model.f7Select("prioritytype", -1, typeId);
        // A bill field is set by hand on the row copied from the type.
        model.getModel().setValue("fieldflag", "entryentity.qty", 0);
        // Clearing the demand bill blanks the bill field on every row but keeps the rows
        // themselves, so the column holds one empty string.
        model.getModel().setValue("demandbill", null);
        assertEquals(List.of(""), column(model, "fieldflag"));
    }

    @Test
    void aModelTakesTheDemandBillsDateTheTypesRowsAndTheirDefinitionsPickedFieldsAndResyncsAfterUnsubmit() {
        // Four rows: quantity and date kinds without an element object, then supplier and material
        // base-data rows.
        BaseView type = newType(new Object[] {"数量", "0", null, "1"}, new Object[] {"日期", "1", null, "0"},
            new Object[] {"供应商", "2", "bd_supplier", null}, new Object[] {"物料", "2", "bd_material", null});
        long typeId = save(type, "save");
        // The definition covers only bd_supplier, so only the supplier row of a model can find
        // one.
        BaseView define = newDefine(typeId, "PD-" + typeId);
        long defineId = save(define, "save");

        BaseView model = Host.openForm("msplan_priority_model");
        model.getModel().setValue("number", "PM-" + typeId);
        // The demand bill picker's first custom filter holds the collection of allowed bill
        // entities, which includes both purchase requisitions and planned orders.
        List<QFilter> billFilter = ((BasedataEdit) model.getControl("demandbill")).beforeF7Select(-1).getCustomQFilters();
        assertTrue(((java.util.Collection<?>) billFilter.get(0).getValue()).containsAll(List.of("pm_purapplybill", "mrp_pls_order")));
        // A bill outside the filter makes f7Select return false, leaves the field empty and shows
        // a message naming the rejected id.
        assertFalse(model.f7Select("demandbill", -1, "sm_salorder"));
        assertNull(model.getModel().getValue("demandbill"));
        assertEquals("F7 列表中没有所选数据：sm_salorder。", lastMessage(model));
        assertTrue(model.f7Select("demandbill", -1, "pm_purapplybill"));
        // Choosing the purchase requisition fills the date field with entryentity.billdate and its
        // caption.
        assertEquals("entryentity.billdate", model.getModel().getValue("dbfieldval"));
        assertEquals("需求日期", model.getModel().getValue("dbfield"));

        model.click("dbfield");
        BaseView picker = model.lastShownForm();
        // The date picker lists both header and entry date fields. Picking bizdate and removing
        // the preset billdate leaves bizdate as the only value.
        assertTrue(column(picker, "fieldid").containsAll(List.of("bizdate", "entryentity.billdate")), column(picker, "fieldid").toString());
        ((EntryGrid) picker.getControl("entryentity")).rowClick(column(picker, "fieldid").indexOf("bizdate"));
        ((F7SelectedList) picker.getControl("f7selectedlistap")).remove("entryentity.billdate");
        picker.click("btnok");
        assertEquals("bizdate", model.getModel().getValue("dbfieldval"));
        assertEquals("申请日期", model.getModel().getValue("dbfield"));

        // Choosing the type copies its rows in order. Each row looks up a definition for its
        // element, so the supplier row (index 2) gets one and the material row (index 3) has none.
        model.f7Select("prioritytype", -1, typeId);
        assertEquals(List.of("数量", "日期", "供应商", "物料"), column(model, "elementname"));
        assertEquals(defineId, model.getModel().getEntryRowEntity("entryentity", 2).get("prioritydefine_id"));
        assertNull(model.getModel().getEntryRowEntity("entryentity", 3).get("prioritydefine_id"));

        // Each entry holds the row index, the bill field key to return and the caption expected in
        // fieldname.
        String[][] picks = {{"0", "entryentity.qty", "申请数量"}, {"1", "entryentity.billdate", "需求日期"},
            {"2", "entryentity.supplier", "建议供应商"}, {"3", "entryentity.material", "物料"}};
        for (String[] pick : picks) {
            ((EntryGrid) model.getControl("entryentity")).cellClick("fieldflag", Integer.parseInt(pick[0]));
            // Clicking fieldflag on the current row opens msplan_billfieldselect with the bill's
            // fields as a JSON tree in the treenodes parameter.
            model.click("fieldflag");
            BaseView fields = model.lastShownForm();
            assertEquals("msplan_billfieldselect", fields.getFormShowParameter().getFormId());
            TreeNode tree = JSON.parseObject((String) fields.getFormShowParameter().getCustomParam("treenodes"), TreeNode.class);
            assertTrue(tree.getTreeNode(pick[1]) != null);
            // Returning a key writes it into fieldflag and the field's caption into fieldname on
            // the row that opened the dialog.
            fields.returnDataToParent(pick[1]);
            fields.close();
            assertEquals(pick[1], model.getModel().getValue("fieldflag", Integer.parseInt(pick[0])));
            assertEquals(pick[2], model.getModel().getValue("fieldname", Integer.parseInt(pick[0])));
        }
        // The current row is still row 3. Its tree omits entryentity.supplier, already taken by
        // row 2, but keeps the row's own material field.
        model.click("fieldflag");
        TreeNode supplierFields = JSON.parseObject((String) model.lastShownForm().getFormShowParameter().getCustomParam("treenodes"), TreeNode.class);
        assertNull(supplierFields.getTreeNode("entryentity.supplier"));
        assertTrue(supplierFields.getTreeNode("entryentity.material") != null);
        // Submitting fixes the model before the type is changed underneath it.
        save(model, "submit");

        // The type changes while the model is open: a row renamed, one of another kind, one removed, one added.
        type.getModel().setValue("elementname", "需求数量", 0);
        // Row 1 changes from kind 1 to kind 0 and gets a sort value, so its earlier bill field no
        // longer fits.
        type.getModel().setValue("elementtype", "0", 1);
        type.getModel().setValue("sort", "1", 1);
        // The material row is removed and an organisation row with element object bos_org is
        // appended in its place at index 3.
        type.getModel().deleteEntryRow("entryentity", 3);
        int row = type.getModel().createNewEntryRow("entryentity");
        type.getModel().setValue("elementname", "组织", row);
        type.getModel().setValue("elementtype", "2", row);
        type.getModel().setValue("elementobject", "bos_org", row);
        save(type, "save");
        // Unsubmit resyncs the model with the saved type. The renamed row keeps its field, the row
        // whose kind changed loses it, the supplier row keeps its field, and the new organisation
        // row starts empty.
        assertTrue(model.invokeOperation("unsubmit").isSuccess());
        assertEquals(List.of("需求数量", "日期", "供应商", "组织"), column(model, "elementname"));
        assertEquals(List.of("entryentity.qty", "", "entryentity.supplier", ""), column(model, "fieldflag"));
        // Model rows are linked to type rows by the type entry's primary key, stored in elementid.
        assertEquals(type.getModel().getEntryRowEntity("entryentity", 3).getPkValue(), model.getModel().getEntryRowEntity("entryentity", 3).get("elementid"));
    }
}
