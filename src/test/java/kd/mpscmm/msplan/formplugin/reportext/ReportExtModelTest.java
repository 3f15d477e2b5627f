/*
 * Drives the report extension model bill (msplan_reportextmodel) for one report,
 * msplan_report_commonquery, through its form plug-ins and operations. Choosing the report fills
 * the dataset columns and the display columns. Dialogs then define dynamic fields, pick base data
 * and properties, and write formulas, filter rules and source codes back onto rows. Delete
 * operations guard preset rows and rows still in use, and save, submit, audit and enable validate
 * the model. Helpers open a model bound to the report, fill a field dialog, pick a row in a
 * msplan_select_repfields picker, answer a dialog, list an F7 picker's ids and build a minimal
 * model that passes every check. Dialogs are read through lastShownForm right after the click or
 * operation that opened them, so each pick depends on the step before it.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

/** Report extension models: the model bill, its field dialogs and its operations, run through the stand-in host. */
class ReportExtModelTest {
    /**
     * The report whose list columns every newModel loads. The asserts expect billno, org,
     * material, unit, qty and bizdate, in that order.
     */
    private static final String REPORT = "msplan_report_commonquery";

    /**
     * Opens a model and numbers it with System.nanoTime, so models created in one run get
     * different numbers. Choosing the report fills both the dataset entry and the display entry.
     */
    static BaseView newModel() {
        BaseView model = Host.openForm("msplan_reportextmodel");
        model.getModel().setValue("number", "REM-" + System.nanoTime());
        model.f7Select("reportentity", -1, REPORT);
        return model;
    }

