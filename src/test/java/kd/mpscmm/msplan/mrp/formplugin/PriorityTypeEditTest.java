/*
 * Drives the mrp_priority_type form through Host.openForm and the operation services. It checks
 * field linkage on entry rows, the validators behind save and submit, and what a successful save
 * or submit does elsewhere. newType fills a fresh form from row arrays; save and errors turn an
 * OperationResult into a returned id or a list of messages. Separate tests check that saved types
 * rewrite the entry rows of msplan_priority_model records that reference them. They also check
 * that submit rebuilds the type's t_msplan_dp tables, and that a failed save leaves the models
 * untouched.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/** The priority type (mrp_priority_type) edited, validated, saved and submitted through the stand-in host. */
public class PriorityTypeEditTest {
    /**
     * Appended to the nanoTime part of each number so two types opened in the same nanosecond
     * still get distinct numbers.
     */
    private static int numbers;

    /** Opens a new priority type and enters rows: name, type, element object, sort, valid from, valid end. */
    public static BaseView newType(Object[]... rows) {
        BaseView view = Host.openForm("mrp_priority_type");
        // A unique number per call lets tests save several types without clashing on number.
        view.getModel().setValue("number", "PT-" + System.nanoTime() + "-" + numbers++);
        view.getModel().setValue("name", "优先级类型");
        for (Object[] r : rows) {
            int row = view.getModel().createNewEntryRow("entryentity");
            view.getModel().setValue("elementname", r[0], row);
            view.getModel().setValue("elementtype", r[1], row);
            view.getModel().setValue("elementobject", r[2], row);
            view.getModel().setValue("sort", r[3], row);
            // Rows shorter than 6 elements leave the validity dates null; a 4-element row has
            // neither date.
            view.getModel().setValue("validfrom", r.length > 4 ? r[4] : null, row);
            view.getModel().setValue("validend", r.length > 5 ? r[5] : null, row);
        }
        return view;
    }

    public static Date day(int d) {
        // Adds d whole days to a fixed base instant, so tests can compare dates by day offset.
        return new Date(1767225600000L + d * 86_400_000L);
    }

