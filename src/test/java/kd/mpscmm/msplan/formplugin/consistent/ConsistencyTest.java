/*
 * Exercises the consistency screens: rule types and their dimension fields, configuration plans
 * for source bills, rules with quota schemes and suppliers, customer-specified records opened from
 * a source bill row, and the records an audit event generates from them. Static helpers save
 * entities from name/value pairs, build rule types with one dimension row per field, and build
 * rules with one supplier row per supplier. plan() creates, once per run, one audited plan for
 * sales orders that the two record tests share through planType, so each of them calls it first.
 * Tags combine nanoTime with a counter to keep numbers apart within and across runs. Each test
 * opens forms through Host, sets values, picks from pickers and trees, invokes operations, and
 * compares errors, messages and stored data.
 */
package kd.mpscmm.msplan.formplugin.consistent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/** Consistency rules, rule types, configuration plans, customer-specified records and the records generated from them. */
class ConsistencyTest {
    /**
     * The counter keeps tags distinct within one run even when the nanoTime part repeats.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    /**
     * The botp value stored on plan rows; for sm_salorder the plan form's botp combo offers
     * exactly this one item.
     */
    private static final String RULE = "1200101";
    /** The one audited plan for sales orders (a bill whose remark is "客指"), of a category C rule type. */
    private static long planType;

    private static String tag() {
        // nanoTime mod 1,000,000 keeps at most six digits, so a tag looks like "CS123456-7", and
        // the counter suffix separates calls that land on the same digits.
        return "CS" + System.nanoTime() % 1000000 + "-" + SEQ.incrementAndGet();
    }

