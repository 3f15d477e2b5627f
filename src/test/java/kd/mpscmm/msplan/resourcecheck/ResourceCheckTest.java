/*
 * Tests resource check items on purchase applications built by a fixture. The items cover
 * conditions set up as entries (checktype A), SQL with ${...} parameters (B) and a Java plug-in
 * (C). Items are saved, submitted and audited through operations, then run from the list after a
 * confirm, and each run's job progress form is closed. Their results are read through the item's
 * lastcheckresultid. Further tests cover default check points, the test operation's error report,
 * the result bill's drill-down lists, SQL parameter plug-ins and the field pick dialog.
 */
package kd.mpscmm.msplan.resourcecheck;

import static kd.mpscmm.msplan.TestData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.mpscmm.msplan.mservice.service.resourcecheck.SqlParamHelper;
import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;
import kd.mpscmm.msplan.resourcecheck.consts.ResourceCheckConsts;

/** Resource checks: check items, running them from the list, their results, defaults, tests and the SQL parameters. */
class ResourceCheckTest {
    /**
     * Shared by every fixture so that two fixtures created in the same clock tick still differ.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final String RC = "msplan_resourcecheck";

    /** Materials m1 (ordered) and m2; purchase applications A1 (m1, audited), A2 (m2, audited), A3 (m2, saved),
     * A4 (m2, submitted); an order of m1. */
    static final class Fixture {
        /**
         * Nanosecond clock modulo one million, plus a counter; 123456 with counter 3 gives
         * 123456-3, making the first application A123456-3-1. Every number built here carries it,
         * so checks filtered on it see only this fixture's bills.
         */
        final String u = System.nanoTime() % 1_000_000 + "-" + SEQ.incrementAndGet();
        final Long a1;
        final Long a2;
        final Long a3;
        final Long a4;
        /**
         * Field initialisers run before the constructor body, so org is already saved when apply
         * uses it.
         */
        final DynamicObject org = save("bos_org", "number", "RO" + u, "name", "组织" + u);

        Fixture() {
            DynamicObject m1 = save("bd_material", "number", "RM" + u + "-1", "name", "物料1");
            DynamicObject m2 = save("bd_material", "number", "RM" + u + "-2", "name", "物料2");
            // Status C is audited, A saved and B submitted; only m1 gets a purchase order below.
            a1 = apply("A" + u + "-1", "C", m1);
            a2 = apply("A" + u + "-2", "C", m2);
            a3 = apply("A" + u + "-3", "A", m2);
            a4 = apply("A" + u + "-4", "B", m2);
            DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
            order.set("billno", "O" + u);
            DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
            row.set("material", m1.getPkValue());
            row.set("qty", new BigDecimal(5));
            // The order holds 5 of m1, which makes A1 pass the checks that look for an order of
            // the application's material.
            SaveServiceHelper.save(new DynamicObject[] {order});
        }

        Long apply(String billno, String status, DynamicObject material) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pm_purapplybill");
            bill.set("billno", billno);
            bill.set("billstatus", status);
            bill.set("org", org.getPkValue());
            bill.getDynamicObjectCollection("entryentity").addNew().set("material", material.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {bill});
            // The key is set on the bill by the save and cast to Long.
            return (Long) bill.getPkValue();
        }

        /** A check item on the purchase applications recording bill id, number and org. */
        DynamicObject check(String number, String checkType) {
            // The item is left unsaved so that callers can adjust it; its three result field rows
            // copy the bill's id, number and org into the result entity.
            DynamicObject check = BusinessDataServiceHelper.newDynamicObject(RC);
            check.set("number", number + u);
            check.set("name", number);
            check.set("checktype", checkType);
            check.set("mainentity", "pm_purapplybill");
            check.set("resultentitynumber", "msplan_checkresult");
            resultField(check, "bizbillid", "id");
            resultField(check, "bizbillno", "billno");
            resultField(check, "bizorg", "org");
            return check;
        }