    /**
     * One field's string value from every row of the named entry, in row order.
     */
    static List<String> column(BaseView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Returns null when no message has been shown yet.
     */
    static String lastMessage(BaseView view) {
        return view.getMessages().isEmpty() ? null : view.getMessages().get(view.getMessages().size() - 1).text();
    }

    /**
     * Every error or validation message of an operation result, in order. An empty list means
     * success here.
     */
    static List<String> errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /** Opens the field dialog with an operation (or a hyperlink), enters the values and presses OK. */
    static BaseView fieldDialog(BaseView model, String operation, Object... values) {
        // Only opens the dialog and fills it. Pressing OK is left to the caller, which can add
        // rows or vary values first.
        model.invokeOperation(operation);
        BaseView dialog = model.lastShownForm();
        // values holds name/value pairs: even indexes are field names and odd indexes their
        // values. An odd count would throw on the last name.
        for (int i = 0; i < values.length; i += 2) {
            dialog.getModel().setValue((String) values[i], values[i + 1]);
        }
        return dialog;
    }

    @Test
    void pickingAReportLoadsItsListColumnsAndUpdatingAndMovingKeepsTheDisplayColumnsInStep() {
        BaseView model = newModel();
        // Expected dataset columns of the report, in list order.
        List<String> reportColumns = List.of("billno", "org", "material", "unit", "qty", "bizdate");
        assertEquals(reportColumns, column(model, "entryentitydscolumn", "dsfieldnumber"));
        assertEquals(List.of("文本", "组织", "基础资料", "计量单位", "数量", "日期"), column(model, "entryentitydscolumn", "dsdatatype"));
        // Each dataset row keeps a JSON parameter. For the material column it records field type G
        // and the base data entity bd_material.
        JSONObject material = JSON.parseObject(column(model, "entryentitydscolumn", "dsfieldparam_tag").get(2));
        assertEquals("G", material.getString("fieldtype"));
        assertEquals("bd_material", material.getString("entityobject"));
        // Display columns start as a copy of the dataset columns in the same order.
        assertEquals(reportColumns, column(model, "columnentryentity", "fieldnumber"));

        EntryGrid columns = model.getControl("columnentryentity");
        // Removes the org display row, marks billno (now row 0) as preset and renumbers it to
        // oldcolumn, then renames the dataset qty row.
        columns.selectRows(1);
        model.invokeOperation("deletecolumnentry");
        model.getModel().setValue("issyssetfield", true, 0);
        model.getModel().setValue("fieldnumber", "oldcolumn", 0);
        model.getModel().setValue("dsfieldname", "订货数量", 4);
        // updatecolumn rebuilds the display rows from the dataset. Rows still in the dataset keep
        // their place, oldcolumn is dropped despite the preset flag, and the missing billno and
        // org are appended in dataset order. Captions refresh, so qty at index 2 reads 订货数量.
        model.invokeOperation("updatecolumn");
        assertEquals(List.of("material", "unit", "qty", "bizdate", "billno", "org"), column(model, "columnentryentity", "fieldnumber"));
        assertEquals("订货数量", model.getModel().getValue("fieldname", 2));

        // Trace: from material, unit, qty, bizdate, billno, org, moving row 5 (org) to the top and
        // then row 1 (material) to the bottom gives the asserted order.
        columns.selectRows(5);
        model.invokeOperation("btnsettop");
        columns.selectRows(1);
        model.invokeOperation("btnsetbottom");
        assertEquals(List.of("org", "unit", "qty", "bizdate", "billno", "material"), column(model, "columnentryentity", "fieldnumber"));
    }

    @Test
    void aDynamicFieldDefinedInTheDialogFillsANewDisplayRowAndItsNumberCannotBeUsedTwice() {
        BaseView model = newModel();
        // A combo field (type F). The key name fieldnumer is the dialog's own field name.
        BaseView dialog = fieldDialog(model, "adddynamicfield", "fieldtype", "F", "fieldnumer", "Level", "fieldname", "等级");
        dialog.getModel().batchCreateNewEntryRow("statusentryentity", 2);
        for (int row = 0; row < 2; row++) {
            // Both status rows get value 1, so OK is refused with a duplicate message that reports
            // the 1-based second row.
            dialog.getModel().setValue("combstatusvalue", "1", row);
            dialog.getModel().setValue("combstatusname", "级别" + row, row);
        }
        dialog.click("btnok");
        assertEquals("状态列表数据分录第2行：状态值存在重复数据。", lastMessage(dialog));
        // Making the values distinct lets OK close the dialog.
        dialog.getModel().setValue("combstatusvalue", "2", 1);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());

        // The new display row is appended at the end.
        int row = model.getModel().getEntryRowCount("columnentryentity") - 1;
        // The number is stored lowercased (Level becomes level), and type F is shown as 下拉列表.
        assertEquals("level", model.getModel().getValue("fieldnumber", row));
        assertEquals("等级", model.getModel().getValue("fieldname", row));
        assertEquals("下拉列表", model.getModel().getValue("datatype", row));
        assertEquals(Boolean.TRUE, model.getModel().getValue("isdynamicfield", row));
        // The row's JSON parameter keeps the field type and the status rows in order but not the
        // number, which lives in fieldnumber.
        JSONObject param = JSON.parseObject((String) model.getModel().getValue("fieldparam_tag", row));
        assertEquals("F", param.getString("fieldtype"));
        assertEquals(List.of("1", "2"), param.getJSONArray("statusentryentity").stream()
            .map(i -> ((JSONObject) i).getString("combstatusvalue")).collect(Collectors.toList()));
        assertNull(param.getString("fieldnumer"));

        // LEVEL clashes with level regardless of case and qty clashes with a report column. Both
        // are refused, the dialog stays open, and the message shows the lowercased number.
        for (String used : new String[] {"LEVEL", "qty"}) {
            BaseView again = fieldDialog(model, "adddynamicfield", "fieldtype", "A", "fieldnumer", used, "fieldname", "重复");
            again.click("btnok");
            assertFalse(again.isClosed());
            assertEquals("字段编码“" + used.toLowerCase() + "”已经存在，不允许重复创建。", lastMessage(again));
        }
        // With isdynamicfield false the same qty is accepted, and the flag is carried onto the new
        // row.
        fieldDialog(model, "adddynamicfield", "fieldtype", "A", "fieldnumer", "qty", "fieldname", "数量", "isdynamicfield", false).click("btnok");
        assertEquals(Boolean.FALSE, model.getModel().getValue("isdynamicfield", model.getModel().getEntryRowCount("columnentryentity") - 1));
    }

    /** Picks a row of a msplan_select_repfields picker by field number and presses OK. */
    static void pickField(BaseView picker, String fieldNumber) {
        ((EntryGrid) picker.getControl("entry")).selectRows(column(picker, "entry", "fieldnumber").indexOf(fieldNumber));
        // Selects the row at the index of the field number in the picker's entry grid, then
        // confirms. An absent number gives index -1.
        picker.click("btnok");
    }

