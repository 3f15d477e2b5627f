package kd.mpscmm.msplan.mservice.service.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.github.fppt.jedismock.RedisServer;
import com.github.fppt.jedismock.operations.server.MockExecutor;
import com.github.fppt.jedismock.server.ServiceOptions;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.ElasticsearchServer;
import kd.bos.standin.MonitorServer;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTask;
import kd.mpscmm.msplan.mservice.service.batchtask.BatchTaskEvent;
import redis.clients.jedis.Jedis;

class MrpContainerCheckTaskTest {

    @BeforeEach
    void newTrace() {
        // Installs a copy of the request context before each test; batchLog then requires exactly
        // one batch-task log for the current trace id.
        RequestContext.set(RequestContext.get().copy());
    }

    @Test
    void aCheckOfTwoEventsFindsThisInstanceAndRecordsSuccess() {
        // A task count of 2 yields two child entries in the batch log.
        DynamicObject conf = conf("cc-two", c -> c.set("taskcount", 2));
        run(conf);
        DynamicObjectCollection records = records(conf);
        assertEquals(1, records.size(), "saveentryday unset keeps the new record");
        assertEquals("容器调用检查成功", records.get(0).getString("opresult"));
        assertTrue(records.get(0).getString("opdetialinfo").contains("[" + Instance.getInstanceId() + "]"));
        DynamicObject log = batchLog();
        assertEquals("A", log.getString("status"));
        assertEquals(100, log.getInt("progress"));
        // The default control queue name is the task's prefix followed by the job id.
        assertEquals("MrpContainerCheckTask_ctrl_" + log.getString("jobid"), log.getString("controlqueue"));
        assertEquals(2, log.getDynamicObjectCollection("entryentity").size());
        for (DynamicObject child : log.getDynamicObjectCollection("entryentity")) {
            assertEquals("A", child.getString("status"));
            assertEquals(Instance.getInstanceId(), child.getString("instanceid"));
        }
    }

    @Test
    void inRedisModeTheChildrenReportThroughARedisListThatGoesWithTheTask() throws Exception {
        List<String> commands = new CopyOnWriteArrayList<>();
        // The interceptor records each command as its name plus first parameter and then executes
        // it normally, so the test can count pushes per queue.
        RedisServer redis = RedisServer.newRedisServer().setOptions(ServiceOptions.withInterceptor((state, name, params) -> {
            commands.add(name + " " + params.get(0));
            return MockExecutor.proceed(state, name, params);
        })).start();
        // Switches the control queue to Redis and points it at the mock server; both properties
        // are cleared in the finally block.
        System.setProperty("msplan.batchtask.ctrlqueue", "REDIS");
        System.setProperty("msplan.batchtask.redis.url", "redis://" + redis.getHost() + ":" + redis.getBindPort());
        try (Jedis jedis = new Jedis(redis.getHost(), redis.getBindPort())) {
            DynamicObject conf = conf("cc-redis", c -> c.set("taskcount", 3));
            run(conf);
            assertEquals("容器调用检查成功", records(conf).get(0).getString("opresult"));
            DynamicObject log = batchLog();
            assertEquals("A", log.getString("status"));
            assertEquals(3, log.getDynamicObjectCollection("entryentity").size());
            for (DynamicObject child : log.getDynamicObjectCollection("entryentity")) {
                assertEquals("A", child.getString("status"));
            }
            String queue = log.getString("controlqueue");
            // One push per child for a task count of 3, then the queue is deleted and no longer
            // exists.
            assertEquals(3, commands.stream().filter(("lpush " + queue)::equals).count());
            assertTrue(commands.contains("del " + queue));
            assertFalse(jedis.exists(queue));
            // Waits up to 30 000 ms for the pooled threads, including the queue consumer, to end.
            assertTrue(ThreadPools.awaitAll(30_000), "the control queue's consumer ends with the task");
        } finally {
            System.clearProperty("msplan.batchtask.ctrlqueue");
            System.clearProperty("msplan.batchtask.redis.url");
            redis.stop();
        }
    }

