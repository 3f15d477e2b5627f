/*
 * Drives schedule plans end to end. Helpers create organisations, registered services, execute
 * rules and data versions, then build each plan on its bill and take it through save, submit and
 * audit. Tests run plans from the list or the bill and wait on the scheduler tasks of the job
 * named JOB- plus the plan number. They then check each row's log id, status and text, the data
 * mutex held on the plan, publishing to repeating schedules, unpublishing and stopping. They also
 * check the parameter and status combos the forms fill. Numbers are made unique by a shared
 * counter, so repeated runs do not collide.
 */
package kd.mpscmm.msplan.formplugin.schedule;

import static kd.mpscmm.msplan.TestData.newObject;
import static kd.mpscmm.msplan.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mutex.MutexFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Scheduler;

class SchedulePlanTest {
    private static final String PLAN = "msplan_scheduleplan";
    /**
     * Shared by every test so that each call to no gets a new suffix, even within one millisecond.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private static String no(String prefix) {
        // Appends the millisecond clock modulo one million and the next counter value; at
        // 1712345678901 ms with counter 7, prefix SP gives SP678901-7.
        return prefix + System.currentTimeMillis() % 1_000_000 + "-" + SEQ.incrementAndGet();
    }

    private static long org(String name) {
        // Returns the saved organisation's primary key; the cast unboxes it and requires it to be
        // a Long.
        return (long) save(newObject("bos_org", "number", no("ORG"), "name", name)).getPkValue();
    }

    /** A registered service; each parameter {name, type, base data entity, value, hidden}. */
    private static DynamicObject register(String app, String service, String method, Object[]... params) {
        DynamicObject r = newObject("mrp_algoregister", "number", no("REG"), "name", service, "appid", app,
            "triggerevent", service, "method", method);
        for (Object[] p : params) {
            DynamicObject e = r.getDynamicObjectCollection("entryentity").addNew();
            e.set("pname", p[0]);
            e.set("ptype", p[1]);
            e.set("pentity", p[2]);
            e.set("pvalue", p[3]);
            // Both the stored value and its display text get the same value here, so the text
            // parameters of a register built this way show exactly what they store.
            e.set("pvalue_txt", p[3]);
            // A hidden parameter is not copied into a plan row when the rule is picked, as the
            // first test shows, so it takes no value from plan().
            e.set("ishide", p[4]);
        }
        return save(r);
    }

    /**
     * Links the register to the plan entity and a log entity; logStatus names the log field to
     * read, and finish and error are comma-wrapped value lists such as ",A," or ",B,C,".
     */
    private static DynamicObject rule(DynamicObject register, String logEntity, String logStatus, String finish, String error) {
        return save(newObject("msplan_executerule", "number", no("RULE"), "name", "规则", "fresolver", register.getPkValue(),
            "planentity", PLAN, "logentity", logEntity, "logstatus", logStatus, "finishstatus", finish,
            "errorstatus", error));
    }

    private static DynamicObject mrpRule(String logStatus) {
        // A status on an entry field (prefix entryentity.) is matched by its text values, while a
        // header status is matched by codes; mrpRule("calculatestatus") finishes on A and fails on
        // B or C.
        boolean step = logStatus.startsWith("entryentity.");
        return rule(register("mrp", "IMRPCalcService", "startCalc", new Object[] {"方案", "B", null, "", false},
            new Object[] {"计划组织", "D", "bos_org", "", false}, new Object[] {"计划日期", "E", null, null, true}),
            "mrp_caculatelog", logStatus, step ? ",计算完成," : ",A,", step ? ",异常终止,手动终止," : ",B,C,");
    }

    private static DynamicObject missingServiceRule() {
        // The run test expects every row using this rule to fail with a message that no
        // implementation of IScheduleMissingService was found, which makes it a quick, predictable
        // failing step.
        return rule(register("msplan", "IScheduleMissingService", "run", new Object[] {"参数", "B", null, "", false}),
            "mrp_caculatelog", "calculatestatus", ",A,", ",B,");
    }