        /** Applications without an order of their material, of this fixture, in status A or C. */
        DynamicObject configCheck(String number) {
            // Expected outcome: A1 passes because its material has an order, A4 is left out by the
            // status filter, and A2 and A3 fail.
            DynamicObject check = check(number, "A");
            check.set("srcentity", "pm_purorderbill");
            DynamicObject filter = check.getDynamicObjectCollection("filterentry").addNew();
            filter.set("entitytype", "A");
            filter.set("filterentity", "pm_purapplybill");
            // The main entity's filter on billno uses the fixture's prefix, so only this fixture's
            // applications are checked.
            filter.set("filterrulevalue_tag", condition("billno", "60", "A" + u));
            // Orders are matched to applications by material: the application's
            // entryentity.material against the order's billentry.material.
            DynamicObject match = check.getDynamicObjectCollection("fieldmatchentry").addNew();
            match.set("targetfieldnumber", "entryentity.material");
            match.set("converttype", "0");
            match.set("srcfieldnumber", "billentry.material");
            // The first logic row tests the matched order's billentry.qty with condition G and is
            // joined to the next row by orand A.
            DynamicObject noOrder = check.getDynamicObjectCollection("checklogicentry").addNew();
            noOrder.set("leftchar", "B");
            noOrder.set("entryfiltertype", "A");
            noOrder.set("entryleftentitytype", "B");
            noOrder.set("entryleftentity", "pm_purorderbill");
            noOrder.set("entryleftfieldnumber", "billentry.qty");
            noOrder.set("condition", "G");
            noOrder.set("rightchar", "B");
            noOrder.set("orand", "A");
            // The second row filters the application's billstatus with the values A and C.
            DynamicObject status = check.getDynamicObjectCollection("checklogicentry").addNew();
            status.set("entryfiltertype", "B");
            status.set("entryleftentitytype", "A");
            status.set("entryleftentity", "pm_purapplybill");
            status.set("entryfiltervalue_tag", "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"67\","
                + "\"value\":[{\"value\":\"A\"},{\"value\":\"C\"}]}]}");
            return check;
        }

