/*
 * Drives the MRP calculation runtime end to end through its dispatched business service and checks
 * what it writes to the run log entity. Each test builds its own organisation, materials and
 * business plan with fresh random numbers, starts a run, then polls the stored log with await
 * until a chosen end condition holds, because runs proceed on background workers. Step rows are
 * read back sorted by their step number so their order can be compared as a list. Stopping is
 * exercised through the log list's stop operation, with distributed locks held so that a run waits
 * at a known point while the stop is issued.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import static kd.mpscmm.msplan.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CacheManager;
import kd.mpscmm.msplan.mservice.service.mrp.runner.CalcStateManager;

class MRPCalcRuntimeServiceTest {
    /**
     * Log entity the runtime writes to; it is passed to startCalc and initRuntime as well as to
     * every load and list view below.
     */
    private static final String LOG = "mrp_caculatelog";
    /**
     * Step implementation registered for every plan vertex and also called directly by runStep.
     * The tests expect its detail message to count the organisation's plannable materials and
     * expect it to fail on an organisation with none.
     */
    private static final String STEP = "kd.mmc.mrp.mservice.step.MaterialCountStep";

    /**
     * Invokes IMRPCalcRuntimeService under mpscmm/msplan by method name; overloads are told apart
     * only by the argument list, e.g. startCalc with or without a leading log id.
     */
    private static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", method, args);
    }

    /**
     * Eight characters of a random UUID, so numbers saved by repeated runs do not collide.
     */
    private static String unique() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /** A plan organisation with the given number of audited materials. */
    private static long org(int materials) {
        long org = save("bos_org", "number", "ORG-" + unique(), "name", "计划组织").getLong("id");
        for (int i = 0; i < materials; i++) {
            save("bd_material", "number", "M-" + unique(), "name", "物料", "createorg", org, "status", "C");
        }
        return org;
    }

    /** A business plan of the vertices named, each a registered MaterialCountStep, and the edges "a>b". */
    private static long plan(String[] vertices, String... edges) {
        // One algorithm registration backs every vertex; its id goes into each cell's algomodel.
        long algo = save("mrp_algoregister", "number", "ALGO-" + unique(), "name", "物料统计",
            "algoimpletcalss", STEP, "appid", "msplan").getLong("id");
        // Cells 0 and 1 are the graph's root and default parent, and every vertex and edge hangs
        // under cell 1. For vertices {a,b} and edge a>b the markup gets cells a and b plus an edge
        // cell eab with source a and target b.
        StringBuilder xml = new StringBuilder("<root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>");
        StringBuilder cells = new StringBuilder("{");
        for (String v : vertices) {
            xml.append("<mxCell id=\"").append(v).append("\" vertex=\"1\" parent=\"1\"/>");
            // After the opening brace the builder's length is 1, so the comma is only added from
            // the second vertex on. selectname becomes the step's label in the log, e.g. vertex a
            // is logged as 步骤a.
            cells.append(cells.length() > 1 ? "," : "").append(String.format("\"%s\":{\"algomodel\":\"%d\",\"selectname\":\"步骤%s\"}", v, algo, v));
        }
        for (String e : edges) {
            // Each edge must be written as source>target; st[0] is the source and st[1] the
            // target.
            String[] st = e.split(">");
            xml.append(String.format("<mxCell id=\"e%s%s\" edge=\"1\" parent=\"1\" source=\"%s\" target=\"%s\"/>", st[0], st[1], st[0], st[1]));
        }
        return save("mrp_businessplan", "number", "BP-" + unique(), "name", "业务方案",
            "xml_tag", xml.append("</root>").toString(), "cellsdata_tag", cells.append("}").toString()).getLong("id");
    }

    /**
     * Reloads the record every 100 ms for up to 200 rounds, about 20 s, and returns the first
     * version that passes done. A null load is simply retried.
     */
    private static DynamicObject await(String entity, long id, Predicate<DynamicObject> done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(id, entity);
            if (log != null && done.test(log)) {
                return log;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("run " + id + " did not get there");
    }

    private static boolean ended(DynamicObject log) {
        // the end step's row is written before the run's status
        return steps(log).stream().anyMatch(r -> "计算结束".equals(r.getString("entrystep"))) && !"D".equals(log.getString("calculatestatus"));
    }

    private static List<DynamicObject> steps(DynamicObject log) {
        // Copied into a new list, so sorting does not reorder the loaded collection itself.
        List<DynamicObject> rows = new ArrayList<>(log.getDynamicObjectCollection("entryentity"));
        rows.sort(Comparator.comparingInt(r -> r.getInt("entrystepno")));
        return rows;
    }

    @Test
    void aRunStartsAtOnceAndRunsItsStepsInSequenceAndInParallel() throws Exception {
        // A log already flagged as latest, to check that the new run takes that flag away from it.
        DynamicObject earlier = save(LOG, "number", "OLD-" + unique(), "calculatestatus", "A", "islatest", true);
        long org = org(2);
        // Plan a→b, after which b fans out to both c and d.
        long plan = plan(new String[]{"a", "b", "c", "d"}, "a>b", "b>c", "b>d");
        Long logId = (Long) call("startCalc", plan, org, "计划组织", "A", "全量计算", LOG);
        // Waits for the status to leave D and an end date to be set, rather than waiting for the
        // end row.
        DynamicObject log = await(LOG, logId, l -> !"D".equals(l.getString("calculatestatus")) && l.getDate("enddate") != null);

        assertEquals("A", log.getString("calculatestatus"));
        // compareTo ignores scale, so both 100 and 100.00 pass.
        assertEquals(0, new BigDecimal(100).compareTo(log.getBigDecimal("calculatepro")));
        assertTrue(log.getString("number").startsWith("MRPLOG"));
        assertTrue(log.getBoolean("islatest"));
        assertFalse(BusinessDataServiceHelper.loadSingle(earlier.getPkValue(), LOG).getBoolean("islatest"));
        List<DynamicObject> rows = steps(log);
        // Seven rows are expected in all: start, the parallel row, the four steps, and the end row
        // at index 6.
        assertEquals(List.of("计算开始", "并行计算", "步骤a", "步骤b"), rows.subList(0, 4).stream().map(r -> r.getString("entrystep")).toList());
        assertEquals("计算结束", rows.get(6).getString("entrystep"));
        for (DynamicObject r : rows) {
            assertEquals("计算完成", r.getString("entryresult"), r.getString("entrystep"));
            assertNotNull(r.getDate("entryendtime"));
        }
        // Rows 2 to 5 are the four steps; org(2) saved two materials, so each of them reports 2
        // plannable materials.
        for (DynamicObject r : rows.subList(2, 6)) {
            assertTrue(r.getString("entrydetailmsg").endsWith("可计划物料2个。"));
        }
        // c and d start only after b has ended
        assertFalse(rows.get(4).getDate("entrystarttime").before(rows.get(3).getDate("entryendtime")));
    }

    @Test
    void aStepTwoStepsLeadToRunsOnceAfterBoth() throws Exception {
        // c has two predecessors; the expected list shows it logged once, after a and b, and no
        // parallel row.
        long plan = plan(new String[]{"a", "b", "c"}, "a>c", "b>c");
        Long logId = (Long) call("startCalc", plan, org(1), "计划组织", "A", "全量计算", LOG);
        DynamicObject log = await(LOG, logId, MRPCalcRuntimeServiceTest::ended);

        assertEquals("A", log.getString("calculatestatus"));
        assertEquals(List.of("计算开始", "步骤a", "步骤b", "步骤c", "计算结束"), steps(log).stream().map(r -> r.getString("entrystep")).toList());
    }

    @Test
    void aFailingStepEndsTheRunWithAnErrorAndItsMessage() throws Exception {
        long plan = plan(new String[]{"a", "b"}, "a>b");
        // org(0) has no materials, so step a fails. Step b is never logged, and the end row
        // carries the abnormal result too.
        Long logId = (Long) call("startCalc", plan, org(0), "空组织", "A", "全量计算", LOG);
        DynamicObject log = await(LOG, logId, MRPCalcRuntimeServiceTest::ended);

        assertEquals("B", log.getString("calculatestatus"));
        List<DynamicObject> rows = steps(log);
        assertEquals(List.of("计算开始", "步骤a", "计算结束"), rows.stream().map(r -> r.getString("entrystep")).toList());
        assertEquals("异常终止", rows.get(1).getString("entryresult"));
        // The error text is read from the _tag field, not from entrydetailmsg.
        assertTrue(rows.get(1).getString("entrydetailmsg_tag").contains("没有可计划的物料"));
        assertEquals("异常终止", rows.get(2).getString("entryresult"));
    }

    @Test
    void aRunningCalculationIsStoppedFromTheRunLogAndOnlyARunningOne() throws Exception {
        long plan = plan(new String[]{"a", "b"}, "a>b");
        // initRuntime creates the log before any run starts, so its id is known and the lock name
        // below can be built from it.
        Long logId = (Long) call("initRuntime", LOG);
        // the first step's worker waits on the run's params lock until the stop is given
        DLock paramsLock = DLock.create("ExecutionEnv-" + LOG + "-" + logId, "test");
        paramsLock.lock();
        try {
            // This startCalc overload takes the existing log id as its first argument.
            call("startCalc", logId, plan, org(1), "计划组织", "A", "全量计算", LOG);
            // Two rows, start plus step a, show the run has reached its first step while the lock
            // is still held.
            await(LOG, logId, l -> steps(l).size() == 2);
            ListView list = Host.openList(LOG);
            list.select(logId);
            // The stop is issued while step a is blocked. The 1 s sleep gives the stop time to be
            // recorded before the lock is released and the worker resumes.
            assertTrue(list.invokeOperation("stop").isSuccess());
            Thread.sleep(1000);
        } finally {
            // Released in finally, so a failed assertion cannot leave the worker blocked.
            paramsLock.unlock();
        }
        DynamicObject log = await(LOG, logId, MRPCalcRuntimeServiceTest::ended);
        assertEquals("C", log.getString("calculatestatus"));
        List<DynamicObject> rows = steps(log);
        // Step b is never logged: the run ends right after a, and its end row is marked as a
        // manual stop (手动终止).
        assertEquals(List.of("计算开始", "步骤a", "计算结束"), rows.stream().map(r -> r.getString("entrystep")).toList());
        assertEquals("手动终止", rows.get(2).getString("entryresult"));

        ListView list = Host.openList(LOG);
        list.select(logId);
        // A second stop on the finished run is refused, and the list shows the refusal message.
        OperationResult refused = list.invokeOperation("stop");
        assertFalse(refused.isSuccess());
        assertEquals("计算状态非运行中，禁止手动终止。", list.getMessages().get(0).text());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aRunningCalculationOfAnOutsidePlanIsStoppedFromTheRunLog() throws Exception {
        // A plan programme of the MRP application; its calculation is started by number rather
        // than by id.
        String program = "PP-" + unique();
        long plan = save("mrp_planprogram", "number", program, "name", "需求计划方案").getLong("id");
        // the MRP application runs one calculation of a plan at a time: this one waits for the plan's lock
        DLock planLock = DLock.create("mrp_planprogram-" + plan);
        planLock.lock();
        Object logId;
        try {
            // The mmc/mrp service returns a map, and only its logId is used.
            logId = ((Map<String, Object>) DispatchServiceHelper.invokeBizService("mmc", "mrp", "IMRPCalcService", "startCalc",
                new Object[] {program, org(0), new Date()})).get("logId");
            ListView list = Host.openList(LOG);
            list.select(logId);
            // If the stop is refused, the list's messages become the assertion's failure text.
            assertTrue(list.invokeOperation("stop").isSuccess(), String.valueOf(list.getMessages()));
        } finally {
            planLock.unlock();
        }
        // Waits for the first row's result to become a manual stop, not for the end row.
        DynamicObject log = await(LOG, (Long) logId, l -> "手动终止".equals(steps(l).get(0).getString("entryresult")));
        assertEquals("C", log.getString("calculatestatus"));
    }

    @Test
    void aStepRunOnRequestAnswersThroughTheCache() throws Exception {
        // A log with no run started, used to host the single step's environment.
        Long logId = (Long) call("initRuntime", LOG);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, LOG);
        // Three materials, so the step should count 3.
        log.set("createorg", org(3));
        SaveServiceHelper.save(new DynamicObject[]{log});

        // runStep returns a key. The outcome is published to the cache under that key as "true" or
        // "false", and the message under key+"msg".
        String runStepId = (String) call("runStep", STEP, 1, LOG, logId);
        assertEquals("true", awaitCache(runStepId));
        assertEquals("步骤1：计划组织（" + log.get("createorg_id") + "）可计划物料3个。", CacheManager.getCache().get(runStepId + "msg"));
        // The step also leaves materialcount in the run's stored environment.
        assertEquals("3", ExecutionEnv.loadEnv(LOG, logId).getParam("materialcount"));

        // A class that is not a step: the outcome is false, the message is error, and the
        // terminated exception in the run state mentions wrong impl.
        String wrong = (String) call("runStep", "java.lang.String", 2, LOG, logId);
        assertEquals("false", awaitCache(wrong));
        assertEquals("error", CacheManager.getCache().get(wrong + "msg"));
        assertTrue(new CalcStateManager(ExecutionEnv.loadEnv(LOG, logId)).getTerminatedException().contains("wrong impl"));
    }

    private static Object awaitCache(String key) throws InterruptedException {
        // Polls every 50 ms for up to 100 rounds, about 5 s. It returns whatever is cached, null
        // if nothing arrived, and the caller's assertion then fails.
        for (int i = 0; i < 100 && CacheManager.getCache().get(key) == null; i++) {
            Thread.sleep(50);
        }
        return CacheManager.getCache().get(key);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aBenchmarkRunStartsFromItsScheme() throws Exception {
        long org = org(1);
        long plan = plan(new String[]{"a"});
        // Calculation plan configuration of the organisation, with one entry tying run type
        // mrp_benchmark_clac to the plan. The scheme saved below names no plan, so the run's steps
        // can only come through this entry.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("mrp_calplanconfig");
        config.set("number", "CPC-" + unique());
        config.set("createorg", org);
        config.set("status", "C");
        DynamicObject entry = new DynamicObject(config.getDynamicObjectCollection("entryentity").getDynamicObjectType());
        entry.set("runtype", "mrp_benchmark_clac");
        entry.set("bizplan", plan);
        config.getDynamicObjectCollection("entryentity").add(entry);
        SaveServiceHelper.save(new DynamicObject[]{config});
        DynamicObject scheme = save("mrp_benchmarkset", "number", "BS-" + unique(), "name", "标杆方案", "createorg", org);

        // Returns a map whose logId is a record of mrp_benchmark_log, not of LOG.
        Map<String, Object> started = (Map<String, Object>) call("startBenchMarkCalc", scheme.getPkValue(), org, new Date());
        DynamicObject log = await("mrp_benchmark_log", (Long) started.get("logId"), MRPCalcRuntimeServiceTest::ended);
        assertEquals("A", log.getString("calculatestatus"));
        assertTrue(log.getString("number").startsWith("BMLOG"));
        assertEquals(scheme.getString("number"), log.getString("programnumber"));
        // Index 1 is the single step, since a lone vertex gets no parallel row.
        assertEquals("步骤a", steps(log).get(1).getString("entrystep"));
    }
}
