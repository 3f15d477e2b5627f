package kd.mpscmm.msplan.resourcecheck;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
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
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

/** Resource checks: check items, running them from the list, their results, defaults, tests and the SQL parameters. */
class ResourceCheckTest {
    private static final AtomicInteger SEQ = new AtomicInteger();
    private static final String RC = "msplan_resourcecheck";

    /** Materials m1 (ordered) and m2; purchase applications A1 (m1, audited), A2 (m2, audited), A3 (m2, saved),
     * A4 (m2, submitted); an order of m1. */
    static final class Fixture {
        final String u = System.nanoTime() % 1_000_000 + "-" + SEQ.incrementAndGet();
        final Long a1;
        final Long a2;
        final Long a3;
        final Long a4;

        Fixture() {
            DynamicObject m1 = newObject("bd_material", "number", "RM" + u + "-1", "name", "物料1");
            DynamicObject m2 = newObject("bd_material", "number", "RM" + u + "-2", "name", "物料2");
            a1 = apply("A" + u + "-1", "C", m1);
            a2 = apply("A" + u + "-2", "C", m2);
            a3 = apply("A" + u + "-3", "A", m2);
            a4 = apply("A" + u + "-4", "B", m2);
            DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
            order.set("billno", "O" + u);
            DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
            row.set("material", m1.getPkValue());
            row.set("qty", new BigDecimal(5));
            SaveServiceHelper.save(new DynamicObject[] {order});
        }

        Long apply(String billno, String status, DynamicObject material) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pm_purapplybill");
            bill.set("billno", billno);
            bill.set("billstatus", status);
            bill.set("org", RequestContext.get().getOrgId());
            bill.getDynamicObjectCollection("entryentity").addNew().set("material", material.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {bill});
            return (Long) bill.getPkValue();
        }

        /** A check item on the purchase applications recording bill id, number and org. */
        DynamicObject check(String number, String checkType) {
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
            DynamicObject check = check(number, "A");
            check.set("srcentity", "pm_purorderbill");
            DynamicObject filter = check.getDynamicObjectCollection("filterentry").addNew();
            filter.set("entitytype", "A");
            filter.set("filterentity", "pm_purapplybill");
            filter.set("filterrulevalue_tag", condition("billno", "60", "A" + u));
            DynamicObject match = check.getDynamicObjectCollection("fieldmatchentry").addNew();
            match.set("targetfieldnumber", "entryentity.material");
            match.set("converttype", "0");
            match.set("srcfieldnumber", "billentry.material");
            DynamicObject noOrder = check.getDynamicObjectCollection("checklogicentry").addNew();
            noOrder.set("leftchar", "B");
            noOrder.set("entryfiltertype", "A");
            noOrder.set("entryleftentitytype", "B");
            noOrder.set("entryleftentity", "pm_purorderbill");
            noOrder.set("entryleftfieldnumber", "billentry.qty");
            noOrder.set("condition", "G");
            noOrder.set("rightchar", "B");
            noOrder.set("orand", "A");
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
            String param = "ST" + u.replace("-", "_");
            DynamicObject sqlParam = newObject("msplan_rc_sqlparam", "number", param, "name", "状态", "type", "B",
                "paramvalue", status);
            DynamicObject paramSet = BusinessDataServiceHelper.loadSingle(1580000000000000001L, "msplan_rc_paramset");
            paramSet.getDynamicObjectCollection("paramentry").addNew().set("sqlparam", sqlParam.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {paramSet});
            DynamicObject check = check(number, "B");
            check.set("txtsql_tag", "select fid, fbillno from t_pm_purapplybill where fbillno like 'A" + u
                + "%' and fbillstatus = ${" + param + "}");
            return check;
        }
    }

    static String condition(String field, String compare, String value) {
        return "{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"" + compare + "\",\"value\":[{\"value\":\""
            + value + "\"}]}]}";
    }

    static void resultField(DynamicObject check, String resultField, String srcField) {
        DynamicObject row = check.getDynamicObjectCollection("resultfieldentry").addNew();
        row.set("resultfieldflag", resultField);
        row.set("resultsrcfieldflag", srcField);
    }

    static DynamicObject newObject(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** Saves, submits and audits the item through its operations (enabled by default). */
    static Long audited(DynamicObject check) {
        for (String op : new String[] {"save", "submit", "audit"}) {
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
        return view.getMessages().isEmpty() ? null : view.getMessages().get(view.getMessages().size() - 1).text();
    }

    /** Runs the list operation on the items, answers Yes and closes the job's progress form when the job has run. */
    static void runFromList(ListView list, String operation, Object... ids) {
        list.select(ids);
        list.invokeOperation(operation);
        assertNotNull(list.getConfirmMessage(), lastMessage(list));
        list.answerConfirm(MessageBoxResult.Yes);
        closeProgress(list);
    }

    static void closeProgress(BaseView opener) {
        BaseView progress = opener.lastShownForm();
        assertEquals("sch_jobprogress", progress.getFormShowParameter().getFormId());
        progress.close();
    }

    static DynamicObject result(Long checkId) {
        DynamicObject check = BusinessDataServiceHelper.loadSingle(checkId, RC);
        return BusinessDataServiceHelper.loadSingle(check.getLong("lastcheckresultid"), "msplan_checkresult");
    }

    static Set<Long> failedBills(Long checkId) {
        return result(checkId).getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("bizbillid"))
            .collect(Collectors.toSet());
    }

    @Test
    void anItemIsSavedSubmittedAuditedAndEnabledWithItsStampsAndOneDefaultPerMainEntity() {
        Fixture f = new Fixture();
        BaseView form = Host.openForm(RC);
        form.getModel().setValue("number", "RCF" + f.u);
        form.getModel().setValue("checktype", "B");
        form.getModel().setValue("mainentity", "pm_purapplybill");
        form.getModel().setValue("txtsql_tag", "select fid from t_pm_purapplybill");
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

    @Test
    void runningItemsFromTheListRecordTheFailingBillsAndRefusesItemsNotAuditedAndEnabled() {
        Fixture f = new Fixture();
        Long config = audited(f.configCheck("RCC"));
        Long sql = audited(f.sqlCheck("RCS", "B"));
        ListView list = list();
        runFromList(list, "execcheck", config, sql);
        assertEquals("资源检查执行完成。", lastMessage(list));
        assertEquals(Set.of(f.a2, f.a3), failedBills(config));
        assertEquals(Set.of(f.a4), failedBills(sql));
        DynamicObject check = BusinessDataServiceHelper.loadSingle(config, RC);
        assertEquals("异常数据：2", check.getString("lastcheckresult"));
        assertEquals("C", result(config).getString("checkstatus"));
        List<DynamicObject> records = List.of(BusinessDataServiceHelper.load("msplan_bizbillcheckresult", "id",
            new QFilter[] {new QFilter("tagid", "=", result(config).getLong("tagid"))}));
        assertEquals(Set.of(f.a2, f.a3, f.a4), records.stream().map(r -> r.getLong("bizbillid")).collect(Collectors.toSet()));

        DynamicObject draft = f.configCheck("RCD");
        OperationServiceHelper.executeOperate("save", RC, new DynamicObject[] {draft}, OperateOption.create());
        list.refresh();
        list.select(draft.getPkValue());
        list.invokeOperation("execcheck");
        assertNull(list.getConfirmMessage());
        assertEquals("资源检查配置“RCD" + f.u + "”不处于已审核且可用状态。", lastMessage(list));
    }
}