    @Test
    void theFieldDialogChecksEachFieldTypeAndTakesBaseDataAndItsPropertiesFromItsPickers() {
        BaseView model = newModel();
        // Each case holds the expected message followed by name/value pairs. The checks cover a
        // missing type, a missing number or name, a date format for E, status rows for F, a base
        // data object for G (dynamic or not), a related base data field for H, and for J a flex
        // type before the related field.
        Object[][] refused = {
            {"未录入字段类型。", "fieldnumer", "f1", "fieldname", "字段"},
            {"字段编码与字段名称不允许为空。", "fieldtype", "A", "fieldname", "字段"},
            {"请录入日期格式。", "fieldtype", "E", "fieldnumer", "f1", "fieldname", "字段"},
            {"未录入状态列表数据。", "fieldtype", "F", "fieldnumer", "f1", "fieldname", "字段"},
            {"未录入基础资料对象。", "fieldtype", "G", "fieldnumer", "f1", "fieldname", "字段"},
            {"未录入基础资料对象。", "fieldtype", "G", "fieldnumer", "f1", "fieldname", "字段", "isdynamicfield", false},
            {"未录入“关联基础资料”字段。", "fieldtype", "H", "fieldnumer", "f1", "fieldname", "字段"},
            {"未录入“弹性域”类型。", "fieldtype", "J", "fieldnumer", "f1", "fieldname", "字段"},
            {"未录入“关联基础资料”字段。", "fieldtype", "J", "fieldnumer", "f1", "fieldname", "字段", "flextype", "辅助属性"}};
        for (Object[] c : refused) {
            // copyOfRange drops the message so only the pairs reach the dialog.
            BaseView dialog = fieldDialog(model, "adddynamicfield", java.util.Arrays.copyOfRange(c, 1, c.length));
            dialog.click("btnok");
            assertEquals(c[0], lastMessage(dialog));
            assertFalse(dialog.isClosed());
        }

        // A supplier base data field with its entity already chosen, so the property pickers can
        // list supplier fields.
        BaseView base = fieldDialog(model, "adddynamicfield", "fieldtype", "G", "fieldnumer", "supplier", "fieldname", "供应商",
            "entityobject", "bd_supplier");
        // The display property picker lists the supplier's fields, and number is chosen.
        base.click("displayprop");
        assertTrue(column(base.lastShownForm(), "entry", "fieldnumber").containsAll(List.of("number", "name")));
        pickField(base.lastShownForm(), "number");
        // The reference property dialog gets the supplier fields as a JSON tree under treeData.
        // Its reply is a JSON object whose refProps value is itself a JSON string of the chosen
        // list.
        base.click("refprop");
        BaseView refCols = base.lastShownForm();
        assertEquals("msplan_reportextref_col", refCols.getFormShowParameter().getFormId());
        assertNotNull(JSON.parseObject((String) refCols.getFormShowParameter().getCustomParam("treeData"),
            kd.bos.entity.tree.TreeNode.class).getTreeNode("number"));
        refCols.returnDataToParent(JSON.toJSONString(java.util.Map.of("refProps", JSON.toJSONString(List.of("number", "name")))));
        refCols.close();
        base.click("btnok");
        // The stored parameter keeps the entity, the single display property and the reference
        // properties comma-joined.
        JSONObject param = JSON.parseObject((String) model.getModel().getValue("fieldparam_tag",
            model.getModel().getEntryRowCount("columnentryentity") - 1));
        assertEquals(List.of("bd_supplier", "number", "number,name"),
            List.of(param.getString("entityobject"), param.getString("displayprop"), param.getString("refprop")));

        // A base data property field (type H), which needs a related base data column first.
        BaseView prop = fieldDialog(model, "adddynamicfield", "fieldtype", "H", "fieldnumer", "materialmodel", "fieldname", "规格");
        prop.click("refbasedataprop");
        // The related field picker lists the model's base data display columns in order, including
        // supplier added just above. Picking material sets entityobject to bd_material.
        assertEquals(List.of("org", "material", "unit", "supplier"), column(prop.lastShownForm(), "entry", "fieldnumber"));
        pickField(prop.lastShownForm(), "material");
        assertEquals("bd_material", ((DynamicObject) prop.getModel().getValue("entityobject")).getPkValue());
        prop.click("btnok");
        // OK is refused until a display property is picked from the related entity.
        assertEquals("未录入“显示属性”字段。", lastMessage(prop));
        prop.click("displayprop");
        pickField(prop.lastShownForm(), "modelnum");
        prop.click("btnok");
        assertTrue(prop.isClosed());
        // Type H is shown as 基础资料属性. Clicking the row's number hyperlink reopens the dialog filled
        // from the stored parameter.
        assertEquals("基础资料属性", model.getModel().getValue("datatype", model.getModel().getEntryRowCount("columnentryentity") - 1));
        model.hyperLinkClick("columnentryentity", "fieldnumber", model.getModel().getEntryRowCount("columnentryentity") - 1);
        assertEquals("modelnum", model.lastShownForm().getModel().getValue("displayprop"));
    }