    /** A saved data version syncing the materials numbered {@code prefix}*, built as DataVersionTest builds one. */
    private static DynamicObject dataVersion(String prefix) {
        // The material number begins with the prefix, so the setting's filter on number selects
        // this one material; the run test checks a data count of 1.
        save(newObject("bd_material", "number", prefix + "-1", "name", "物料"));
        DynamicObject setting = newObject("msplan_ds_settings", "number", prefix, "name", prefix, "entitytype", "bd_material",
            "filtervalue_tag", "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"60\",\"value\":[{\"value\":\"" + prefix + "\"}]}]}");
        setting.getDynamicObjectCollection("entryentity").addNew().set("field", "number");
        save(setting);
        // The version is built on its own form, picking the setting in the selector and then
        // saving, so the form's logic runs and the returned entity is the form's saved data.
        BaseView v = Host.openForm("msplan_ds_version");
        v.getModel().setValue("number", prefix);
        v.getModel().setValue("name", prefix);
        v.f7Select("datasyncselector", -1, setting.getPkValue());
        v.itemClick("bar_save");
        return v.getModel().getDataEntity();
    }

    /** Builds, saves, submits and audits a plan on its bill; each row {runseq, rule, ignore errors, parameter values...}. */
    private static DynamicObject plan(Object[]... rows) {
        BaseView bill = Host.openForm(PLAN);
        IDataModel m = bill.getModel();
        m.setValue("number", no("SP"));
        m.setValue("name", "综合执行方案");
        for (int r = 0; r < rows.length; r++) {
            // Rows sharing a runseq form one group; the run test puts two rows at runseq 1 and one
            // each at 2 and 3.
            m.createNewEntryRow("treeentryentity");
            m.setValue("runseq", rows[r][0], r);
            m.setValue("isignoreerror", rows[r][2], r);
            // Setting the rule fills the row's parameter sub-entries, so this must come before the
            // loop below, which writes into those sub-rows by index.
            m.setValue("executetrule", ((DynamicObject) rows[r][1]).getPkValue(), r);
            for (int i = 3; i < rows[r].length; i++) {
                // Value i goes to parameter row i - 3 of entry row r; hidden parameters are not
                // among those rows, so for mrpRule the two values fill the scheme and the planning
                // organisation.
                m.setValue("pvalue", rows[r][i], i - 3, r);
            }
        }
        for (String op : new String[] {"save", "submit", "audit"}) {
            // Each operation must succeed in turn; the operation name becomes the failure message.
            assertTrue(bill.invokeOperation(op).isSuccess(), op);
        }
        // Reloads by the saved id, so callers read persisted values rather than the bill's model.
        return load(m.getValue("id"));
    }