    @Test
    void anInstanceOverTheMemoryLimitIsReportedToTheRestartService() throws Exception {
        try (ElasticsearchServer es = new ElasticsearchServer("esuser", "espw"); MonitorServer monitor = new MonitorServer("mon", "monpw")) {
            // The metrics index carries the current day in yyyy-MM-dd form, as the task is
            // expected to read it.
            String index = "mrp-metrics-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            long now = System.currentTimeMillis();
            // The older sample for this instance reads 0.40 and the newer one 0.91; the over-80
            // message below shows the newer sample is used.
            store(es, index, new JSONObject().fluentPut("instanceId", Instance.getInstanceId()).fluentPut("timestamp", now - 60000)
                .fluentPut("kd.metrics.jvm.memory.pools.G1-Old-Gen.usage", 0.40));
            store(es, index, new JSONObject().fluentPut("instanceId", Instance.getInstanceId()).fluentPut("timestamp", now)
                .fluentPut("kd.metrics.jvm.memory.pools.G1-Old-Gen.usage", 0.91));
            // substring(4) drops "mrp-" and the replace yields an "other-logs-…" index; its sample
            // is later and low at 0.10, so it must be ignored for the check to fail.
            store(es, "other-" + index.substring(4).replace("metrics", "logs"), new JSONObject().fluentPut("instanceId", Instance.getInstanceId())
                .fluentPut("timestamp", now + 1).fluentPut("kd.metrics.jvm.memory.pools.G1-Old-Gen.usage", 0.10));
            // Enables the health check and restart with monitor credentials, restart type "2", a
            // 30 wait and a 30-day retention, plus records dated 40 and 10 days back.
            DynamicObject conf = conf("cc-restart", c -> {
                c.set("ishealthcheck", true);
                c.set("isrestart", true);
                c.set("monitorurl", monitor.url());
                c.set("monitorusernumber", "mon");
                c.set("monitoruserps", "monpw");
                c.set("restarttype", "2");
                c.set("customwaittime", 30);
                c.set("saveentryday", 30);
                for (int days : new int[] {40, 10}) {
                    DynamicObject old = c.getDynamicObjectCollection("entryentity").addNew();
                    old.set("opdate", new Date(now - days * 86400000L));
                    old.set("opresult", days + " days ago");
                }
            });
            System.setProperty("monitor.es.url", es.url() + "/");
            System.setProperty("monitor.es.user", "esuser");
            System.setProperty("monitor.es.password", "espw");
            KDException e;
            try {
                e = assertThrows(KDException.class, () -> run(conf));
            } finally {
                System.clearProperty("monitor.es.url");
                System.clearProperty("monitor.es.user");
                System.clearProperty("monitor.es.password");
            }
            assertTrue(e.getMessage().contains("容器：" + Instance.getInstanceId() + "JVM老年代内存使用率大于百分之80"), e.getMessage());
            // With a 30-day retention, the 10-day record stays, the 40-day one goes, and the new
            // result is added.
            assertEquals(new HashSet<>(Arrays.asList("10 days ago", "容器调用检查成功，健康度检查失败。，已触发容器重启。")),
                records(conf).stream().map(r -> r.getString("opresult")).collect(Collectors.toSet()), "a retention of 30 days drops the 40 days old record");
            // Exactly one restart request reaches the monitor, naming this instance with the
            // configured type and wait time.
            assertEquals(1, monitor.requests().size());
            JSONObject form = monitor.requests().get(0);
            assertEquals("[\"" + Instance.getInstanceId() + "\"]", form.getJSONArray("selectAppNames").toJSONString());
            assertEquals("2", form.getString("restartType"));
            assertEquals(30, form.getIntValue("customWaitTime"));
        }
    }