    /**
     * Flattens every error and validation message into a list, so an empty list means the
     * operation passed every check.
     */
    private static List<String> errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void editingRowsSetsThePriorityMethodAndTheFieldsPickedInTheFieldPicker() {
        // A row of element type "0" gets priority method "1"; switching it to type "2" resets the
        // method to "0". The method combo offers 3 items.
        BaseView view = newType(new Object[] {"供应商", "0", null, "1"});
        assertEquals("1", view.getModel().getValue("prioritydefine", 0));
        view.getModel().setValue("elementtype", "2", 0);
        assertEquals("0", view.getModel().getValue("prioritydefine", 0));
        assertEquals(3, ((ComboEdit) view.getControl("prioritydefine")).getComboItems().size());

        // pm_purapplybill is refused: the value stays null and the last message says the entity
        // lacks a number field.
        view.getModel().setValue("elementobject", "pm_purapplybill", 0);
        assertNull(view.getModel().getValue("elementobject", 0));
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).text().contains("不包含编码(number)"));
        // With no element object, clicking the field button shows a message instead of opening the
        // picker.
        view.click("elementfield");
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).text().contains("要素对象为空"));

        // Once bd_supplier is accepted, the button opens msplan_fielddimension. It lists fields
        // such as status and enable but leaves out number and createorg.
        view.getModel().setValue("elementobject", "bd_supplier", 0);
        assertEquals("bd_supplier", ((DynamicObject) view.getModel().getValue("elementobject", 0)).getPkValue());
        view.click("elementfield");
        BaseView picker = view.lastShownForm();
        assertEquals("msplan_fielddimension", picker.getFormShowParameter().getFormId());
        List<String> listed = picker.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("fieldid"))
            .collect(Collectors.toList());
        assertTrue(listed.contains("status") && listed.contains("enable") && !listed.contains("number") && !listed.contains("createorg"));
        ((EntryGrid) picker.getControl("entryentity")).rowClick(listed.indexOf("enable"));
        // Confirming the picked row writes the field key into elementval and its display name into
        // elementfield.
        picker.click("btnok");
        assertEquals("enable", view.getModel().getValue("elementval", 0));
        assertEquals("使用状态", view.getModel().getValue("elementfield", 0));

        // Clearing the displayed field also clears the hidden key.
        view.getModel().setValue("elementfield", "", 0);
        assertEquals("", view.getModel().getValue("elementval", 0));
        view.getModel().setValue("elementval", "enable", 0);
        view.getModel().setValue("elementfield", "使用状态", 0);
        // Changing the element object clears both the key and the display name set just before,
        // because a field picked for one object does not carry over to another.
        view.getModel().setValue("elementobject", "bd_material", 0);
        assertEquals("", view.getModel().getValue("elementval", 0) + "" + view.getModel().getValue("elementfield", 0));
    }

    @Test
    void savingAnEntityRowWithoutElementObjectIsCancelledAndTheTipsFormSaysWhy() {
        // Row 2 is of type "2" with no element object, so save must fail.
        BaseView view = newType(new Object[] {"数量", "0", null, "1"}, new Object[] {"物料", "2", null, null});
        OperationResult result = view.invokeOperation("save");
        assertFalse(result.isSuccess());
        BaseView tips = view.lastShownForm();
        assertEquals("msplan_verify_tips", tips.getFormShowParameter().getFormId());
        // The reason is shown in msplan_verify_tips through its errorMsg parameter, which names
        // row 2.
        assertTrue(((String) tips.getFormShowParameter().getCustomParam("errorMsg")).contains("第[2]行实体要素类型对应的要素对象不能为空"));
        // The failed save leaves the data entity without an id.
        assertEquals(0L, view.getModel().getDataEntity().getLong("id"));
    }

    @Test
    void saveAndSubmitRefuseEachBrokenRuleWithTheValidatorsMessage() {
        // A valid type, with a numeric row that has a sort and an entity row that has an object
        // and a date range, saves with no messages and gets an id.
        BaseView good = newType(new Object[] {"数量", "0", null, "1"}, new Object[] {"物料", "2", "bd_material", null, day(1), day(9)});
        assertEquals(List.of(), errors(good.invokeOperation("save")));
        assertTrue(good.getModel().getDataEntity().getLong("id") != 0);

        // A numeric row with no sort is refused on save.
        assertEquals(List.of("详细信息中1行要素类型为数值时，排序方式必填。"),
            errors(newType(new Object[] {"数量", "0", null, null}).invokeOperation("save")));
        // A date row switched to priority method "2" without a sort is refused on submit, with a
        // message worded differently from the save case above.
        BaseView dateStep = newType(new Object[] {"日期", "1", null, null});
        dateStep.getModel().setValue("prioritydefine", "2", 0);
        assertEquals(List.of("详细信息中第1行要素类型为数值/日期时，排序方式必填。"), errors(dateStep.invokeOperation("submit")));
        // Two rows with the same type and name are reported together as rows [1, 2].
        assertEquals(List.of("优先级类型定义第[1, 2]行分录存在相同的要素类型和要素名称，请处理重复行数据。"),
            errors(newType(new Object[] {"数量", "0", null, "1"}, new Object[] {"数量", "0", null, "0"}).invokeOperation("submit")));
        // One row using a sort and another using priority method "2" in the same type is refused.
        BaseView mixed = newType(new Object[] {"数量", "0", null, "1"}, new Object[] {"日期", "1", null, "1"});
        mixed.getModel().setValue("prioritydefine", "2", 1);
        assertEquals(List.of("同一优先级类型中，不允许同时存在 排序和步长两种优先级方式。"), errors(mixed.invokeOperation("save")));

        // Two entity rows with the same name and object raise two messages, in this order: the
        // duplicate-row message first, then the same-name message.
        BaseView names = newType(new Object[] {"物料", "2", "bd_material", null, day(1), day(3)},
            new Object[] {"物料", "2", "bd_material", null, day(5), day(9)});
        assertEquals(List.of("优先级类型定义第[1, 2]行分录存在相同的要素类型和要素名称，请处理重复行数据。", "同一个实体要素名称不能相同。"),
            errors(names.invokeOperation("save")));
        // Distinct names but a different picked field on one row trips only the rule that rows of
        // one entity must share a field.
        BaseView fields = newType(new Object[] {"物料1", "2", "bd_material", null, day(1), day(3)},
            new Object[] {"物料2", "2", "bd_material", null, day(5), day(9)});
        fields.getModel().setValue("elementfield", "规格型号", 0);
        assertEquals(List.of("同一个实体要素字段必须相同。"), errors(fields.invokeOperation("save")));
        // Ranges 1–3, 4–6 and 6–9: only the last two share day 6, and that alone is refused. Both
        // ends of a range therefore count as inclusive.
        BaseView overlap = newType(new Object[] {"物料1", "2", "bd_material", null, day(1), day(3)},
            new Object[] {"物料2", "2", "bd_material", null, day(4), day(6)}, new Object[] {"物料3", "2", "bd_material", null, day(6), day(9)});
        assertEquals(List.of("同一个实体要素对象生失效日期不能重叠。"), errors(overlap.invokeOperation("save")));

        // Rows the form would not let through, sent to the operation service as they are.
        DynamicObject unchecked = newType(new Object[] {"提示", "2", null, null}, new Object[] {"物料", "2", null, null}).getModel().getDataEntity();
        // msplan_verify_tips is a form with no database table, so the server refuses it as an
        // element object for row 1.
        unchecked.getDynamicObjectCollection("entryentity").get(0).set("elementobject", "msplan_verify_tips");
        assertEquals(List.of("请重新选择，优先级类型定义第1行分录的要素对象未绑定数据库表。"), errors(OperationServiceHelper.executeOperate("save",
            "mrp_priority_type", new DynamicObject[] {unchecked}, OperateOption.create())));
        // After row 0 is removed the only row left has no object, and the expected message still
        // names row 2.
        unchecked.getDynamicObjectCollection("entryentity").remove(0);
        assertEquals(List.of("详细信息中第2行要素类型为实体时，要素对象必填。"), errors(OperationServiceHelper.executeOperate("save",
            "mrp_priority_type", new DynamicObject[] {unchecked}, OperateOption.create())));
    }

    @Test
    void anOpenEndBeforeALaterRowOfTheSameElementObjectIsAnOverlapAndTheDatelessRowIsTheDefault() {
        // A row with a start but no end overlaps any later row of the same object, here the one
        // from day 5.
        assertEquals(List.of("同一个实体要素对象生失效日期不能重叠。"), errors(newType(new Object[] {"物料1", "2", "bd_material", null, day(1), null},
            new Object[] {"物料2", "2", "bd_material", null, day(5), day(9)}).invokeOperation("save")));
        // An open-ended middle row from day 5 collides with the row from day 7.
        assertEquals(List.of("同一个实体要素对象生失效日期不能重叠。"), errors(newType(new Object[] {"物料1", "2", "bd_material", null, day(1), day(3)},
            new Object[] {"物料2", "2", "bd_material", null, day(5), null}, new Object[] {"物料3", "2", "bd_material", null, day(7), day(9)})
            .invokeOperation("save")));
        // A row without dates entered after an open-start row, and an open last row.
        assertEquals(List.of(), errors(newType(new Object[] {"物料1", "2", "bd_material", null, null, day(3)},
            new Object[] {"物料2", "2", "bd_material", null}, new Object[] {"物料3", "2", "bd_material", null, day(5), null}).invokeOperation("save")));
    }

    @Test
    void aFailedSaveLeavesTheModelsOfTheTypeAsStored() {
        BaseView type = newType(new Object[] {"数量", "0", null, "1"});
        // The type is saved first so the model below can reference its id.
        long typeId = save(type, "save");
        BaseView model = Host.openForm("msplan_priority_model");
        model.getModel().setValue("number", "PM-" + typeId);
        model.getModel().setValue("prioritytype", typeId);
        long modelId = save(model, "save");

        // The new row is numeric but has no sort, so the next save must fail.
        int row = type.getModel().createNewEntryRow("entryentity");
        type.getModel().setValue("elementname", "金额", row);
        type.getModel().setValue("elementtype", "0", row);
        assertFalse(type.invokeOperation("save").isSuccess());
        // The model still has the single row it had for the one-element type, so a refused save
        // does not rewrite the models of the type.
        assertEquals(1, BusinessDataServiceHelper.loadSingle(modelId, "msplan_priority_model").getDynamicObjectCollection("entryentity").size());
    }

    /** Saves a type through its form and returns its id. */
    public static long save(BaseView view, String operation) {
        // Fails the test on any message, so callers receive only ids of successful operations.
        OperationResult result = view.invokeOperation(operation);
        assertEquals(List.of(), errors(result));
        return view.getModel().getDataEntity().getLong("id");
    }

    @Test
    void savingOrSubmittingATypeBringsEveryModelOfItInLine() {
        BaseView type = newType(new Object[] {"数量", "0", null, "1"}, new Object[] {"日期", "1", null, "0"});
        long typeId = save(type, "save");
        BaseView model = Host.openForm("msplan_priority_model");
        model.getModel().setValue("number", "PM-" + typeId);
        model.getModel().setValue("prioritytype", typeId);
        // Marks the model's second row, the date element, with a field flag; the test expects the
        // flag to survive the type's later changes.
        model.getModel().setValue("fieldflag", "entryentity.billdate", 1);
        long modelId = save(model, "save");
        // A priority define for bd_supplier under the type; after the type changes, the model's
        // supplier row must point at it.
        DynamicObject define = BusinessDataServiceHelper.newDynamicObject("msplan_priority_define");
        define.set("number", "PD-" + typeId);
        define.set("prioritytype", typeId);
        define.set("elementobject", "bd_supplier");
        define.set("elementname", "供应商");
        SaveServiceHelper.save(new DynamicObject[] {define});

        // Dropping the numeric element and adding a supplier entity element leaves the type as
        // [日期, 供应商].
        type.getModel().deleteEntryRow("entryentity", 0);
        int row = type.getModel().createNewEntryRow("entryentity");
        type.getModel().setValue("elementname", "供应商", row);
        type.getModel().setValue("elementtype", "2", row);
        type.getModel().setValue("elementobject", "bd_supplier", row);
        save(type, "submit");

        // After submit the model's rows follow the type's order with seq 1 and 2. The date row
        // keeps its field flag; the supplier row links to the define and to the type's entry row
        // by its primary key.
        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(modelId, "msplan_priority_model").getDynamicObjectCollection("entryentity");
        assertEquals(List.of("日期", "供应商"), rows.stream().map(r -> r.getString("elementname")).collect(Collectors.toList()));
        assertEquals(List.of(1, 2), rows.stream().map(r -> r.getInt("seq")).collect(Collectors.toList()));
        assertEquals("entryentity.billdate", rows.get(0).getString("fieldflag"));
        assertEquals(define.getPkValue(), rows.get(1).get("prioritydefine_id"));
        assertEquals(type.getModel().getEntryRowEntity("entryentity", 1).getPkValue(), rows.get(1).get("elementid"));

        // Reordered to [供应商, 日期]: the model's rows follow.
        type.getModel().deleteEntryRow("entryentity", 0);
        row = type.getModel().createNewEntryRow("entryentity");
        type.getModel().setValue("elementname", "日期", row);
        type.getModel().setValue("elementtype", "1", row);
        type.getModel().setValue("sort", "0", row);
        save(type, "save");
        rows = BusinessDataServiceHelper.loadSingle(modelId, "msplan_priority_model").getDynamicObjectCollection("entryentity");
        assertEquals(List.of("供应商", "日期"), rows.stream().map(r -> r.getString("elementname")).collect(Collectors.toList()));
    }

    @Test
    void submitDropsAndRecreatesTheDemandPriorityTablesOfTheType() {
        BaseView type = newType(new Object[] {"数量", "0", null, "1"}, new Object[] {"物料", "2", "bd_material", null});
        long typeId = save(type, "submit");
        // The demand-priority table name is t_msplan_dp followed by the type id.
        String table = "t_msplan_dp" + typeId;
        // The columns are fid, fbillid, fentryid and fweight, then one felement column per element
        // in order. The numeric element's column takes 5.5, and the entity element's column holds
        // 6 and reads back as a long.
        DB.execute(DBRoute.of("scm"), "insert into " + table + " (fid, fbillid, fentryid, fweight, felement1, felement2) values (1, 2, 3, 4, 5.5, 6)");
        try (DataSet rows = DB.queryDataSet("test", DBRoute.of("scm"), "select * from " + table)) {
            assertEquals(List.of("fid", "fbillid", "fentryid", "fweight", "felement1", "felement2"),
                List.of(rows.getRowMeta().getFieldNames()));
            assertEquals(6L, rows.next().getLong("felement2"));
        }
        // A companion table with the _bd suffix is created along with the main one.
        assertTrue(DB.exitsTable(DBRoute.of("scm"), table + "_bd"));

        // Making element 1 a date type and submitting again must drop the table, so the row
        // inserted above is gone, and felement1 is recreated to hold a date.
        type.getModel().setValue("elementtype", "1", 0);
        type.getModel().setValue("sort", "0", 0);
        save(type, "submit");
        assertFalse(DB.queryDataSet("test", DBRoute.of("scm"), "select * from " + table).hasNext());
        DB.execute(DBRoute.of("scm"), "insert into " + table + " (fid, felement1) values (1, ?)", new Object[] {day(2)});
        try (DataSet rows = DB.queryDataSet("test", DBRoute.of("scm"), "select felement1 from " + table)) {
            // The date written into felement1 reads back as the same instant.
            assertEquals(day(2).getTime(), ((Date) rows.next().get("felement1")).getTime());
        }
    }
}