    /** The ids the F7 picker of a base data field lists on a row, after the plug-ins filtered it. */
    static List<Object> pickerIds(BaseView view, String field, int row) {
        // Returns null when beforeF7Select yields no event, which the asserts treat as a refused
        // picker. Otherwise the list is opened with the event's show parameter, so the plug-ins'
        // filters apply, and the row keys are collected.
        BeforeF7SelectEvent e = ((BasedataEdit) view.getControl(field)).beforeF7Select(row);
        return e == null ? null
            : ((ListView) Host.open(e.getFormShowParameter(), view)).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** The stand-in's user answers a dialog that has no plug-in here. */
    static void answer(BaseView dialog, Object data) {
        // Returns the data to the parent and closes the dialog, so the parent's close callback
        // sees the answer.
        dialog.returnDataToParent(data);
        dialog.close();
    }

    @Test
    void dataSourcesGetCodesAndTheirPickersFormulasAndFilterRulesWriteBackToTheirRows() {
        // Without a report, a data source row's entity picker is refused with a message asking for
        // the report first. A display row's data source picker still lists entities, including the
        // report itself.
        BaseView empty = Host.openForm("msplan_reportextmodel");
        empty.invokeOperation("newentry");
        assertNull(pickerIds(empty, "extentity", 0));
        assertEquals("请先录入报表对象。", lastMessage(empty));
        empty.getModel().createNewEntryRow("columnentryentity");
        assertTrue(pickerIds(empty, "datasourceentity", 0).containsAll(List.of(REPORT, "pm_purorderbill")));

        BaseView model = newModel();
        // Codes: three rows get DS_001 to DS_003. After deleting DS_002, the next two rows take
        // the lowest free code (DS_002) and then DS_004, so codes are not renumbered.
        for (int i = 0; i < 3; i++) {
            model.invokeOperation("newentry");
        }
        ((EntryGrid) model.getControl("entryentity")).selectRows(1);
        model.invokeOperation("deleteentry");
        model.invokeOperation("newentry");
        model.invokeOperation("newentry");
        assertEquals(List.of("DS_001", "DS_003", "DS_002", "DS_004"), column(model, "entryentity", "dsnumber"));
        // The extension entity picker leaves out the model's own report.
        List<Object> entities = pickerIds(model, "extentity", 0);
        assertTrue(entities.contains("pm_purorderbill") && !entities.contains(REPORT));
        model.f7Select("extentity", 0, "pm_purorderbill");

        ((EntryGrid) model.getControl("entryentity")).selectRows(1);
        // Row 1 has no extension entity, so adding a match row is refused and none is added. Its
        // filter rule cell is refused for the same reason.
        model.invokeOperation("newentry_match");
        assertEquals("未录入“扩展对象实体”。", lastMessage(model));
        assertEquals(0, model.getModel().getEntryRowCount("fieldmatchentry"));
        model.cellClick("entryentity", "filterrule", 1);
        assertEquals("请先填写来源对象实体。", lastMessage(model));
        ((EntryGrid) model.getControl("entryentity")).selectRows(0);
        // With row 0 selected, the new match row takes that source's code and entity.
        model.invokeOperation("newentry_match");
        assertEquals("DS_001", model.getModel().getValue("matchdsnumber", 0));
        assertEquals("pm_purorderbill", ((DynamicObject) model.getModel().getValue("entrysrcentity", 0)).getPkValue());

        // The target field comes from the dataset columns. The source field comes from a tree of
        // the source entity's fields, and the answer writes back the key and the caption path
        // 物料.编码.
        model.click("targetfieldnumber");
        pickField(model.lastShownForm(), "org");
        model.click("srcfieldnumber");
        BaseView fields = model.lastShownForm();
        assertNotNull(JSON.parseObject((String) fields.getFormShowParameter().getCustomParam("treenodes"),
            kd.bos.entity.tree.TreeNode.class).getTreeNode("billentry.material.number"));
        answer(fields, "billentry.material.number");
        assertEquals(List.of("org", "组织", "billentry.material.number", "物料.编码"), List.of(model.getModel().getValue("targetfieldnumber"),
            model.getModel().getValue("targetfieldname"), model.getModel().getValue("srcfieldnumber"), model.getModel().getValue("srcfieldname")));

        // Convert type 1 makes the formula cell open a dialog whose tree holds the dataset fields
        // with base data children. The third child of material is its name.
        model.getModel().setValue("matchconverttype", "1", 0);
        model.click("matchcalculatetext");
        BaseView matchFormula = model.lastShownForm();
        kd.bos.entity.tree.TreeNode dsTree = JSON.parseObject((String) matchFormula.getFormShowParameter().getCustomParam("treenodes"),
            kd.bos.entity.tree.TreeNode.class);
        assertEquals("名称", dsTree.getTreeNode("material").getChildren().get(2).getText());
        // The formula answer is JSON with expression and exprDesc, written to the hidden
        // expression field and the shown text.
        answer(matchFormula, "{\"expression\":\"org\",\"exprDesc\":\"组织\"}");
        assertEquals(List.of("org", "组织"), List.of(model.getModel().getValue("matchcalculateexc"), model.getModel().getValue("matchcalculatetext")));

        // The filter dialog receives the source entity number. Its answer carries the filter JSON
        // and the row, and is written back as readable text plus the raw JSON in
        // filterrulevalue_tag.
        model.cellClick("entryentity", "filterrule", 0);
        BaseView condition = model.lastShownForm();
        assertEquals("pm_purorderbill", condition.getFormShowParameter().getCustomParam("number"));
        String filter = "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"67\",\"value\":[{\"value\":\"C\"}],\"logic\":\"1\"},"
            + "{\"fieldName\":\"supplier\",\"compareType\":\"9\"}]}";
        answer(condition, new java.util.HashMap<>(java.util.Map.of("filter", filter, "number", "pm_purorderbill", "row", 0)));
        assertEquals("单据状态 等于 C或者 供应商 不为空 ", model.getModel().getValue("filterrule", 0));
        assertEquals(filter, model.getModel().getValue("filterrulevalue_tag", 0));

        // The qty display row, found by number because earlier steps do not move it.
        int qty = column(model, "columnentryentity", "fieldnumber").indexOf("qty");
        model.cellClick("columnentryentity", "srcdsnumber", qty);
        // The source picker is given only data sources that have an extension entity, here DS_001
        // alone.
        model.click("srcdsnumber");
        BaseView sources = model.lastShownForm();
        assertEquals(List.of("DS_001"), ((List<?>) sources.getFormShowParameter().getCustomParam("list")).stream()
            .map(m -> ((java.util.Map<?, ?>) m).get("number")).collect(Collectors.toList()));
        // Choosing DS_001 fills the row's data source entity from that source.
        answer(sources, new java.util.HashMap<>(java.util.Map.of("dsnumber", "DS_001")));
        assertEquals("pm_purorderbill", ((DynamicObject) model.getModel().getValue("datasourceentity", qty)).getPkValue());
        model.getModel().setValue("converttype", "1", qty);
        // With convert type 1, calculatetext opens botp_formula with the allowed functions as text
        // in functiontypes. The asserts expect ROUND and GetPurChaseOrgByOrg but not DATEDIFF.
        model.click("calculatetext");
        BaseView formula = model.lastShownForm();
        assertEquals("botp_formula", formula.getFormShowParameter().getFormId());
        String functions = formula.getFormShowParameter().getCustomParam("functiontypes");
        assertTrue(functions.contains("Id=\"ROUND\"") && functions.contains("Id=\"GetPurChaseOrgByOrg\"") && !functions.contains("Id=\"DATEDIFF\""));
        answer(formula, "{\"expression\":\"billentry.qty * 2\",\"exprDesc\":\"数量 * 2\"}");
        assertEquals(List.of("billentry.qty * 2", "数量 * 2"), List.of(model.getModel().getValue("calculateexc", qty),
            model.getModel().getValue("calculatetext", qty)));

        // Picking plantype as the range field fills its caption and a default value A, and loads
        // its combo values A, B and C into the range value control.
        model.click("reportrangefieldnumber");
        pickField(model.lastShownForm(), "plantype");
        assertEquals(List.of("计划类型", "A"), List.of(model.getModel().getValue("reportrangefieldname"),
            model.getModel().getValue("reportrangefieldvalue")));
        assertEquals(List.of("A", "B", "C"), ((kd.bos.form.field.MulComboEdit) model.getControl("reportrangefieldvalue")).getComboItems()
            .stream().map(kd.bos.form.field.ComboItem::getValue).collect(Collectors.toList()));
    }

    /** Selects rows of an entry's grid and runs a delete operation; the rows the entry keeps after it. */
    static List<String> delete(BaseView model, String operation, String entry, String field, int... rows) {
        ((EntryGrid) model.getControl(entry)).selectRows(rows);
        // Runs the delete operation on the rows selected by the caller and returns what the entry
        // keeps.
        model.invokeOperation(operation);
        return column(model, entry, field);
    }

    @Test
    void presetRowsUsedDataSetFieldsAndUsedDataSourceCodesAreNotDeleted() {
        BaseView model = newModel();
        // With billno preset, deleting rows 1 and 0 together is refused as a whole: all six rows
        // stay.
        model.getModel().setValue("issyssetfield", true, 0);
        assertEquals(6, delete(model, "deletecolumnentry", "columnentryentity", "fieldnumber", 1, 0).size());
        assertEquals("您所选择的数据包含系统预设字段，不允许进行删除。", lastMessage(model));
        // A preset dataset row is refused too, and the message reports it with a 1-based row
        // number.
        model.getModel().setValue("dsissyssetfield", true, 5);
        assertEquals(6, delete(model, "deletedscolumnentry", "entryentitydscolumn", "dsfieldnumber", 5).size());
        assertEquals("第“6”行，系统预设字段不允许删除。", lastMessage(model));

        // Appends a type H display row that refers to the material column, so the dataset material
        // row is now in use.
        int row = model.getModel().createNewEntryRow("columnentryentity");
        model.getModel().setValue("fieldnumber", "materialmodel", row);
        model.getModel().setValue("fieldparam_tag", "{\"fieldtype\":\"H\",\"refbasedataprop\":\"material\",\"displayprop\":\"modelnum\"}", row);
        // Removing the material and qty display rows leaves the dataset material row still used by
        // materialmodel, the org row still used by the org display row, and qty unused, so only
        // qty is deleted.
        delete(model, "deletecolumnentry", "columnentryentity", "fieldnumber", 2, 4);
        assertEquals(6, delete(model, "deletedscolumnentry", "entryentitydscolumn", "dsfieldnumber", 2).size());
        assertEquals("第“3”行，字段编码“material”已经被显示分录字段“materialmodel”使用。", lastMessage(model));
        assertEquals(6, delete(model, "deletedscolumnentry", "entryentitydscolumn", "dsfieldnumber", 1).size());
        assertEquals("第“2”行，字段编码“org”已经被显示分录字段“org”使用。", lastMessage(model));
        assertEquals(List.of("billno", "org", "material", "unit", "bizdate"), delete(model, "deletedscolumnentry", "entryentitydscolumn", "dsfieldnumber", 4));

        // Three data sources, DS_001 to DS_003, all on purchase orders.
        for (int i = 0; i < 3; i++) {
            model.invokeOperation("newentry");
            model.f7Select("extentity", i, "pm_purorderbill");
        }
        ((EntryGrid) model.getControl("entryentity")).selectRows(0);
        // DS_001 gets a match row, and the display row at index 3 (reported as row 4) takes DS_002
        // as its source, so only DS_003 is free to delete.
        model.invokeOperation("newentry_match");
        model.getModel().setValue("srcdsnumber", "DS_002", 3);
        assertEquals(3, delete(model, "deleteentry", "entryentity", "dsnumber", 0).size());
        assertEquals("数据源编码“DS_001”，已被匹配维度设置分录的第“1”行使用，请先删除匹配维度分录数据。", lastMessage(model));
        assertEquals(3, delete(model, "deleteentry", "entryentity", "dsnumber", 1).size());
        assertEquals("数据源编码“DS_002”，已被报表显示字段配置分录的第“4”行使用，请先删除字段配置分录数据。", lastMessage(model));
        assertEquals(List.of("DS_001", "DS_002"), delete(model, "deleteentry", "entryentity", "dsnumber", 2));
    }

    /** A model of the report with one data source (DS_001, purchase orders) matched on the organisation under org control. */
    static BaseView validModel() {
        // One data source, DS_001 on purchase orders, matched org to org with org control. Save,
        // submit and audit accept it with no errors.
        BaseView model = newModel();
        model.invokeOperation("newentry");
        model.f7Select("extentity", 0, "pm_purorderbill");
        model.invokeOperation("newentry_match");
        model.getModel().setValue("targetfieldnumber", "org", 0);
        model.getModel().setValue("srcfieldnumber", "org", 0);
        model.getModel().setValue("matchisorgctrl", true, 0);
        return model;
    }

    /**
     * Saves a valid model whose range field is plantype. Values are comma-delimited with leading
     * and trailing commas, so overlap is judged per value. Returns the saved id.
     */
    static long saveWithRange(String value) {
        BaseView model = validModel();
        model.click("reportrangefieldnumber");
        pickField(model.lastShownForm(), "plantype");
        model.getModel().setValue("reportrangefieldvalue", value);
        assertEquals(List.of(), errors(model.invokeOperation("save")));
        return model.getModel().getDataEntity().getLong("id");
    }

    @Test
    void auditAndEnableRefuseAnOverlappingRangeOfTheSameReportAndStampTheirUserAndTime() {
        // Auditing stamps the auditor (user 1) and the audit time.
        long first = saveWithRange(",A,");
        BaseView model = Host.openForm("msplan_reportextmodel", first);
        assertEquals(List.of(), errors(model.invokeOperation("submit")));
        assertEquals(List.of(), errors(model.invokeOperation("audit")));
        DynamicObject audited = BusinessDataServiceHelper.loadSingle(first, "msplan_reportextmodel");
        assertEquals(1L, audited.getDynamicObject("auditor").getPkValue());
        assertNotNull(audited.getDate("audittime"));
        // Enabling stamps enableor and clears disableor.
        model.invokeOperation("disable");
        model.invokeOperation("enable");
        assertEquals(1L, ((DynamicObject) model.getModel().getValue("enableor")).getPkValue());
        assertNull(model.getModel().getValue("disableor"));

        // A,B overlaps A on the same report, so audit is refused naming the first model's number
        // and the status stays A. C overlaps nothing and passes.
        BaseView overlapping = Host.openForm("msplan_reportextmodel", saveWithRange(",A,B,"));
        String number = audited.getString("number");
        assertEquals(List.of("报表对象“" + REPORT + "”已经存在相同范围字段值的模型编码“" + number + "”。"),
            errors(overlapping.invokeOperation("audit")));
        assertEquals("A", overlapping.getModel().getValue("status"));
        BaseView apart = Host.openForm("msplan_reportextmodel", saveWithRange(",C,"));
        assertEquals(List.of(), errors(apart.invokeOperation("audit")));

        // After the first model is disabled, its range no longer blocks audit. Re-enabling it is
        // then refused against the model just audited.
        model.invokeOperation("disable");
        assertNotNull(model.getModel().getValue("disabletime"));
        assertNull(model.getModel().getValue("enableor"));
        assertEquals(List.of(), errors(overlapping.invokeOperation("audit")));
        assertEquals(List.of("报表对象“" + REPORT + "”已经存在相同范围字段值的模型编码“" + overlapping.getModel().getValue("number") + "”。"),
            errors(model.invokeOperation("enable")));
        // Unaudit clears the auditor and the audit time.
        model.invokeOperation("unaudit");
        assertNull(model.getModel().getValue("auditor"));
        assertNull(model.getModel().getValue("audittime"));
    }

    @Test
    void oneAuditOfModelsOfTwoReportsWithTheSameRangeValueRefusesNeither() {
        // Two saved models share range D. The second's report is changed in memory only before a
        // single batch audit, and neither is refused because the overlap check is per report.
        DynamicObject[] models = {BusinessDataServiceHelper.loadSingle(saveWithRange(",D,"), "msplan_reportextmodel"),
            BusinessDataServiceHelper.loadSingle(saveWithRange(",D,"), "msplan_reportextmodel")};
        models[1].set("reportentity_id", "pm_purorderbill");
        assertEquals(List.of(), errors(kd.bos.servicehelper.operation.OperationServiceHelper.executeOperate("audit",
            "msplan_reportextmodel", models, kd.bos.dataentity.OperateOption.create())));
    }

    /** Adds a match row to the first data source: target field, source field, org control, formula. */
    static void matchRow(BaseView model, String target, String source, boolean orgCtrl, String expression) {
        // Appends a match row with the given target, source and org control. A non-null expression
        // is wrapped as JSON with an expression key, and null leaves the formula empty.
        int row = model.getModel().createNewEntryRow("fieldmatchentry");
        model.getModel().setValue("targetfieldnumber", target, row);
        model.getModel().setValue("srcfieldnumber", source, row);
        model.getModel().setValue("matchisorgctrl", orgCtrl, row);
        model.getModel().setValue("matchcalculateexc_tag", expression == null ? null : "{\"expression\":\"" + expression + "\"}", row);
    }

    @Test
    void saveAndSubmitRefuseIncompleteDataSetsSourcesMatchRowsAndDisplayRows() {
        // LinkedHashMap keeps the cases in order. Each key is the only error expected, and each
        // value is the change applied to a fresh valid model.
        java.util.Map<String, java.util.function.Consumer<BaseView>> cases = new java.util.LinkedHashMap<>();
        cases.put("数据集字段分录第“2”行的字段编码“billno”存在重复数据。", m -> m.getModel().setValue("dsfieldnumber", "billno", 1));
        cases.put("数据集字段分录第“5”行的字段编码“qty”未设置字段参数。", m -> m.getModel().setValue("dsfieldparam_tag", "{}", 4));
        cases.put("扩展对象设置分录第“2”行的数据源编码“DS_002”对应的“扩展实体对象”为空。", m -> m.invokeOperation("newentry"));
        cases.put("扩展对象设置分录第“1”行的数据源编码“DS_001”未设置匹配维度数据。", m -> m.getModel().deleteEntryData("fieldmatchentry"));
        cases.put("数据源编码“DS_001”对应的第“2”行匹配维度分录，未设置数据集字段或计算公式。", m -> matchRow(m, null, "billno", false, null));
        cases.put("数据源编码“DS_001”对应的第“2”行匹配维度分录，字段编码“price”在数据集字段分录中不存在。",
            m -> matchRow(m, "price", "billno", false, null));
        cases.put("数据源编码“DS_001”对应的第“2”行匹配维度分录，启用了组织管控过滤，但扩展对象字段编码“billno”不是组织类型字段。",
            m -> matchRow(m, "billno", "billno", true, null));
        // The formula's first parsed field, qty, is not an organisation field, so the row is
        // refused even though org follows it.
        cases.put("数据源编码“DS_001”对应的第“2”行匹配维度分录，启用了组织管控过滤，但数据集字段编码“qty”不是组织类型字段。",
            m -> matchRow(m, null, "org", true, "ROUND(qty, 2) + org"));
        // NOW() parses to no field, so an org-controlled row has nothing to control on.
        cases.put("数据源编码“DS_001”对应的第“2”行匹配维度分录，启用了组织管控过滤，但计算公式“{\"expression\":\"NOW()\"}”解析字段为空。",
            m -> matchRow(m, null, "org", true, "NOW()"));
        // A second org-controlled row whose formula resolves to org is refused as a duplicate
        // control row.
        cases.put("数据源编码“DS_001”的匹配维度分录存在多条管控组织过滤数据。", m -> matchRow(m, null, "org", true, "org"));
        // Five more rows plus the one from validModel make six, one over the maximum of five.
        cases.put("数据源编码“DS_001”的匹配维度分录行数“6”超过了系统设定的最大数“5”，请调整数据。", m -> {
            for (int i = 0; i < 5; i++) {
                matchRow(m, "billno", "billno", false, null);
            }
        });
        cases.put("报表显示字段分录未录入数据。", m -> m.getModel().deleteEntryData("columnentryentity"));
        cases.put("报表显示字段分录：第“2”行字段编码“billno”存在重复数据。", m -> m.getModel().setValue("fieldnumber", "billno", 1));
        cases.put("报表显示字段分录：第“7”行字段编码“price”在数据集字段分录中不存在。", m -> {
            m.getModel().setValue("fieldnumber", "price", m.getModel().createNewEntryRow("columnentryentity"));
        });
        cases.put("取值数据源编码“DS_009”不存在扩展数据对象分录中。", m -> {
            m.getModel().setValue("srcdsnumber", "DS_009", 0);
            m.getModel().setValue("datasourceentity", "pm_purorderbill", 0);
        });
        cases.put("取值数据源编码“DS_001”对应的取值来源对象“pm_purapplybill”与扩展数据对象中的来源“pm_purorderbill”对象不匹配。", m -> {
            m.getModel().setValue("srcdsnumber", "DS_001", 0);
            m.getModel().setValue("datasourceentity", "pm_purapplybill", 0);
        });
        // Save and submit must each report exactly the one expected error.
        for (java.util.Map.Entry<String, java.util.function.Consumer<BaseView>> c : cases.entrySet()) {
            BaseView model = validModel();
            c.getValue().accept(model);
            assertEquals(List.of(c.getKey()), errors(model.invokeOperation("save")));
            assertEquals(List.of(c.getKey()), errors(model.invokeOperation("submit")));
        }
        // With no report there are no dataset columns, and that single error is reported before
        // the other checks.
        BaseView noReport = Host.openForm("msplan_reportextmodel");
        assertEquals(List.of("未录入数据集字段数据。"), errors(noReport.invokeOperation("save")));
        BaseView model = validModel();
        // A second match row without org control is allowed. Submitting it succeeds and leaves the
        // stored status at B.
        matchRow(model, null, "org", false, "org");
        assertEquals(List.of(), errors(model.invokeOperation("submit")));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(model.getModel().getDataEntity().getPkValue(), "msplan_reportextmodel")
            .getString("status"));
    }
}