    private static DynamicObject set(DynamicObject o, Object... values) {
        // Applies name, value pairs in order and returns the same object for chaining; an odd
        // length runs past the end.
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    private static long save(String entity, Object... values) {
        DynamicObject o = set(BusinessDataServiceHelper.newDynamicObject(entity), values);
        SaveServiceHelper.save(new DynamicObject[] {o});
        // Returns the id assigned on save, which callers pass on as a base data reference.
        return o.getLong("id");
    }

    private static long ruleType(String category, String... dims) {
        // Status "C" and the given category; the ruletype field holds the category.
        DynamicObject t = set(BusinessDataServiceHelper.newDynamicObject("msplan_consistentruletype"), "number", tag(),
            "status", "C", "ruletype", category);
        for (String dim : dims) {
            set(t.getDynamicObjectCollection("entryentity").addNew(), "dimenfieldflag", dim, "dimenfieldname", dim);
        }
        SaveServiceHelper.save(new DynamicObject[] {t});
        return t.getLong("id");
    }

    /** A stored consistency rule: rule type, org, main material, material group, quota scheme, suppliers. */
    private static DynamicObject rule(long type, long org, Object material, Object group, long scheme, Object... suppliers) {
        // Material and group may be null, and scheme 0 stands for no scheme, as the no-scheme case
        // in the getsupplier test uses.
        DynamicObject r = set(BusinessDataServiceHelper.newDynamicObject("msplan_consistencyrules"), "number", tag(),
            "status", "C", "ruletype", type, "org", org, "mainmaterial", material, "materialgroup", group, "quotaschemeid", scheme);
        for (Object s : suppliers) {
            // Each supplier becomes one row of the multi-select supplier collection.
            r.getDynamicObjectCollection("mulsupplier").addNew().set("fbasedataid_id", s);
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r;
    }

    /**
     * Synchronized, with the planType check, so the shared plan is created once even if tests run
     * in parallel; planType is set only after the save, so a failed save leaves it 0 and the next
     * call tries again.
     */
    private static synchronized void plan() {
        if (planType == 0) {
            long type = ruleType("C", "materialgroup");
            // The plan's filter matches sales orders on the remark that salesOrder() is given, so
            // bills with any other remark are not covered.
            DynamicObject plan = set(BusinessDataServiceHelper.newDynamicObject("msplan_consistentcfplan"), "number", tag(),
                "status", "C", "srcbill", "sm_salorder", "filter_value_tag",
                "{\"filterRow\":[{\"fieldName\":\"remark\",\"compareType\":\"67\",\"value\":[{\"value\":\"客指\"}]}]}");
            set(plan.getDynamicObjectCollection("entryentity").addNew(), "ruletype", type, "priority", 1, "botp", RULE);
            SaveServiceHelper.save(new DynamicObject[] {plan});
            planType = type;
        }
    }

    private static List<String> errors(OperationResult result) {
        // Messages of all errors and validation results, in the order the result holds them.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    private static String lastMessage(BaseView view) {
        // The most recent message shown on the view; with no messages the index is -1 and get
        // throws.
        return view.getMessages().get(view.getMessages().size() - 1).text();
    }

    private static Set<Long> suppliers(DynamicObject o) {
        // A TreeSet sorts the ids and drops repeats, so its toString, such as "[5, 9]", is stable
        // enough for records() to compare as text.
        return o.getDynamicObjectCollection("mulsupplier").stream().map(s -> s.getLong("fbasedataid_id"))
            .collect(Collectors.toCollection(TreeSet::new));
    }

    private static List<Object> ids(ListShowParameter picker) {
        // Opens the picker parameter as a list and returns the pks of its rows.
        return ((ListView) Host.openForm(picker)).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void configurationPlanFiltersItsSourceBillListsItsRulesKeepsTheConditionAndRefusesARepeatedCategoryAndPriority() {
        long typeC = ruleType("C");
        long typeA = ruleType("A");
        BaseView plan = Host.openForm("msplan_consistentcfplan");
        FilterGrid grid = plan.getControl("control_filter");
        // The filter grid stays disabled until a source bill is chosen.
        assertFalse(plan.isEnable("control_filter"));
        plan.getModel().setValue("number", tag());
        // Rows 1 and 3 share category C and priority 1, which submit must refuse.
        long[][] rows = {{typeC, 1}, {typeA, 1}, {typeC, 1}};
        for (long[] r : rows) {
            int row = plan.getModel().createNewEntryRow("entryentity");
            plan.getModel().setValue("ruletype", r[0], row);
            plan.getModel().setValue("priority", (int) r[1], row);
            // botp starts as "9", a value the later combo does not offer.
            plan.getModel().setValue("botp", "9", row);
        }
        // Choosing the source bill enables the filter, points it at sm_salorder, fills its
        // columns, limits botp to RULE and clears row 0's botp to "".
        plan.getModel().setValue("srcbill", "sm_salorder");
        assertTrue(plan.isEnable("control_filter"));
        assertEquals("sm_salorder", grid.getEntityNumber());
        List<Object> columns = grid.getFilterColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toList());
        assertTrue(columns.containsAll(List.of("billno", "remark", "org.number", "billentry.material.number")), columns.toString());
        assertEquals(List.of(RULE), ((ComboEdit) plan.getControl("botp")).getComboItems().stream().map(ComboItem::getValue)
            .collect(Collectors.toList()));
        assertEquals("", plan.getModel().getValue("botp", 0));
        for (int row = 0; row < rows.length; row++) {
            plan.getModel().setValue("botp", RULE, row);
        }
        // The condition holds a remark row and a row on a field sm_salorder does not have; after
        // reopening only the remark row is left.
        grid.SetValue(SerializationUtils.fromJsonString("{\"filterRow\":[{\"fieldName\":\"remark\",\"compareType\":\"67\","
            + "\"value\":[{\"value\":\"客指\"}]},{\"fieldName\":\"nosuchfield\",\"compareType\":\"9\"}]}", FilterCondition.class));

        // The error names rows 1 and 3; setting the third row's priority (index 2) to 2 lets
        // submit succeed.
        assertEquals(List.of("一致性规则类型分录第1，3行，“规则分类”、“优先级” 的组合值重复，请至少修改一项。"),
            errors(plan.invokeOperation("submit")));
        plan.getModel().setValue("priority", 2, 2);
        assertTrue(plan.invokeOperation("submit").isSuccess());

        BaseView again = Host.openForm("msplan_consistentcfplan", plan.getModel().getDataEntity().getPkValue());
        FilterGrid restored = again.getControl("control_filter");
        assertEquals(List.of("remark"), restored.getFilterGridState().getFilterCondition().getFilterRow().stream()
            .map(r -> r.getFieldName()).collect(Collectors.toList()));
        assertEquals(1, ((ComboEdit) again.getControl("botp")).getComboItems().size());
        // Clearing the source bill disables the filter and empties both its condition and the botp
        // items.
        again.getModel().setValue("srcbill", null);
        assertFalse(again.isEnable("control_filter"));
        assertTrue(restored.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
        assertTrue(((ComboEdit) again.getControl("botp")).getComboItems().isEmpty());
    }

    /** Picks a field in the rule type's field tree for the current dimension row. */
    private static TreeNode pick(BaseView type, int row, String fieldId) {
        // The current dimension row decides which row the picked field is written to.
        type.getModel().setEntryCurrentRowIndex("entryentity", row);
        type.click("dimenfieldflag");
        BaseView tree = type.lastShownForm();
        assertEquals("msplan_billfieldselect", tree.getFormShowParameter().getFormId());
        // The field id is returned before the tree closes, as the client does; the parent's
        // response then shows up in its model and messages.
        tree.returnDataToParent(fieldId);
        tree.close();
        // The tree offered is read from the treenodes parameter passed to the selector, so the
        // test can check which fields it contained.
        return JSON.parseObject((String) tree.getFormShowParameter().getCustomParam("treenodes"), TreeNode.class);
    }

    @Test
    void ruleTypeDimensionsArePickedFromTheRuleFieldsWithoutSubFieldsRepeatsOrTheSupplier() {
        BaseView type = Host.openForm("msplan_consistentruletype");
        type.getModel().setValue("number", tag());
        type.getModel().createNewEntryRow("entryentity");
        type.getModel().createNewEntryRow("entryentity");
        // The tree offers mainmaterial.number, yet picking it is refused with a message, so only
        // header and reference fields are accepted.
        TreeNode tree = pick(type, 0, "mainmaterial.number");
        assertTrue(tree.getTreeNode("org") != null && tree.getTreeNode("mainmaterial.number") != null);
        assertEquals("维度字段不允许配置非单据头或引用属性字段。", lastMessage(type));
        // The supplier field is refused outright, and the flag on row 0 stays "".
        pick(type, 0, "mulsupplier");
        assertEquals("“供应商”不允许配置为维度字段。", lastMessage(type));
        assertEquals("", type.getModel().getValue("dimenfieldflag", 0));
        // org is accepted, and its caption fills the dimension name.
        pick(type, 0, "org");
        assertEquals("org", type.getModel().getValue("dimenfieldflag", 0));
        assertEquals("生产组织", String.valueOf(type.getModel().getValue("dimenfieldname", 0)));
        // Picking org again on row 1 is refused as a repeat of row 0.
        pick(type, 1, "org");
        assertEquals("规则维度中已配置该维度字段，不允许重复配置。", lastMessage(type));
        pick(type, 1, "mainmaterial");
        assertEquals("主物料", String.valueOf(type.getModel().getValue("dimenfieldname", 1)));
        // Clearing the flag also clears the name to null.
        type.getModel().setValue("dimenfieldflag", "", 1);
        assertNull(type.getModel().getValue("dimenfieldname", 1));
        assertTrue(type.invokeOperation("save").isSuccess());
    }

    @Test
    void consistencyRuleTakesAQuotaSchemeAndIsValidatedOnSubmit() {
        String t = tag();
        long org = save("bos_org", "number", t + "O", "name", "一厂", "fispurchase", true);
        long material = save("bd_material", "number", t + "M");
        long scheme = save("msbd_quotascheme", "number", t + "Q", "name", "主配额");
        long disabled = save("msbd_quotascheme", "number", t + "X", "enable", "0");
        long typeA = ruleType("A", "org", "mainmaterial");
        long typeB = ruleType("B", "org", "mainmaterial");

        BaseView rule = Host.openForm("msplan_consistencyrules");
        // The scheme picker lists only enabled schemes, and a pick writes "number-name" text plus
        // the id, as the plan programme does.
        rule.click("quotascheme");
        ListView schemes = (ListView) rule.lastShownForm();
        List<Object> listed = schemes.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertTrue(listed.contains(scheme) && !listed.contains(disabled));
        schemes.pick(scheme);
        assertEquals(t + "Q-主配额", rule.getModel().getValue("quotascheme"));
        assertEquals(scheme, rule.getModel().getValue("quotaschemeid"));

        rule.getModel().setValue("number", t + "R1");
        rule.getModel().setValue("ruletype", typeA);
        rule.getModel().setValue("org", org);
        // Category A with no supplier and no main material fails with both errors, supplier first,
        // then the empty dimension named by its key.
        assertEquals(List.of("一致性规则类型等于客户指定或者合规限定时，供应商不允许为空。", "规则维度“mainmaterial”不允许为空。"),
            errors(rule.invokeOperation("submit")));
        // Category B with the material filled passes without suppliers.
        rule.getModel().setValue("ruletype", typeB);
        rule.getModel().setValue("mainmaterial", material);
        assertTrue(rule.invokeOperation("submit").isSuccess());
        BaseView reopened = Host.openForm("msplan_consistencyrules", rule.getModel().getDataEntity().getPkValue());
        assertEquals(t + "Q-主配额", reopened.getModel().getValue("quotascheme"));
        // Resubmitting the reopened rule succeeds, so the duplicate check does not count the
        // record itself.
        assertTrue(reopened.invokeOperation("submit").isSuccess());

        BaseView twin = Host.openForm("msplan_consistencyrules");
        twin.getModel().setValue("number", t + "R2");
        twin.getModel().setValue("ruletype", typeB);
        twin.getModel().setValue("org", org);
        twin.getModel().setValue("mainmaterial", material);
        // A second rule with the same type, org and material fails on the combined dimension
        // values.
        assertEquals(List.of("“org”，“mainmaterial”的组合值与其他表单重复，请至少修改一项。"), errors(twin.invokeOperation("submit")));
    }

    private static void quota(long scheme, long org, long material, Object... supplierAndBaseQty) {
        DynamicObject q = set(BusinessDataServiceHelper.newDynamicObject("msbd_quota"), "number", tag(), "quotascheme", scheme,
            "org", org, "material", material);
        for (int i = 0; i < supplierAndBaseQty.length; i += 2) {
            set(q.getDynamicObjectCollection("entryentity").addNew(), "supplier", supplierAndBaseQty[i], "quotaratio",
                new BigDecimal(50), "adjustbaseqty", new BigDecimal(supplierAndBaseQty[i + 1].toString()));
        }
        SaveServiceHelper.save(new DynamicObject[] {q});
    }

    @Test
    void getSupplierFillsEachRuleWithTheQuotaSuppliersOfItsPurchaseOrgAndMaterials() {
        String t = tag();
        long pur = save("bos_org", "number", t + "P", "name", "采购一部", "fispurchase", true);
        long plant = save("bos_org", "number", t + "F", "name", "二厂");
        long lone = save("bos_org", "number", t + "L", "name", "三厂");
        // The relation makes pur the default purchase org for plant; lone has no relation and is
        // no purchase org.
        save("bos_org_orgrelation", "org", plant, "toorg", pur, "viewtype", "02", "isdefault", true);
        long group = save("bd_materialgroup", "number", t + "G");
        long m1 = save("bd_material", "number", t + "M1", "group", group);
        long m2 = save("bd_material", "number", t + "M2", "group", group);
        long s1 = save("bd_supplier", "number", t + "S1");
        long s2 = save("bd_supplier", "number", t + "S2");
        long s3 = save("bd_supplier", "number", t + "S3");
        long scheme = save("msbd_quotascheme", "number", t + "Q");
        // m1's quota lists s1 with base 10 and s3 with base 0; m2's lists s1 with 10 and s2 with
        // 5.
        quota(scheme, pur, m1, s1, 10, s3, 0);
        quota(scheme, pur, m2, s1, 10, s2, 5);
        long type = ruleType("C");

        // byGroup starts with s3 and afterwards holds exactly s1 and s2 from m1 and m2 in the
        // group, so stored suppliers are replaced; s3, whose only quota row has base 0, appears in
        // no result.
        DynamicObject byGroup = rule(type, plant, null, group, scheme, s3);
        DynamicObject byM2 = rule(type, plant, m2, null, scheme);
        DynamicObject byM1 = rule(type, pur, m1, null, scheme);
        DynamicObject notPurchase = rule(type, lone, m1, null, scheme);
        DynamicObject noMaterial = rule(type, pur, null, null, scheme);
        DynamicObject noScheme = rule(type, pur, m1, null, 0);
        OperationResult result = OperationServiceHelper.executeOperate("getsupplier", "msplan_consistencyrules",
            new DynamicObject[] {byGroup, byM2, byM1, notPurchase, noMaterial, noScheme}, OperateOption.create());

        // The three rules that fail are reported in input order, each prefixed with its number.
        assertEquals(List.of(notPurchase.getString("number") + "：生产组织“三厂”不是采购组织或者不存在委托的采购组织，无法获取配额供应商。",
            noMaterial.getString("number") + "：不存在主物料或者物料分类，无法获取配额供应商。",
            noScheme.getString("number") + "：不存在配额方案，无法获取配额供应商。"), errors(result));
        Map<String, Set<Long>> stored = new HashMap<>();
        for (DynamicObject r : new DynamicObject[] {byGroup, byM2, byM1}) {
            stored.put(r.getString("number"), suppliers(BusinessDataServiceHelper.loadSingle(r.getPkValue(), "msplan_consistencyrules")));
        }
        assertEquals(Set.of(s1, s2), stored.get(byGroup.getString("number")));
        assertEquals(Set.of(s1, s2), stored.get(byM2.getString("number")));
        assertEquals(Set.of(s1), stored.get(byM1.getString("number")));
    }

    /** A stored sales order with one row per material; its remark decides whether the plan's filter takes it. */
    private static DynamicObject salesOrder(long org, String remark, long... materials) {
        // Status "C", one row per material with quantity 10; a repeated material gives two rows.
        DynamicObject bill = set(BusinessDataServiceHelper.newDynamicObject("sm_salorder"), "billno", tag(), "org", org,
            "remark", remark, "billstatus", "C");
        for (long m : materials) {
            set(bill.getDynamicObjectCollection("billentry").addNew(), "material", m, "qty", BigDecimal.TEN);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /** Opens the customer-specified record of a source bill's row, as the source bill does. */
    private static BaseView specify(String entity, DynamicObject bill, int row) {
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(row);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msplan_customer_specified");
        // The same parameters a source bill passes: pks, entry key, bill number, org, the row's
        // material as product, and a one-based row sequence, so row 1 becomes 2.
        Object[] params = {"sourceentity", entity, "sourcebillid", bill.getPkValue(), "sourcebillentryid", entry.getPkValue(),
            "sourceentrykey", "billentry", "sourcebillno", bill.getString("billno"), "org", bill.get("org_id"),
            "product", entry.get("material_id"), "sourceentryseq", row + 1};
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.openForm(p);
    }

    @Test
    void customerSpecifiedRecordIsPrefilledFromItsSourceRowOrLoadedAndOffersOnlyThePlansGroupsAndSuppliers() {
        plan();
        String t = tag();
        long org = save("bos_org", "number", t + "O");
        long m = save("bd_material", "number", t + "M");
        long g1 = save("bd_materialgroup", "number", t + "G1");
        long g2 = save("bd_materialgroup", "number", t + "G2");
        long s1 = save("bd_supplier", "number", t + "S1");
        long s2 = save("bd_supplier", "number", t + "S2");
        rule(planType, org, null, g1, 0, s1, s2);
        rule(planType, org, null, g2, 0);

        // Opened for pm_purapplybill, for which no plan exists, the first message reports that no
        // plan is available.
        assertEquals("业务对象“采购申请单”不存在可用的一致性记录表配置方案。",
            specify("pm_purapplybill", salesOrder(org, "客指", m), 0).getMessages().get(0).text());
        // A sales order whose remark the plan's filter does not match cancels the form with the
        // same kind of message.
        BaseView refused = specify("sm_salorder", salesOrder(org, "其他", m), 0);
        assertTrue(refused.isCancelled());
        assertEquals("业务对象“销售订单”不存在可用的一致性记录表配置方案。", refused.getMessages().get(0).text());

        DynamicObject bill = salesOrder(org, "客指", m, m);
        BaseView record = specify("sm_salorder", bill, 1);
        assertFalse(record.isCancelled());
        DynamicObject data = record.getModel().getDataEntity();
        // Prefilled from the parameters; the source bill and entry pks are held as strings, and
        // the sequence is 2 for row 1.
        assertEquals(List.of(org, m, "sm_salorder", bill.getString("billno"), "billentry", bill.getPkValue().toString(),
            bill.getDynamicObjectCollection("billentry").get(1).getPkValue().toString(), 2),
            List.of(data.get("org_id"), data.get("product_id"), data.get("sourceentity_id"), data.get("sourcebillno"),
                data.get("sourceentrykey"), data.get("sourcebillid"), data.get("sourcebillentryid"), data.get("sourceentryseq")));

        record.getModel().createNewEntryRow("entryentity");
        BasedataEdit groups = record.getControl("materialgroup");
        BasedataEdit suppliers = record.getControl("supplier");
        // The group picker offers g1 but not g2, whose rule lists no suppliers.
        List<Object> offered = ids((ListShowParameter) groups.beforeF7Select(0).getFormShowParameter());
        assertTrue(offered.contains(g1) && !offered.contains(g2));
        // With no group chosen, the supplier picker is not opened and a message asks for the group
        // of row 1.
        assertNull(suppliers.beforeF7Select(0));
        assertEquals("请先选择第1行的物料分类。", lastMessage(record));
        record.f7Select("materialgroup", 0, g1);
        // After g1, the supplier picker offers exactly g1's rule suppliers, s1 then s2.
        assertEquals(List.of(s1, s2), ids((ListShowParameter) suppliers.beforeF7Select(0).getFormShowParameter()));
        record.f7Select("supplier", 0, s2);
        // Clearing the group also clears the chosen supplier.
        record.getModel().setValue("materialgroup", null, 0);
        assertNull(record.getModel().getValue("supplier", 0));
        record.f7Select("materialgroup", 0, g1);
        record.f7Select("supplier", 0, s1);
        assertTrue(record.invokeOperation("save").isSuccess());

        // Reopening the same source row loads the saved record, while row 0 gets a new unsaved
        // record with id 0.
        BaseView loaded = specify("sm_salorder", bill, 1);
        assertEquals(data.getPkValue(), loaded.getModel().getDataEntity().getPkValue());
        assertEquals(s1, loaded.getModel().getEntryRowEntity("entryentity", 0).get("supplier_id"));
        assertEquals(0L, specify("sm_salorder", bill, 0).getModel().getDataEntity().getLong("id"));
    }

    private static List<String> records(DynamicObject bill) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : BusinessDataServiceHelper.load("msplan_consistency_record", "id",
            new QFilter[] {new QFilter("sourcebillid", "=", bill.getPkValue().toString())}, "id")) {
            // Every record must carry the plan's rule type, status "C", the source entity, bill
            // number and org.
            assertEquals(List.of(planType, "C", "sm_salorder", bill.getString("billno"), bill.get("org_id")),
                List.of(r.get("ruletype_id"), r.get("billstatus"), r.get("sourceentity_id"), r.get("sourcebillno"), r.get("org_id")));
            // Each record becomes "entry:group:material:[suppliers]", and the list is sorted so
            // the check ignores creation order.
            rows.add(r.get("sourcebillentryid") + ":" + r.get("materialgroup_id") + ":" + r.get("mainmaterial_id") + ":" + suppliers(r));
        }
        rows.sort(null);
        return rows;
    }

    @Test
    void auditEventOfASourceBillReplacesItsConsistencyRecordsWithOnePerMaterialOfEachSpecifiedGroup() {
        plan();
        String t = tag();
        long org = save("bos_org", "number", t + "O");
        long g1 = save("bd_materialgroup", "number", t + "G1");
        long g2 = save("bd_materialgroup", "number", t + "G2");
        long m1 = save("bd_material", "number", t + "M1", "group", g1);
        long m2 = save("bd_material", "number", t + "M2", "group", g1);
        long m3 = save("bd_material", "number", t + "M3", "group", g2);
        long s1 = save("bd_supplier", "number", t + "S1");
        long s2 = save("bd_supplier", "number", t + "S2");
        // The bill has rows m1 and m3, and the specified record is tied to row 1 (m3), with g1
        // mapped to s1 and g2 to s2.
        DynamicObject bill = salesOrder(org, "客指", m1, m3);
        Object entry = bill.getDynamicObjectCollection("billentry").get(1).getPkValue();
        DynamicObject specified = set(BusinessDataServiceHelper.newDynamicObject("msplan_customer_specified"), "org", org,
            "sourceentity", "sm_salorder", "sourcebillid", bill.getPkValue().toString(), "sourcebillentryid", entry.toString(),
            "sourceentrykey", "billentry", "sourcebillno", bill.getString("billno"));
        set(specified.getDynamicObjectCollection("entryentity").addNew(), "materialgroup", g1, "supplier", s1);
        set(specified.getDynamicObjectCollection("entryentity").addNew(), "materialgroup", g2, "supplier", s2);
        SaveServiceHelper.save(new DynamicObject[] {specified});

        // Each material of a specified group gets one record against the specified entry, so g1
        // yields m1 and m2 even though m2 is on no bill row and m1 is on another row.
        List<String> group1 = new ArrayList<>(List.of(entry + ":" + g1 + ":" + m1 + ":[" + s1 + "]",
            entry + ":" + g1 + ":" + m2 + ":[" + s1 + "]"));
        List<String> both = new ArrayList<>(group1);
        both.add(entry + ":" + g2 + ":" + m3 + ":[" + s2 + "]");
        // Sorted because records() returns sorted strings.
        group1.sort(null);
        both.sort(null);
        Host.raiseEvent("sm_salorder", "audit", List.of(bill.getPkValue().toString()));
        assertEquals(both, records(bill));
        // A second audit leaves the same three records, so audit replaces the bill's records
        // instead of adding more.
        Host.raiseEvent("sm_salorder", "audit", List.of(bill.getPkValue().toString()));
        assertEquals(both, records(bill));

        // Removing the g2 row and auditing again leaves only the g1 records.
        specified.getDynamicObjectCollection("entryentity").remove(1);
        SaveServiceHelper.save(new DynamicObject[] {specified});
        Host.raiseEvent("sm_salorder", "audit", List.of(bill.getPkValue().toString()));
        assertEquals(group1, records(bill));
    }
}