    private static DynamicObject load(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, PLAN);
    }

    private static List<String> tasks(DynamicObject plan) {
        // Tasks are found through the job id JOB- plus the plan number, the same id that
        // publishing stores in jobid.
        return QueryServiceHelper.query("sch_task", "id", new QFilter[] {new QFilter("job.id", "=", "JOB-" + plan.getString("number"))})
            .stream().map(t -> t.getString("id")).collect(Collectors.toList());
    }

    private static String taskStatus(String taskId) {
        return Scheduler.get().queryTask(taskId).getStatus();
    }

    /** Waits for the runs of the plan's job to end. */
    private static DynamicObject awaitRun(DynamicObject plan) {
        // Fails at once if no task exists yet; each task then gets up to 120000 ms to end before
        // the plan is reloaded for its status and rows.
        List<String> ids = tasks(plan);
        assertFalse(ids.isEmpty(), "a run of the plan's job");
        for (String id : ids) {
            assertTrue(Scheduler.get().await(id, 120_000L));
        }
        return load(plan.getPkValue());
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds in all, then asserts once more
        // so that a condition still false fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50L);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean locked(DynamicObject plan) {
        // A plan counts as running while lock info exists for its id under mpscmm.msplan and the
        // plan entity; null means no lock.
        return MutexFactory.createDataMutex().getLockInfo(plan.getPkValue().toString(), "mpscmm.msplan", PLAN) != null;
    }

    private static boolean shows(BaseView view, String text) {
        // True if any message contains the text; messages with null text are skipped.
        return view.getMessages().stream().anyMatch(msg -> msg.text() != null && msg.text().contains(text));
    }

    private static ListView listOn(DynamicObject plan) {
        // Opens the plan list with only this plan selected, so list operations act on it alone.
        ListView list = Host.openList(PLAN);
        list.select(plan.getPkValue());
        return list;
    }

    /**
     * Picking a rule copies the register's visible parameters into the row. The hidden one, second
     * in the register, is skipped, yet pseq keeps the register order, giving 1, 3, 4, 5, 6. The
     * shared dialog then edits text, date, time, boolean and base data values. A time of 3725
     * seconds is stored as 01:02:05 (3600 + 120 + 5), and a boolean "1" as true.
     */
    @Test
    void pickingARuleFillsItsParametersAndTheDialogEditsEachType() {
        long org = org("参数组织");
        DynamicObject register = register("mrp", "IMRPCalcService", "startCalc", new Object[] {"方案", "B", null, "", false},
            new Object[] {"隐藏", "B", null, "x", true}, new Object[] {"日期", "F", null, "", false},
            new Object[] {"时间", "H", null, "", false}, new Object[] {"启用", "A", null, "", false},
            new Object[] {"组织", "D", "bos_org", "", false});
        BaseView bill = Host.openForm(PLAN);
        IDataModel m = bill.getModel();
        m.createNewEntryRow("treeentryentity");
        m.setValue("executetrule", rule(register, "mrp_caculatelog", "calculatestatus", ",A,", ",B,").getPkValue(), 0);
        DynamicObjectCollection params = m.getEntryEntity("treeentryentity").get(0).getDynamicObjectCollection("subentryentity");
        assertEquals(List.of("方案", "日期", "时间", "启用", "组织"), params.stream().map(p -> p.getString("pname")).collect(Collectors.toList()));
        assertEquals(List.of(1, 3, 4, 5, 6), params.stream().map(p -> p.getInt("pseq")).collect(Collectors.toList()));
        // A base data parameter keeps the register's entity, here bos_org, which fixes what the
        // dialog may pick.
        assertEquals("bos_org", params.get(4).getString("pentity.number"));

        bill.cellClick("treeentryentity", "executetrule", 0);
        // Each edit is {dialog field, value entered, text expected in both pvalue_txt and pvalue}.
        Object[][] edits = {{"texttype", "P-100", "P-100"}, {"datetype", java.sql.Date.valueOf("2024-05-06"), "2024-05-06"},
            {"timetype", 3725, "01:02:05"}, {"booleantype", "1", "true"}};
        for (int i = 0; i < edits.length; i++) {
            bill.cellClick("subentryentity", "pvalue_txt", i);
            bill.click("pvalue_txt");
            BaseView dialog = bill.lastShownForm();
            assertEquals("msplan_schedule_param", dialog.getFormShowParameter().getFormId());
            dialog.getModel().setValue((String) edits[i][0], edits[i][1]);
            dialog.click("confirm");
            assertEquals(edits[i][2], params.get(i).getString("pvalue_txt"));
            assertEquals(edits[i][2], params.get(i).getString("pvalue"));
        }
        bill.cellClick("subentryentity", "pvalue_txt", 4);
        bill.click("pvalue_txt");
        BaseView dialog = bill.lastShownForm();
        // The base data type comes from the parameter, so the dialog only lets the value be
        // chosen.
        assertFalse(dialog.isEnable("basedatatype"), "the base data type of the parameter is fixed");
        assertTrue(dialog.f7Select("basedatavalue", -1, org));
        dialog.click("confirm");
        // Unlike the other types, base data stores the primary key in pvalue and the
        // organisation's name in pvalue_txt.
        assertEquals(String.valueOf(org), params.get(4).getString("pvalue"));
        assertEquals("参数组织", params.get(4).getString("pvalue_txt"));
        bill.click("pvalue_txt");
        // Reopening the dialog loads the stored key back into the base data field.
        assertEquals(org, ((DynamicObject) bill.lastShownForm().getModel().getValue("basedatavalue")).getPkValue(),
            "the dialog reopens on the saved value");

        // The register form uses the same dialog; row 1 there is the hidden parameter, whose value
        // can still be edited on the register.
        BaseView reg = Host.openForm("mrp_algoregister", register.getPkValue());
        reg.cellClick("entryentity", "pvalue_txt", 1);
        reg.click("pvalue_txt");
        reg.lastShownForm().getModel().setValue("texttype", "hidden value");
        reg.lastShownForm().click("confirm");
        assertEquals("hidden value", reg.getModel().getValue("pvalue", 1));
        reg.getModel().setValue("ptype", "C", 1);
        assertNull(reg.getModel().getValue("pvalue", 1), "a new type clears the value");
    }

    /**
     * Four rows in three groups. Group 1 runs an MRP rule and a data-version sync together. Group
     * 2's MRP rule reads its status from an entry field and is expected to fail. Group 3 must not
     * start, because group 2 does not ignore errors. The plan still ends with run status C, with
     * start and end times set.
     */
    @Test
    void aPlanRunsItsRuleGroupsInOrderAndStopsAfterAFailure() throws InterruptedException {
        long org = org("计划组织");
        DynamicObject version = dataVersion(no("DV"));
        DynamicObject sync = rule(register("msplan", "IMMCDataSyncService", "runDataVersion",
            new Object[] {"数据版本", "D", "msplan_ds_version", "", false}), "msplan_ds_version", "hisentity.syncstatus", ",S,", ",F,C,");
        DynamicObject plan = plan(new Object[] {1, mrpRule("calculatestatus"), false, "MPS-1", String.valueOf(org)},
            new Object[] {1, sync, false, String.valueOf(version.getPkValue())},
            new Object[] {2, mrpRule("entryentity.entryresult"), false, "MPS-2", "999"},
            new Object[] {3, mrpRule("calculatestatus"), false, "MPS-3", String.valueOf(org)});

        ListView list = listOn(plan);
        // Dispatch is reported at once, but the lock is taken asynchronously, so until polls for
        // it before the second run is tried.
        list.invokeOperation("immediateexecute");
        assertTrue(shows(list, "计算任务分发成功"));
        until(() -> locked(plan));
        // While the first run holds the lock, a second run of the same plan is refused with the
        // duplicate-task message.
        assertFalse(list.invokeOperation("immediateexecute").isSuccess(), "a second run of a running plan is refused");
        assertTrue(shows(list, "存在正在运行的相同任务"));

        DynamicObject done = awaitRun(plan);
        // The plan's exp text is the assertion message, so a wrong status shows the plan's own
        // error.
        assertEquals("C", done.getString("runstatus"), done.getString("exp"));
        assertNotNull(done.getDate("starttime"));
        assertNotNull(done.getDate("endtime"));
        assertFalse(locked(plan), "the lock is released at the end");
        DynamicObjectCollection rows = done.getDynamicObjectCollection("treeentryentity");
        DynamicObject first = BusinessDataServiceHelper.loadSingle(rows.get(0).getLong("logid"), "mrp_caculatelog");
        assertEquals("MPS-1", first.getString("programnumber"));
        // An MRP row's lognumber is MRP- plus the log's key; flogstatus holds the status code and
        // logstatustxt its display text.
        assertEquals("MRP-" + first.getPkValue(), rows.get(0).getString("lognumber"));
        assertEquals("A", rows.get(0).getString("flogstatus"));
        assertEquals("计算完成", rows.get(0).getString("logstatustxt"));
        assertNotNull(rows.get(0).getDate("tendtime"));
        // For the sync rule the log entity is the data version itself, so logid is the version's
        // key and lognumber its number; the status comes from hisentity.syncstatus, where S is the
        // finish value.
        assertEquals(version.getPkValue(), rows.get(1).getLong("logid"), rows.get(1).getString("texp"));
        assertEquals(version.getString("number"), rows.get(1).getString("lognumber"));
        assertEquals("S", rows.get(1).getString("flogstatus"), "the data version's sync was followed to its end");
        assertEquals("成功", rows.get(1).getString("logstatustxt"));
        DynamicObject his = BusinessDataServiceHelper.loadSingle(version.getPkValue(), "msplan_ds_version").getDynamicObjectCollection("hisentity").get(0);
        // Among the history's table rows, the one whose syncentity ends in .t_bd_material counted
        // one row, the single material the version's setting selects.
        assertEquals(1, his.getDynamicObjectCollection("tblsubentryentity").stream().filter(t -> t.getString("syncentity").endsWith(".t_bd_material"))
            .findFirst().orElseThrow().getInt("datacount"), "the rule of this application synced the version's material");
        // This rule's status is the entry field entryentity.entryresult, whose finish and error
        // lists hold texts, so flogstatus holds the text itself, not a code.
        assertEquals("异常终止", rows.get(2).getString("flogstatus"), "the second group's rule failed");
        assertEquals("异常终止", rows.get(2).getString("logstatustxt"), "the text of the entry status");
        // logid 0 and an empty lognumber mark a row that never started.
        assertEquals(0L, rows.get(3).getLong("logid"), "the third group does not run after a failure");
        assertEquals("", rows.get(3).getString("lognumber"));
        assertEquals("COMPLETED", taskStatus(tasks(plan).get(0)));

        // Both groups use the failing service; the first ignores errors, so the second still runs
        // and fails with the same message. This run is started from the bill rather than the list.
        DynamicObject fromBill = plan(new Object[] {1, missingServiceRule(), true, "x"}, new Object[] {2, missingServiceRule(), false, "y"});
        Host.openForm(PLAN, fromBill.getPkValue()).invokeOperation("immediateexecute");
        DynamicObject billRun = awaitRun(fromBill);
        assertEquals("C", billRun.getString("runstatus"));
        for (DynamicObject row : billRun.getDynamicObjectCollection("treeentryentity")) {
            assertEquals("微服务调用发生异常：未找到IScheduleMissingService服务实现。。", row.getString("texp"), "a failure ignored goes on to the next group");
        }
    }

    /**
     * Expected next run time: today at the given time, moved forward a day at a time until it is
     * after now and the day test passes. At 10:00 on a Tuesday, with 02:00 and a
     * Monday-or-Wednesday test, Tuesday 02:00 has passed, so the result is Wednesday 02:00 in the
     * system time zone.
     */
    private static Date next(LocalTime at, java.util.function.Predicate<LocalDateTime> day) {
        LocalDateTime t = LocalDateTime.now().with(at);
        while (!t.isAfter(LocalDateTime.now()) || !day.test(t)) {
            t = t.plusDays(1);
        }
        return Date.from(t.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static BaseView publishDialog(ListView list) {
        // Publishing opens the msplan_calsetting dialog, which the caller fills and confirms.
        assertTrue(list.invokeOperation("publish").isSuccess());
        BaseView dialog = list.lastShownForm();
        assertEquals("msplan_calsetting", dialog.getFormShowParameter().getFormId());
        return dialog;
    }

    private static DynamicObject schedule(DynamicObject plan) {
        // Reloads the plan to check that it is published with jobid JOB- plus its number, then
        // loads the sch_schedule whose key is stored in planid.
        DynamicObject p = load(plan.getPkValue());
        assertTrue(p.getBoolean("ispublished"));
        assertEquals("JOB-" + p.getString("number"), p.getString("jobid"));
        return BusinessDataServiceHelper.loadSingle(p.getString("planid"), "sch_schedule");
    }

    /**
     * One plan is published four times: weekly, monthly, by cron, and finally to run at once
     * without repeating. Each publish replaces the previous schedule. Validation messages keep the
     * dialog open until a time and weekdays are given. Unpublishing from the bill then removes
     * both the schedule and the job.
     */
    @Test
    void publishingCreatesTheJobAndItsRepeatingPlan() {
        DynamicObject plan = plan(new Object[] {1, missingServiceRule(), false, "x"});
        ListView list = listOn(plan);
        BaseView dialog = publishDialog(list);
        IDataModel d = dialog.getModel();
        d.setValue("runningtype", "1");
        // With runningtype 1 a scheduled time is required, so confirming without predtime is
        // refused.
        dialog.click("btnok");
        assertTrue(shows(dialog, "预约时间不能为空"));
        // predtime is seconds from midnight: 7200 is 02:00, the time the next-run checks below
        // expect.
        d.setValue("predtime", 7200);
        d.setValue("repeat", true);
        // repeattype 0, 1 and 2 give the weekly (w), monthly and cron (def) repeat modes asserted
        // below.
        d.setValue("repeattype", "0");
        dialog.click("btnok");
        assertTrue(shows(dialog, "请选择周内的计划执行时间"));
        assertFalse(dialog.isClosed());
        d.setValue("day1", true);
        // day1 and day3 become weekdays "1,3", which the next-run check reads as Monday and
        // Wednesday.
        d.setValue("day3", true);
        java.time.LocalDate lose = java.time.LocalDate.now().plusDays(40);
        // A losedate 40 days ahead becomes a schedule end time on day 41.
        d.setValue("losedate", java.sql.Date.valueOf(lose));
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertTrue(shows(list, "发布成功"));
        DynamicObject weekly = schedule(plan);
        assertEquals("w", weekly.getString("repeatmode"));
        assertEquals("1,3", weekly.getString("weekdays"));
        assertTrue(weekly.getBoolean("enable"));
        assertTrue(weekly.getDynamicObject("job").getBoolean("enable"));
        assertEquals(lose.plusDays(1), weekly.getDate("endtime").toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        assertEquals(next(LocalTime.of(2, 0), t -> t.getDayOfWeek() == DayOfWeek.MONDAY || t.getDayOfWeek() == DayOfWeek.WEDNESDAY),
            weekly.getDate("nextruntime"));

        dialog = publishDialog(list);
        dialog.getModel().setValue("repeattype", "1");
        dialog.getModel().setValue("m15", true);
        dialog.click("btnok");
        DynamicObject monthly = schedule(plan);
        // The earlier weekly schedule no longer exists once the monthly one replaces it.
        assertFalse(Scheduler.get().existed(weekly.getString("id")), "publishing again replaces the plan");
        assertEquals("15", monthly.getString("monthdays"));
        assertEquals(next(LocalTime.of(2, 0), t -> t.getDayOfMonth() == 15), monthly.getDate("nextruntime"));

        dialog = publishDialog(list);
        dialog.getModel().setValue("repeattype", "2");
        // A cron firing every 30 seconds is refused, since only minute-level periods are allowed;
        // "0 30 3 * * ?" fires daily at 03:30 and is accepted.
        dialog.getModel().setValue("cronplan", "0/30 * * * * ?");
        dialog.click("btnok");
        assertTrue(shows(dialog, "只支持分钟级别的周期"));
        dialog.getModel().setValue("cronplan", "0 30 3 * * ?");
        dialog.click("btnok");
        DynamicObject cron = schedule(plan);
        assertEquals("def", cron.getString("repeatmode"));
        assertEquals("0 30 3 * * ?", cron.getString("cronexpression"));
        assertEquals(next(LocalTime.of(3, 30), t -> true), cron.getDate("nextruntime"));

        // The log operation opens a form on the current schedule.
        list.invokeOperation("selectlog");
        assertEquals(cron.getString("id"), list.lastShownForm().getModel().getValue("id"));

        dialog = publishDialog(list);
        // Running at once leaves the schedule disabled but still starts a run, which ends with C
        // because the plan's only rule fails.
        dialog.getModel().setValue("runningtype", "0");
        dialog.getModel().setValue("repeat", false);
        dialog.click("btnok");
        assertFalse(schedule(plan).getBoolean("enable"), "a plan run at once is not armed");
        assertEquals("C", awaitRun(plan).getString("runstatus"));

        Host.openForm(PLAN, plan.getPkValue()).invokeOperation("unpublish");
        DynamicObject unpublished = load(plan.getPkValue());
        assertFalse(unpublished.getBoolean("ispublished"));
        assertFalse(Scheduler.get().existed(unpublished.getString("planid")));
        assertNull(BusinessDataServiceHelper.loadSingle(unpublished.getString("jobid"), "sch_job"));
    }

    @Test
    void unpublishingSeveralPlansFromTheListUnpublishesEach() {
        // Each plan gets its own schedule from the same list before both are selected and
        // unpublished in one operation.
        DynamicObject[] plans = {plan(new Object[] {1, missingServiceRule(), false, "x"}), plan(new Object[] {1, missingServiceRule(), false, "y"})};
        ListView list = Host.openList(PLAN);
        for (DynamicObject plan : plans) {
            list.select(plan.getPkValue());
            BaseView dialog = publishDialog(list);
            dialog.getModel().setValue("runningtype", "1");
            dialog.getModel().setValue("predtime", 7200);
            dialog.click("btnok");
            schedule(plan);
        }
        list.select(plans[0].getPkValue(), plans[1].getPkValue());
        assertTrue(list.invokeOperation("unpublish").isSuccess());
        for (DynamicObject plan : plans) {
            assertFalse(load(plan.getPkValue()).getBoolean("ispublished"), plan.getString("number"));
        }
    }

    /**
     * Two plans run MRP rules with different scheme numbers, and stop acts only on the selected
     * plan's task. The list refuses to release the lock of a running plan, but the bill releases
     * it anyway. A stopped run ends with run status D, and its row text is 手工终止.
     */
    @Test
    void stopStopsThePlansOwnRunAndReleasesItsLock() throws InterruptedException {
        long org = org("终止组织");
        DynamicObject first = plan(new Object[] {1, mrpRule("calculatestatus"), false, no("STOP"), String.valueOf(org)});
        DynamicObject second = plan(new Object[] {1, mrpRule("calculatestatus"), false, no("STOP"), String.valueOf(org)});
        ListView list = listOn(first);
        list.invokeOperation("immediateexecute");
        list.select(second.getPkValue());
        list.invokeOperation("immediateexecute");
        for (DynamicObject p : new DynamicObject[] {first, second}) {
            // The first row's first parameter value is the scheme number; a log with that
            // programnumber and an MRP- number shows the rule has started, and the lock shows the
            // run is live.
            String program = p.getDynamicObjectCollection("treeentryentity").get(0).getDynamicObjectCollection("subentryentity").get(0).getString("pvalue");
            until(() -> QueryServiceHelper.exists("mrp_caculatelog", new QFilter[] {new QFilter("programnumber", "=", program),
                new QFilter("number", "like", "MRP-%")}) && locked(p));
        }

        list.select(first.getPkValue());
        list.invokeOperation("releaselock");
        assertTrue(shows(list, "请先终止计划"));
        assertTrue(locked(first), "the list keeps the lock of a running plan");
        list.invokeOperation("immediatestop");
        assertTrue(shows(list, "终止成功"));
        assertEquals("STOPPED", taskStatus(tasks(first).get(0)));
        assertEquals("BEGIN", taskStatus(tasks(second).get(0)), "the other plan's run goes on");
        DynamicObject stopped = load(first.getPkValue());
        assertEquals("D", stopped.getString("runstatus"));
        assertEquals("手工终止", stopped.getDynamicObjectCollection("treeentryentity").get(0).getString("logstatustxt"));
        assertFalse(locked(first));

        BaseView bill = Host.openForm(PLAN, second.getPkValue());
        bill.invokeOperation("releaselock");
        assertFalse(locked(second), "the bill releases the lock even of a running plan");
        bill.invokeOperation("immediatestop");
        assertEquals("STOPPED", taskStatus(tasks(second).get(0)));
        assertEquals("D", load(second.getPkValue()).getString("runstatus"));

        // The list still has the first plan selected, which is no longer running, so stop is
        // refused.
        list.invokeOperation("immediatestop");
        assertTrue(shows(list, "运行状态不为运行中，不允许终止运算。"));

        String earlier = no("STOP");
        String later = no("STOP");
        // The first row ignores errors; stopping while its rule runs must still keep the second
        // row's rule from starting.
        DynamicObject third = plan(new Object[] {1, mrpRule("calculatestatus"), true, earlier, String.valueOf(org)},
            new Object[] {2, mrpRule("calculatestatus"), false, later, String.valueOf(org)});
        list.select(third.getPkValue());
        list.invokeOperation("immediateexecute");
        until(() -> QueryServiceHelper.exists("mrp_caculatelog", new QFilter[] {new QFilter("programnumber", "=", earlier)}) && locked(third));
        list.invokeOperation("immediatestop");
        assertFalse(QueryServiceHelper.exists("mrp_caculatelog", new QFilter[] {new QFilter("programnumber", "=", later)}),
            "a stopped run calls no later rule, even after a rule that ignores errors");
    }

    /**
     * Choosing the log entity fills the status-field combo with that entity's status fields, entry
     * fields carrying the entryentity. prefix. Choosing a status field fills the finish and error
     * combos with its values. Multi-select values such as ",异常终止,运行中," show as text without the
     * outer commas.
     */
    @Test
    void pickingTheLogEntityAndItsStatusFieldFillsTheStatusCombos() {
        BaseView rule = Host.openForm("msplan_executerule");
        assertTrue(rule.f7Select("logentity", -1, "mrp_caculatelog"));
        assertTrue(((ComboEdit) rule.getControl("logstatus")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList())
            .containsAll(List.of("calculatestatus", "entryentity.entryresult")));
        IDataModel m = rule.getModel();
        m.setValue("logstatus", "entryentity.entryresult");
        assertEquals("执行结果", m.getValue("logstatus_txt"));
        assertEquals(List.of("计算完成", "异常终止", "手动终止", "运行中"),
            ((ComboEdit) rule.getControl("errorstatus")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        m.setValue("errorstatus", ",异常终止,运行中,");
        assertEquals("异常终止,运行中", m.getValue("errorstatus_txt"));
        m.setValue("logstatus", "calculatestatus");
        assertEquals("计算状态", m.getValue("logstatus_txt"));
        // A header status stores codes and shows their texts, so ",A," shows as 计算完成.
        m.setValue("finishstatus", ",A,");
        assertEquals("计算完成", m.getValue("finishstatus_txt"));
    }
}