        /** The applications of this fixture in the status a SQL parameter gives. */
        DynamicObject sqlCheck(String number, String status) {
            // Parameter number is ST plus u with hyphens turned into underscores, e.g. ST123456_3.
            String param = "ST" + u.replace("-", "_");
            DynamicObject sqlParam = save("msplan_rc_sqlparam", "number", param, "name", "状态", "type", "B",
                "paramvalue", status);
            // The shared parameter set, loaded by its fixed key, gains a row for the new
            // parameter; SQL placeholders are filled from the parameters in this set, as the
            // parameter test shows.
            DynamicObject paramSet = BusinessDataServiceHelper.loadSingle(ResourceCheckConsts.KEY_PARAMDEFID, "msplan_rc_paramset");
            paramSet.getDynamicObjectCollection("paramentry").addNew().set("sqlparam", sqlParam.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {paramSet});
            DynamicObject check = check(number, "B");
            // Selects this fixture's applications whose status equals the parameter's value, so
            // sqlCheck(..., "B") finds A4 alone.
            check.set("txtsql_tag", "select fid, fbillno from t_pm_purapplybill where fbillno like 'A" + u
                + "%' and fbillstatus = ${" + param + "}");
            return check;
        }
    }

    static String condition(String field, String compare, String value) {
        // Builds filter JSON with one row and a single value for the given field and compare type.
        return "{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"" + compare + "\",\"value\":[{\"value\":\""
            + value + "\"}]}]}";
    }

    static void resultField(DynamicObject check, String resultField, String srcField) {
        DynamicObject row = check.getDynamicObjectCollection("resultfieldentry").addNew();
        row.set("resultfieldflag", resultField);
        row.set("resultsrcfieldflag", srcField);
    }

    /** Saves, submits and audits the item through its operations (enabled by default). */
    static Long audited(DynamicObject check) {
        for (String op : new String[] {"save", "submit", "audit"}) {
            // A failure message shows the operation and every error or validation message it
            // returned; the save sets the key that is returned afterwards.
            OperationResult r = OperationServiceHelper.executeOperate(op, RC, new DynamicObject[] {check}, OperateOption.create());
            assertTrue(r.isSuccess(), op + ": " + errors(r));
        }
        return (Long) check.getPkValue();
    }

    static List<String> errors(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    static ListView list() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(RC);
        p.setBillFormId(RC);
        p.setAppId("msplan");
        return (ListView) Host.openForm(p);
    }

    static String lastMessage(BaseView view) {
        // Returns the text of the latest message, or null when none was shown.
        return view.getMessages().isEmpty() ? null : view.getMessages().get(view.getMessages().size() - 1).text();
    }

    /** Runs the list operation on the items, answers Yes and closes the job's progress form when the job has run. */
    static void runFromList(ListView list, String operation, Object... ids) {
        list.select(ids);
        list.invokeOperation(operation);
        // A confirm must appear; when it does not, the failure shows the last message, which for a
        // refused item is the reason, as refused checks.
        assertNotNull(list.getConfirmMessage(), lastMessage(list));
        list.answerConfirm(MessageBoxResult.Yes);
        closeProgress(list);
    }

    static void closeProgress(BaseView opener) {
        BaseView progress = opener.lastShownForm();
        // The job's progress form must be the last form shown, or the assertion fails.
        assertEquals("sch_jobprogress", progress.getFormShowParameter().getFormId());
        progress.close();
    }

    static DynamicObject result(Long checkId) {
        DynamicObject check = BusinessDataServiceHelper.loadSingle(checkId, RC);
        // The item's lastcheckresultid points to the result bill of its latest run.
        return BusinessDataServiceHelper.loadSingle(check.getLong("lastcheckresultid"), "msplan_checkresult");
    }

    static Set<Long> failedBills(Long checkId) {
        // Collects the failing bill ids of the latest result, with duplicates collapsed.
        return result(checkId).getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("bizbillid"))
            .collect(Collectors.toSet());
    }

    /**
     * An SQL item without a return field tag saves but fails submit. Once the tag, the result
     * entity and a field row are set, it submits, audits and enables, stamping the current user as
     * auditor and enabler. Auditing a second default for the same main entity clears the first
     * one's flag.
     */
    @Test
    void anItemIsSavedSubmittedAuditedAndEnabledWithItsStampsAndOneDefaultPerMainEntity() {
        Fixture f = new Fixture();
        BaseView form = Host.openForm(RC);
        form.getModel().setValue("number", "RCF" + f.u);
        form.getModel().setValue("checktype", "B");
        form.getModel().setValue("mainentity", "pm_purapplybill");
        form.getModel().setValue("txtsql_tag", "select fid from t_pm_purapplybill");
        // Save accepts the empty tag; only submit checks it.
        form.getModel().setValue("idsetfieldtag", "");
        assertTrue(form.invokeOperation("save").isSuccess());
        OperationResult refused = form.invokeOperation("submit");
        assertFalse(refused.isSuccess());
        assertTrue(errors(refused).get(0).contains("的“返回字段标识”未录入"), errors(refused).toString());

        form.getModel().setValue("idsetfieldtag", "id");
        form.getModel().setValue("resultentitynumber", "msplan_checkresult");
        form.getModel().createNewEntryRow("resultfieldentry");
        form.getModel().setValue("resultfieldflag", "bizbillid", 0);
        form.getModel().setValue("resultsrcfieldflag", "id", 0);
        form.getModel().setValue("isdefault", true);
        assertTrue(form.invokeOperation("submit").isSuccess());
        assertTrue(form.invokeOperation("audit").isSuccess());
        assertTrue(form.invokeOperation("enable").isSuccess());
        DynamicObject item = BusinessDataServiceHelper.loadSingle(form.getModel().getDataEntity().getPkValue(), RC);
        long user = RequestContext.get().getCurrUserId();
        assertEquals("C", item.getString("status"));
        assertEquals(user, item.getLong("auditor_id"));
        assertNotNull(item.getDate("audittime"));
        assertEquals(user, item.getLong("enableuser_id"));
        assertNotNull(item.getDate("enabletime"));
        assertTrue(item.getBoolean("isdefault"));

        DynamicObject other = f.sqlCheck("RCG", "A");
        other.set("isdefault", true);
        audited(other);
        assertFalse(BusinessDataServiceHelper.loadSingle(item.getPkValue(), RC).getBoolean("isdefault"));
        assertTrue(BusinessDataServiceHelper.loadSingle(other.getPkValue(), RC).getBoolean("isdefault"));
    }

    /**
     * Two items run together. The entry-configured item flags A2 and A3, while the SQL item with
     * status B flags A4 alone. Bill results found by the entry-configured item's result tagid hold
     * all three bills, so both items of one run share that tag. A saved-only item is refused
     * before any confirm.
     */
    @Test
    void runningItemsFromTheListRecordTheFailingBillsAndRefusesItemsNotAuditedAndEnabled() {
        Fixture f = new Fixture();
        DynamicObject kept = f.configCheck("RCC");
        // Keeps logs for 1 day; the record created below is 10 days old (10 × 86400000 ms) but
        // belongs to the SQL item, so it must survive this item's cleanup.
        kept.set("checklogsavedays", 1);
        Long config = audited(kept);
        Long sql = audited(f.sqlCheck("RCS", "B"));
        DynamicObject old = save("msplan_bizbillcheckresult", "billno", "OLD" + f.u, "srcresourcecheck", sql,
            "createtime", new Date(System.currentTimeMillis() - 10 * 86_400_000L));
        ListView list = list();
        list.select(config, sql);
        list.invokeOperation("execcheck");
        list.answerConfirm(MessageBoxResult.Yes);
        BaseView progress = list.lastShownForm();
        // The progress form's link opens a list of the items that were checked.
        progress.click("btnclick");
        ListView checked = (ListView) list.lastShownForm();
        assertEquals(Set.of(config, sql), checked.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toSet()));
        progress.close();
        assertEquals("资源检查执行完成。", lastMessage(list));
        assertEquals(Set.of(f.a2, f.a3), failedBills(config));
        assertEquals(Set.of(f.a4), failedBills(sql));
        DynamicObject check = BusinessDataServiceHelper.loadSingle(config, RC);
        // The result text carries the count of failing bills: 2, for A2 and A3.
        assertEquals("异常数据：2", check.getString("lastcheckresult"));
        assertEquals("C", result(config).getString("checkstatus"));
        List<DynamicObject> records = List.of(BusinessDataServiceHelper.load("msplan_bizbillcheckresult", "id",
            new QFilter[] {new QFilter("tagid", "=", result(config).getLong("tagid"))}));
        assertEquals(Set.of(f.a2, f.a3, f.a4), records.stream().map(r -> r.getLong("bizbillid")).collect(Collectors.toSet()));
        assertTrue(QueryServiceHelper.exists("msplan_bizbillcheckresult", old.getPkValue()),
            "a check's short keeping leaves the old bill results of another check");

        // Saved but not submitted or audited, so execcheck refuses it without a confirm.
        DynamicObject draft = f.configCheck("RCD");
        OperationServiceHelper.executeOperate("save", RC, new DynamicObject[] {draft}, OperateOption.create());
        list.refresh();
        list.select(draft.getPkValue());
        list.invokeOperation("execcheck");
        assertNull(list.getConfirmMessage());
        assertEquals("资源检查配置“RCD" + f.u + "”不处于已审核且可用状态。", lastMessage(list));
    }

    /**
     * Checking chosen bills picks A1, A3 and A4 from the application list. Of these only A3 fails
     * the entry-configured check: A1 has an order, and A4 is left out by status. An entry-level
     * SQL item returns entry ids, and selecting it together with the bill-level item is refused,
     * because chosen items must share check range and return field tag.
     */
    @Test
    void checkingChosenBillsChecksThoseAlone() {
        Fixture f = new Fixture();
        Long config = audited(f.configCheck("RCL"));
        ListView list = list();
        list.select(config);
        list.invokeOperation("execcheck_select");
        ListView picker = (ListView) list.lastShownForm();
        assertEquals("pm_purapplybill", picker.getBillFormId());
        picker.pick(f.a1, f.a3, f.a4);
        closeProgress(list);
        assertEquals(Set.of(f.a3), failedBills(config));

        DynamicObject entrySql = f.check("RCE", "B");
        // The return field tag entryentity.id makes the results entry ids, mapped into
        // bizbillentryid below.
        entrySql.set("idsetfieldtag", "entryentity.id");
        entrySql.set("txtsql_tag", "select e.fentryid from t_pm_purapplybillentry e inner join t_pm_purapplybill b on b.fid = e.fid"
            + " where b.fbillno like 'A" + f.u + "%' and b.fbillstatus in ('A', 'B')");
        resultField(entrySql, "bizbillentryid", "entryentity.id");
        Long entryLevel = audited(entrySql);
        list.refresh();
        refused(list, "execcheck_select", "只允许选择同一“检查范围”及“返回字段标识”的方案进行选单检查。", config, entryLevel);
        list.select(entryLevel);
        list.invokeOperation("execcheck_select");
        ((ListView) list.lastShownForm()).pick(f.a1, f.a3);
        closeProgress(list);
        DynamicObject a3 = BusinessDataServiceHelper.loadSingle(f.a3, "pm_purapplybill");
        List<DynamicObject> rows = result(entryLevel).getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals(f.a3, rows.get(0).getLong("bizbillid"));
        assertEquals(a3.getDynamicObjectCollection("entryentity").get(0).getPkValue(), rows.get(0).getLong("bizbillentryid"));
    }

    static boolean isDefault(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, RC).getBoolean("isdefault");
    }

    static void confirm(ListView list, String operation, Object... ids) {
        // Selects the items, runs the operation and answers Yes to its confirm.
        list.select(ids);
        list.invokeOperation(operation);
        list.answerConfirm(MessageBoxResult.Yes);
    }

    static void refused(ListView list, String operation, String message, Object... ids) {
        list.select(ids);
        list.invokeOperation(operation);
        // A refused operation shows no confirm, and its reason is the last message.
        assertNull(list.getConfirmMessage());
        assertEquals(message, lastMessage(list));
    }

    /**
     * Setting a second item as default clears the first. The refusals cover an item already
     * default, two selected items of the same main entity, a direct-show SQL item, and unsetting
     * an item that is not default.
     */
    @Test
    void theDefaultCheckPointIsSetAndClearedWithItsRefusals() {
        Fixture f = new Fixture();
        Long first = audited(f.configCheck("RCX"));
        Long second = audited(f.sqlCheck("RCY", "A"));
        DynamicObject dir = f.sqlCheck("RCW", "A");
        dir.set("isdirshowresult", true);
        Long direct = audited(dir);
        ListView list = list();
        confirm(list, "setdefaultvale", first);
        assertTrue(isDefault(first));
        confirm(list, "setdefaultvale", second);
        assertTrue(isDefault(second));
        assertFalse(isDefault(first));

        refused(list, "setdefaultvale", "资源检查配置“RCY" + f.u + "”已勾选“业务单据列表进行资源检查”，不允许重复设置。", second);
        refused(list, "setdefaultvale", "检查范围“pm_purapplybill”只允许选择一个配置设置为检查项点。", first, direct);
        refused(list, "setdefaultvale", "资源检查配置“RCW" + f.u + "”为动态展示结果SQL，该类型不允许设置为业务检查方案。", direct);
        refused(list, "unsetdefaultvale", "资源检查配置“RCX" + f.u + "”未勾选“业务单据列表进行资源检查”，不允许取消设置。", first);
        confirm(list, "unsetdefaultvale", second);
        assertFalse(isDefault(second));
    }

    /**
     * A good item passes. Four bad items are saved, which skips submit's checks, and then tested
     * together. The detail form lists each failure after the item's number: no return field tag,
     * no result field rows, an SQL error, and SQL reading a private field.
     */
    @Test
    void testingItemsPassesAGoodOneAndListsTheErrorsOfBadOnes() {
        Fixture f = new Fixture();
        Long good = audited(f.configCheck("RCT"));
        ListView list = list();
        list.select(good);
        list.invokeOperation("optest");
        assertEquals("校验测试成功。", lastMessage(list));

        DynamicObject noTag = f.sqlCheck("RCN", "A");
        // An empty tag gives the same failure that submit reported in the first test.
        noTag.set("idsetfieldtag", "");
        DynamicObject noFields = f.configCheck("RCM");
        noFields.getDynamicObjectCollection("resultfieldentry").clear();
        DynamicObject badSql = f.check("RCB", "B");
        badSql.set("txtsql_tag", "select fid from t_no_such_table");
        DynamicObject privateSql = f.check("RCP", "B");
        privateSql.set("txtsql_tag", "select u.fid, u.fpassword from t_sec_user u");
        DynamicObject[] bad = {noTag, noFields, badSql, privateSql};
        assertTrue(OperationServiceHelper.executeOperate("save", RC, bad, OperateOption.create()).isSuccess());
        list.refresh();
        list.select(noTag.getPkValue(), noFields.getPkValue(), badSql.getPkValue(), privateSql.getPkValue());
        list.invokeOperation("optest");
        BaseView detail = list.lastShownForm();
        assertEquals("msplan_rc_detialshow", detail.getFormShowParameter().getFormId());
        String msg = detail.getFormShowParameter().getCustomParam("msgString");
        assertTrue(msg.contains("RCN" + f.u + " 编码“RCN" + f.u + "”的“返回字段标识”未录入。"), msg);
        assertTrue(msg.contains("RCM" + f.u + " 编码“RCM" + f.u + "”的结果表字段分录中，未设置字段映射配置分录数据。"), msg);
        assertTrue(msg.contains("RCB" + f.u + " SQL执行时发生错误："), msg);
        assertTrue(msg.contains("RCP" + f.u + " 当前SQL语句存在隐私字段“fpassword”，不允许查询。"), msg);
    }

    static Set<Object> column(BillList list, String field) {
        // Collects one column of the list's rows as a set, dropping order and duplicates.
        return list.getRows().stream().map(r -> r.get(field)).collect(Collectors.toSet());
    }

    /**
     * A group item (checkrange B) runs the entry-configured and SQL items together. Its result
     * bill shows A2, A3 and A4 in the bill summary and error counts 2 and 1 per item, while the
     * detail lists stay empty until a summary row is clicked. A direct-show SQL item opens a grid
     * of its rows instead, and its result bill hides the first tab page.
     */
    @Test
    void theResultBillFillsItsListsAndDrillsDownAndADirectShowSqlItemShowsItsRows() {
        Fixture f = new Fixture();
        Long config = audited(f.configCheck("RCA"));
        Long sql = audited(f.sqlCheck("RCQ", "B"));
        DynamicObject group = f.check("RCU", "A");
        group.set("checkrange", "B");
        group.getDynamicObjectCollection("groupcheckentry").addNew().set("resourcecheckitem", config);
        group.getDynamicObjectCollection("groupcheckentry").addNew().set("resourcecheckitem", sql);
        Long groupId = audited(group);
        ListView list = list();
        runFromList(list, "execcheck", groupId);
        list.hyperLinkClick("lastcheckresult", groupId);
        BaseView result = list.lastShownForm();
        assertEquals(result(groupId).getPkValue(), result.getModel().getDataEntity().getPkValue());
        BillList sumBiz = result.getControl("bizresultsumbilllistap");
        BillList detailBiz = result.getControl("bizresultdetialbilllistap");
        BillList sumResult = result.getControl("resultsumbilllistap");
        BillList detailResult = result.getControl("resultdetialistgridviewap");
        assertEquals(Set.of(f.a2, f.a3, f.a4), column(sumBiz, "bizbillid"));
        assertEquals(Set.of(2, 1), column(sumResult, "detialitemerrcount"));
        assertTrue(detailResult.getRows().isEmpty() && detailBiz.getRows().isEmpty());

        // Clicking the item row with 2 errors lists A2 and A3; clicking A4's bill row lists the
        // SQL item as its only source.
        DynamicObject configRow = sumResult.getRows().stream().filter(r -> r.getInt("detialitemerrcount") == 2).findFirst().get();
        sumResult.rowClick(configRow.getPkValue());
        assertEquals(Set.of(f.a2, f.a3), column(detailResult, "bizbillid"));
        DynamicObject a4 = sumBiz.getRows().stream().filter(r -> r.getLong("bizbillid") == f.a4).findFirst().get();
        sumBiz.rowClick(a4.getPkValue());
        assertEquals(Set.of(sql), column(detailBiz, "entryresourcecheck_id"));

        DynamicObject dir = f.check("RCV", "B");
        dir.set("txtsql_tag", "select fbillno, fbillstatus from t_pm_purapplybill where fbillno like 'A" + f.u + "%'");
        dir.set("isdirshowresult", true);
        runFromList(list, "execcheck", audited(dir));
        BaseView grid = list.lastShownForm();
        assertEquals("msplan_rc_showsqlresult", grid.getFormShowParameter().getFormId());
        List<?> rows = gridRows(grid, "entryentity");
        // Four rows, one per application; the first row holds two leading values of 1 and then
        // A1's fbillno and its status C.
        assertEquals(List.of(1, 1, "A" + f.u + "-1", "C"), rows.get(0));
        assertEquals(4, rows.size());
        list.hyperLinkClick("lastcheckresult", dir.getPkValue());
        BaseView dirResult = list.lastShownForm();
        assertFalse(dirResult.isVisible("tabpageap1"));
        assertEquals(4, gridRows(dirResult, "sqlexecentity").size());
    }

    /** The rows the SQL grid plug-in sent to the grid of the page. */
    static List<?> gridRows(BaseView view, String grid) {
        // Uses the first client action whose second element is the grid name plus .data and reads
        // rows from the map in its third element; without such an action, get throws
        // NoSuchElementException.
        Object[] data = view.getClientActions().stream().filter(a -> (grid + ".data").equals(a[1])).findFirst().get();
        return (List<?>) ((Map<?, ?>) data[2]).get("rows");
    }

    /** A user's SQL-parameter plug-in. */
    public static class StatusParam extends AbstractSqlParamService {
        @Override
        public Object getParamValue() {
            // Returns B and C, which formatParamSql turns into 'B','C' in the last assertion of
            // the next test.
            return List.of("B", "C");
        }
    }

    /**
     * The test operation runs the plug-in class. A subclass of AbstractSqlParamService reports its
     * value, String is refused for not extending it, and a parameter of type B cannot be tested.
     * Once saved with type A and added to the parameter set RCPARAM, the parameter replaces
     * ${number} with 'B','C', while the unknown ${X} stays as written.
     */
    @Test
    void aSqlParameterPluginIsTestedOnItsBillAndFillsTheSql() {
        BaseView bill = Host.openForm("msplan_rc_sqlparam");
        String number = "SP" + System.nanoTime();
        bill.getModel().setValue("number", number);
        bill.getModel().setValue("pluginclass", StatusParam.class.getName());
        bill.invokeOperation("testplguinclassvalue");
        assertEquals("执行取数结果：[B, C]。", lastMessage(bill));
        bill.getModel().setValue("pluginclass", String.class.getName());
        bill.invokeOperation("testplguinclassvalue");
        assertEquals("取数插件未继承标准接口类：kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService。",
            lastMessage(bill));
        bill.getModel().setValue("type", "B");
        assertFalse(bill.invokeOperation("testplguinclassvalue").isSuccess());
        assertEquals("参数类型不为“固定参数”，不允许进行测试。", lastMessage(bill));

        bill.getModel().setValue("type", "A");
        bill.getModel().setValue("pluginclass", StatusParam.class.getName());
        bill.invokeOperation("save");
        ListView list = list();
        list.invokeOperation("paramset");
        BaseView paramSet = list.lastShownForm();
        assertEquals("RCPARAM", paramSet.getModel().getValue("number"));
        int row = paramSet.getModel().createNewEntryRow("paramentry");
        paramSet.getModel().setValue("sqlparam", bill.getModel().getDataEntity().getPkValue(), row);
        assertTrue(paramSet.invokeOperation("save").isSuccess());
        assertEquals("select fid from t where fbillstatus in (${X}) and fbillstatus in ('B','C')",
            SqlParamHelper.formatParamSql("select fid from t where fbillstatus in (${X}) and fbillstatus in (${" + number + "})"));
    }

    @Test
    void theFieldPickDialogReturnsTheChosenField() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("msplan_rc_selectentityid");
        // The dialog takes its field list from the custom parameter "list"; row 1 is the
        // entry-level id.
        p.setCustomParam("list", List.of(Map.of("fieldnumber", "id", "fieldname", "内码"),
            Map.of("fieldnumber", "entryentity.id", "fieldname", "明细.内码")));
        BaseView dialog = Host.openForm(p);
        // Pressing OK with no row selected shows a message and leaves the dialog open.
        dialog.click("btnok");
        assertEquals("请选择一行数据。", lastMessage(dialog));
        assertFalse(dialog.isClosed());
        ((EntryGrid) dialog.getControl("entry")).selectRows(1);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        Map<?, ?> picked = (Map<?, ?>) dialog.getReturnData();
        assertEquals("entryentity.id", picked.get("fieldnumber"));
        assertEquals("明细.内码", picked.get("fieldname"));
    }

    /**
     * Variant V-1 has no product configuration, V-2 has two in the fixture's org, V-3 has one, and
     * V-4 is not a variant. The plug-in reports only V-1 and V-2, each with its reason in
     * bizotherinfo.
     */
    @Test
    void theVariantMaterialPluginFindsVariantsWithoutOrWithSeveralConfigurationsInAnOrg() {
        Fixture f = new Fixture();
        DynamicObject none = save("bd_material", "number", "V" + f.u + "-1", "name", "变体1", "isvariant", true);
        DynamicObject twice = save("bd_material", "number", "V" + f.u + "-2", "name", "变体2", "isvariant", true);
        DynamicObject once = save("bd_material", "number", "V" + f.u + "-3", "name", "变体3", "isvariant", true);
        save("bd_material", "number", "V" + f.u + "-4", "name", "普通物料", "isvariant", false);
        // Listing twice twice gives it two configurations in the same org; all three share the
        // number PC plus u.
        for (DynamicObject m : new DynamicObject[] {twice, twice, once}) {
            save("pdm_productconfigure", "number", "PC" + f.u, "createorg", f.org.getPkValue(), "varmaterial", m.getPkValue());
        }
        DynamicObject check = BusinessDataServiceHelper.newDynamicObject(RC);
        check.set("number", "RCJ" + f.u);
        check.set("checktype", "C");
        check.set("mainentity", "bd_material");
        check.set("resultentitynumber", "msplan_checkresult");
        check.set("javapluginclass", "kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin.CheckVarMatNotExistOrMutiProConfig");
        // The filter on number and isvariant keeps the run to this fixture's materials.
        check.set("javafilterrulevalue_tag", "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"60\",\"value\":[{\"value\":\"V"
            + f.u + "\"}]},{\"fieldName\":\"isvariant\",\"compareType\":\"67\",\"value\":[{\"value\":\"1\"}]}]}");
        resultField(check, "bizbillid", "id");
        resultField(check, "bizbillno", "number");
        // The material field is filled from id, so the results can be keyed by bizmaterial_id.
        resultField(check, "bizmaterial", "id");
        resultField(check, "bizotherinfo", "name");
        Long id = audited(check);
        runFromList(list(), "execcheck", id);
        Map<Object, String> found = result(id).getDynamicObjectCollection("entryentity").stream()
            .collect(Collectors.toMap(r -> r.get("bizmaterial_id"), r -> r.getString("bizotherinfo")));
        assertEquals(Map.of(none.getPkValue(), "不存在配置清单。", twice.getPkValue(), "在组织" + f.u + "组织下存在多个配置清单。"), found);
    }
}
