/*
 * Drives msplan_report_commonquery through the host with cached in-memory data sets and saved
 * extension models. The billno parameter picks the model by its range value, and the cacheid
 * parameter names the data set. The report adds dynamic columns taken from other bills or from
 * formulas, and builds column heads from each column's JSON parameters. It then supports sorting
 * and column-head filters. Other tests check that an empty formula does not stop a query, that two
 * filter fields on the same base data each match their own row, and that the embedded filter grid
 * form is swapped when the range changes.
 */
package kd.mpscmm.msplan.reportext;

import static kd.mpscmm.msplan.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/** Extended reports: the query pipeline of ReportExtBaseQueryPlugin and the dynamic filter grid, on msplan_report_commonquery. */
class ReportExtQueryTest {
    private static final String REPORT = "msplan_report_commonquery";

    /** An audited, enabled model of the report for the billno range value. */
    static DynamicObject model(String range) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("msplan_reportextmodel");
        model.set("number", "RQ-" + System.nanoTime());
        model.set("reportentity_id", REPORT);
        model.set("status", "C");
        model.set("enable", "1");
        model.set("audittime", new java.util.Date());
        model.set("reportrangefieldnumber", "billno");
        // The range is saved wrapped in commas, while queries pass the bare value as billno. The
        // report matches the two to choose this model.
        model.set("reportrangefieldvalue", "," + range + ",");
        return model;
    }

    /**
     * Returns the new column row so callers can set further flags on it, such as isdynamicfield or
     * showsummary.
     */
    static DynamicObject column(DynamicObject model, String number, String name, String params) {
        DynamicObject column = model.getDynamicObjectCollection("columnentryentity").addNew();
        column.set("fieldnumber", number);
        column.set("fieldname", name);
        column.set("fieldparam_tag", params);
        return column;
    }

    /**
     * Callers pass field names and values in pairs; only the saved row's id is kept.
     */
    static long id(String entity, Object... values) {
        return save(entity, values).getLong("id");
    }

    /** A cached data set of the report: billno, org, material, qty, bizdate. */
    static String cache(Object[]... rows) {
        // Each row must follow this order and these types: billno, org id, material id, qty,
        // bizdate.
        RowMeta meta = new RowMeta(new String[] {"billno", "org", "material", "qty", "bizdate"},
            new DataType[] {DataType.StringType, DataType.LongType, DataType.LongType, DataType.BigDecimalType, DataType.TimestampType});
        // Caching the data set yields the id that the report reads back through its cacheid
        // parameter.
        return Algo.create("test").createDataSet(List.of(rows), meta).cache(new CacheHint()).getCacheId();
    }

    /**
     * Decimals lose trailing zeros and print plainly, so a qty with scale 2 compares as 30 rather
     * than 30.00. Other values go through String.valueOf, which prints a null as the text null.
     */
    static List<String> values(ReportList list, String field) {
        return list.getData().stream().map(r -> r.get(field) instanceof BigDecimal
            ? ((BigDecimal) r.get(field)).stripTrailingZeros().toPlainString() : String.valueOf(r.get(field))).collect(Collectors.toList());
    }

    @Test
    void aQueryConvertsTheDataSetByItsModelThenFiltersItsColumnHeads() {
        long n = System.nanoTime();
        long m1 = id("bd_material", "number", "M1-" + n, "name", "物料");
        long m2 = id("bd_material", "number", "M2-" + n, "name", "物料");
        // The factory and buyer orgs are joined by a default relation. That relation gives
        // GetPurChaseOrgByOrg the buyer to return for the factory org on each row.
        long factory = id("bos_org", "number", "P-" + n, "name", "工厂", "fisproduce", true);
        long buyer = id("bos_org", "number", "B-" + n, "name", "采购", "fispurchase", true);
        id("bos_org_orgrelation", "org_id", factory, "toorg_id", buyer, "viewtype", "02", "isdefault", true);
        // Three purchase orders: m1 with qty 30 and m2 with qty 5, both in status C, and m2 with
        // qty 99 in status A.
        for (Object[] line : new Object[][] {{m1, "30", "C"}, {m2, "5", "C"}, {m2, "99", "A"}}) {
            DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
            order.set("billno", "PO-" + n);
            order.set("billstatus", line[2]);
            DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
            row.set("material_id", line[0]);
            row.set("qty", new BigDecimal((String) line[1]));
            SaveServiceHelper.save(new DynamicObject[] {order});
        }

        String range = "Q" + n;
        DynamicObject model = model(range);
        column(model, "billno", "单号", "{\"fieldtype\":\"A\"}");
        // Material shows its base data by number. qty gets a summary. Mask B on bizdate is
        // expected to come out as yyyy-MM-dd. The org column is hidden.
        column(model, "material", "物料", "{\"fieldtype\":\"G\",\"entityobject\":\"bd_material\",\"displayprop\":\"number\"}");
        column(model, "qty", "需求数量", "{\"fieldtype\":\"B\",\"bigdecimalscale\":2}").set("showsummary", true);
        column(model, "bizdate", "日期", "{\"fieldtype\":\"E\",\"dateformatmask\":\"B\"}");
        column(model, "org", "组织", "{\"fieldtype\":\"G\",\"entityobject\":\"bos_org\"}").set("fieldunvisible", true);
        // purqty takes pm_purorderbill.billentry.qty from data source DS_001. Each report row is
        // matched to the orders by material through the field match entry below.
        DynamicObject purQty = column(model, "purqty", "采购数量", "{\"fieldtype\":\"B\"}");
        purQty.set("isdynamicfield", true);
        purQty.set("srcdsnumber", "DS_001");
        purQty.set("datasourceentity_id", "pm_purorderbill");
        purQty.set("converttype", "1");
        purQty.set("calculateexc_tag", "{\"expression\":\"pm_purorderbill.billentry.qty\"}");
        DynamicObject purOrg = column(model, "purorg", "采购组织", "{\"fieldtype\":\"G\",\"entityobject\":\"bos_org\"}");
        purOrg.set("isdynamicfield", true);
        purOrg.set("converttype", "1");
        // purorg has no data source; its expression maps each row's org to a purchasing org.
        purOrg.set("calculateexc_tag", "{\"expression\":\"GetPurChaseOrgByOrg(org)\"}");
        DynamicObject rest = column(model, "rest", "差额", "{\"fieldtype\":\"B\"}");
        rest.set("isdynamicfield", true);
        rest.set("converttype", "6");
        // rest is a plain text formula over two other columns of the same row, not a JSON
        // expression.
        rest.set("calculateexc", "purqty - qty");
        DynamicObject source = model.getDynamicObjectCollection("entryentity").addNew();
        source.set("dsnumber", "DS_001");
        source.set("extentity_id", "pm_purorderbill");
        // This billno filter with value C is what keeps the status A order out of purqty.
        source.set("filterrulevalue_tag", "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"67\",\"value\":[{\"value\":\"C\"}]}]}");
        DynamicObject match = source.getDynamicObjectCollection("fieldmatchentry").addNew();
        match.set("matchdsnumber", "DS_001");
        match.set("entrysrcentity_id", "pm_purorderbill");
        match.set("targetfieldnumber", "material");
        // Each report row's material is matched to billentry.material of the purchase orders.
        match.set("srcfieldnumber", "billentry.material");
        match.set("matchconverttype", "0");
        SaveServiceHelper.save(new DynamicObject[] {model});

        // B1 and B3 share material m1, and B2 has m2. B2 and B3 fall on the same day, B1 on the
        // day before.
        String cacheId = cache(new Object[] {"B1", factory, m1, new BigDecimal("10"), Timestamp.valueOf("2024-03-01 10:00:00")},
            new Object[] {"B2", factory, m2, new BigDecimal("20"), Timestamp.valueOf("2024-03-02 00:00:00")},
            new Object[] {"B3", factory, m1, new BigDecimal("7"), Timestamp.valueOf("2024-03-02 08:00:00")});
        ReportView view = Host.queryReport(REPORT, Map.of("cacheid", cacheId, "billno", range));
        ReportList list = view.getControl("reportlistap");
        assertNull(list.getMessage());
        assertEquals(List.of("B1", "B2", "B3"), values(list, "billno"));
        // purqty is 30 on both m1 rows and 5 on the m2 row; the status A order of 99 is left out.
        assertEquals(List.of("30", "5", "30"), values(list, "purqty"));
        assertEquals(List.of(buyer, buyer, buyer), list.getData().stream().map(r -> r.get("purorg")).collect(Collectors.toList()));
        // rest = purqty - qty: B1 30 - 10 = 20, B2 5 - 20 = -15, B3 30 - 7 = 23.
        assertEquals(List.of("20", "-15", "23"), values(list, "rest"));

        List<AbstractReportColumn> columns = list.getColumns();
        // Dynamic columns come after the plain columns, in entry order.
        assertEquals(List.of("billno", "material", "qty", "bizdate", "org", "purqty", "purorg", "rest"),
            columns.stream().map(c -> ((ReportColumn) c).getFieldKey()).collect(Collectors.toList()));
        assertEquals("需求数量", columns.get(2).getCaption().getLocaleValue());
        // showsummary on qty becomes a summary setting of 1 on its decimal column.
        assertEquals(1, ((DecimalReportColumn) columns.get(2)).getSummary());
        assertEquals("yyyy-MM-dd", ((DateTimeReportColumn) columns.get(3)).getMask());
        assertEquals("bd_material", ((ReportColumn) columns.get(1)).getEntityId());
        assertTrue(((ReportColumn) columns.get(4)).isHide());

        view.sortColumn("qty desc");
        // qty desc gives 20, 10, 7 (B2, B1, B3); asc reverses it.
        assertEquals(List.of("B2", "B1", "B3"), values(list, "billno"));
        view.sortColumn("qty asc");
        assertEquals(List.of("B3", "B1", "B2"), values(list, "billno"));

        // Each head filter narrows the rows further: either material, the day B2 and B3 share, and
        // a non-null qty.
        List<QFilter> heads = new ArrayList<>();
        heads.add(new QFilter("material", "=", "M1-" + n).or(new QFilter("material", "=", "M2-" + n)));
        heads.add(new QFilter("bizdate", "=", "2024-03-02"));
        heads.add(new QFilter("qty", "is not null", null));
        view.filterColumns(heads);
        assertNull(list.getMessage());
        // The two rows stay in the ascending qty order set above, 7 then 20.
        assertEquals(List.of("B3", "B2"), values(list, "billno"));
        // Adding qty > 8 drops B3, whose qty is 7.
        heads.add(new QFilter("qty", ">", "8"));
        view.filterColumns(heads);
        assertEquals(List.of("B2"), values(list, "billno"));
    }

    @Test
    void aDataSourceWhoseColumnHasAnEmptyFormulaStillLetsTheReportRun() {
        long n = System.nanoTime();
        DynamicObject model = model("N" + n);
        column(model, "billno", "单号", "{\"fieldtype\":\"A\"}");
        DynamicObject purQty = column(model, "purqty", "采购数量", "{\"fieldtype\":\"B\"}");
        purQty.set("isdynamicfield", true);
        purQty.set("srcdsnumber", "DS_001");
        purQty.set("datasourceentity_id", "pm_purorderbill");
        // An expression JSON holding an empty string is the case under test. The query must still
        // return the one cached row.
        purQty.set("calculateexc_tag", "{\"expression\":\"\"}");
        DynamicObject source = model.getDynamicObjectCollection("entryentity").addNew();
        source.set("dsnumber", "DS_001");
        source.set("extentity_id", "pm_purorderbill");
        DynamicObject match = source.getDynamicObjectCollection("fieldmatchentry").addNew();
        match.set("matchdsnumber", "DS_001");
        match.set("entrysrcentity_id", "pm_purorderbill");
        match.set("targetfieldnumber", "material");
        match.set("srcfieldnumber", "billentry.material");
        match.set("matchconverttype", "0");
        SaveServiceHelper.save(new DynamicObject[] {model});

        // Zero ids and a null date are enough, since only billno is checked.
        String cacheId = cache(new Object[] {"B1", 0L, 0L, BigDecimal.ONE, null});
        ReportList list = Host.queryReport(REPORT, Map.of("cacheid", cacheId, "billno", "N" + n)).getControl("reportlistap");
        assertEquals(List.of("B1"), values(list, "billno"));
    }

    @Test
    void aConditionOnTwoFieldsOfTheSameBaseDataReadsEachFieldsOwnRow() {
        long n = System.nanoTime();
        long m1 = id("bd_material", "number", "W1-" + n, "name", "物料");
        long m2 = id("bd_material", "number", "W2-" + n, "name", "物料");
        DynamicObject model = model("W" + n);
        column(model, "billno", "单号", "{\"fieldtype\":\"A\"}");
        // Both material columns are filter fields that reference their base data by number.
        for (String field : new String[] {"material", "material2"}) {
            column(model, field, "物料", "{\"fieldtype\":\"G\",\"entityobject\":\"bd_material\",\"refprop\":\"number\"}").set("isfilterfield", true);
        }
        SaveServiceHelper.save(new DynamicObject[] {model});
        // B1 holds W1 in material and W2 in material2; B2 swaps them.
        String cacheId = Algo.create("test").createDataSet(List.of(new Object[] {"B1", m1, m2}, new Object[] {"B2", m2, m1}),
            new RowMeta(new String[] {"billno", "material", "material2"}, new DataType[] {DataType.StringType, DataType.LongType, DataType.LongType}))
            .cache(new CacheHint()).getCacheId();

        ReportView view = (ReportView) Host.openForm(REPORT);
        view.getModel().setValue("cacheid", cacheId);
        view.getModel().setValue("billno", "W" + n);
        FilterCondition condition = new FilterCondition();
        // Filters material.number to W1 and material2.number to W2. Only B1 fits both, so each
        // condition must read its own field's base data row.
        for (String field : new String[] {"material", "material2"}) {
            SimpleFilterRow row = new SimpleFilterRow();
            row.setFieldName(field + ".number");
            row.setCompareType("67");
            row.setValue(List.of(new FilterValue(("material".equals(field) ? "W1-" : "W2-") + n)));
            condition.getFilterRow().add(row);
        }
        ((FilterGrid) view.lastShownForm().getControl("filtergridap")).SetValue(condition);
        // The condition is set on the grid of the form the report showed last, and query runs with
        // it.
        view.query();
        assertEquals(List.of("B1"), values(view.getControl("reportlistap"), "billno"));
    }

    /** A model whose filter fields are the given display columns of the data set. */
    static long filterModel(String range, String... filterFields) {
        DynamicObject model = model(range);
        column(model, "billno", "单号", "{\"fieldtype\":\"A\"}");
        column(model, "material", "物料", "{\"fieldtype\":\"G\",\"entityobject\":\"bd_material\",\"refprop\":\"number,name\"}");
        column(model, "qty", "数量", "{\"fieldtype\":\"B\"}");
        // Sets isfilterfield on each column whose number is in filterFields and clears it on the
        // rest.
        for (DynamicObject column : model.getDynamicObjectCollection("columnentryentity")) {
            column.set("isfilterfield", List.of(filterFields).contains(column.getString("fieldnumber")));
        }
        SaveServiceHelper.save(new DynamicObject[] {model});
        return model.getLong("id");
    }

    /**
     * Lists the fieldName of every column the filter grid offers.
     */
    static List<Object> filterColumns(BaseView filterView) {
        return ((FilterGrid) filterView.getControl("filtergridap")).getFilterColumns().stream().map(c -> c.get("fieldName"))
            .collect(Collectors.toList());
    }

    @Test
    void theReportEmbedsTheFilterGridOfTheModelItsRangeFieldChoosesAndQueriesWithItsCondition() {
        long n = System.nanoTime();
        long m1 = id("bd_material", "number", "F1-" + n, "name", "物料");
        long m2 = id("bd_material", "number", "F2-" + n, "name", "物料");
        // Two models on the same report: range X filters by billno and material, range Y by qty
        // only.
        long byMaterial = filterModel("X" + n, "billno", "material");
        long byQty = filterModel("Y" + n, "qty");
        String cacheId = cache(new Object[] {"B1", 0L, m1, new BigDecimal("10"), null},
            new Object[] {"B2", 0L, m2, new BigDecimal("20"), null}, new Object[] {"B3", 0L, m1, new BigDecimal("7"), null});

        // Before any range is set, the report shows a filter form in flex_filtergrid whose grid is
        // bound to msplan_report_emptyentity.
        ReportView view = (ReportView) Host.openForm(REPORT);
        BaseView none = view.lastShownForm();
        assertEquals("flex_filtergrid", none.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals("msplan_report_emptyentity", ((FilterGrid) none.getControl("filtergridap")).getEntityNumber());
        view.getModel().setValue("cacheid", cacheId);
        // Setting the range closes that placeholder form. It shows a new one that carries the
        // chosen model's id as reportModelConfigId.
        view.getModel().setValue("billno", "X" + n);
        BaseView filterView = view.lastShownForm();
        assertTrue(none.isClosed());
        assertEquals(byMaterial, (long) filterView.getFormShowParameter().getCustomParam("reportModelConfigId"));
        List<Object> columns = filterColumns(filterView);
        // A base data filter field expands into one column per refprop entry, here material.number
        // and material.name. qty is absent because this model does not mark it as a filter field.
        assertTrue(columns.containsAll(List.of("billno", "material.number", "material.name")) && !columns.contains("qty"));

        FilterCondition condition = new FilterCondition();
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("material.number");
        row.setCompareType("67");
        // Material number F1 selects B1 and B3, which both hold m1.
        row.setValue(List.of(new FilterValue("F1-" + n)));
        condition.getFilterRow().add(row);
        ((FilterGrid) filterView.getControl("filtergridap")).SetValue(condition);
        view.query();
        ReportList list = view.getControl("reportlistap");
        assertNull(list.getMessage());
        assertEquals(List.of("B1", "B3"), values(list, "billno"));

        // Switching the range to Y closes this filter form and shows one for the qty model.
        view.getModel().setValue("billno", "Y" + n);
        assertTrue(filterView.isClosed());
        assertEquals(byQty, (long) view.lastShownForm().getFormShowParameter().getCustomParam("reportModelConfigId"));
        assertEquals(List.of("qty"), filterColumns(view.lastShownForm()));
    }
}