    @Test
    void aFailedChildFailsTheWholeTaskWithItsMessage() throws Exception {
        // Two events, batches 1 and 2, both handled by FailOnSecondBatch.
        BatchTask task = BatchTask.create("FailingChildTask");
        task.setQueueName("msplan_batchtask");
        task.registBizClass(FailOnSecondBatch.class);
        for (int batch = 1; batch <= 2; batch++) {
            Map<String, Object> params = new HashMap<>();
            params.put("batch", batch);
            task.addEvent(params);
        }
        KDBizException e;
        try {
            // startTask rethrows the child's error; terminate in finally stops the task's
            // consumers either way.
            e = assertThrows(KDBizException.class, task::startTask);
        } finally {
            task.terminate();
        }
        assertEquals("第2批数据不完整", e.getMessage());
        DynamicObject log = batchLog();
        // the first child runs on its own consumer thread and may end after the master gave up
        for (int i = 0; i < 100 && "D".equals(log.getDynamicObjectCollection("entryentity").get(0).getString("status")); i++) {
            Thread.sleep(100L);
            log = batchLog();
        }
        // The task is marked failed ("B"); the first child succeeded and the second carries the
        // thrown message.
        assertEquals("B", log.getString("status"));
        DynamicObjectCollection children = log.getDynamicObjectCollection("entryentity");
        assertEquals("A", children.get(0).getString("status"));
        assertEquals("B", children.get(1).getString("status"));
        assertEquals("第2批数据不完整", children.get(1).getString("errmsg"));
    }

    /** A business handler whose second batch fails once the first has begun (a child that begins after a failure is skipped). */
    public static class FailOnSecondBatch extends BatchTaskEvent {
        /**
         * Opened by batch 1 so batch 2 throws only after the first child has begun; batch 2 waits
         * at most 10 seconds and throws even on timeout.
         */
        static final CountDownLatch FIRST_BEGUN = new CountDownLatch(1);

        @Override
        public void execute(Map<String, Object> params) {
            if (Integer.valueOf(2).equals(params.get("batch"))) {
                try {
                    FIRST_BEGUN.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, then still throws below.
                    Thread.currentThread().interrupt();
                }
                throw new KDBizException("第2批数据不完整");
            }
            FIRST_BEGUN.countDown();
        }
    }

    private static DynamicObject conf(String prefix, Consumer<DynamicObject> values) {
        DynamicObject conf = BusinessDataServiceHelper.newDynamicObject("msplan_containercheckconf");
        // A nanoTime suffix keeps numbers distinct across tests; the caller's values are applied
        // after the defaults and before the save.
        conf.set("number", prefix + "-" + System.nanoTime());
        conf.set("status", "C");
        conf.set("enable", "1");
        values.accept(conf);
        SaveServiceHelper.save(new DynamicObject[] {conf});
        return conf;
    }

    private static void run(DynamicObject conf) {
        Map<String, Object> params = new HashMap<>();
        // The task receives only the number and finds the config by it.
        params.put("number", conf.getString("number"));
        new MrpContainerCheckTask().execute(RequestContext.get(), params);
    }

    private static DynamicObjectCollection records(DynamicObject conf) {
        // Reloads from storage, so records written by the task are visible.
        return BusinessDataServiceHelper.loadSingle(conf.getPkValue(), "msplan_containercheckconf").getDynamicObjectCollection("entryentity");
    }

    private static DynamicObject batchLog() {
        DynamicObjectCollection logs = QueryServiceHelper.query("msplan_batchtask_log", "id",
            new QFilter[] {new QFilter("traceid", "=", RequestContext.get().getTraceId())});
        assertEquals(1, logs.size());
        return BusinessDataServiceHelper.loadSingle(logs.get(0).get("id"), "msplan_batchtask_log");
    }

    private static void store(ElasticsearchServer es, String index, JSONObject doc) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(es.url() + "/" + index + "/_doc"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("esuser:espw".getBytes()))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(doc.toJSONString())).build();
        assertEquals(201, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
    }
}
