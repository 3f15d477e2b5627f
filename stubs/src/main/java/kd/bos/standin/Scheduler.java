/* Stand-in for the host platform's scheduler server: jobs (sch_job: a task class, its parameters, who
 * runs it), plans (sch_schedule: start, end, repetition by week days, month days or a cron
 * expression) and runs (sch_task: a run of a job, status SCHEDULED, BEGIN, then COMPLETED, FAILED or
 * STOPPED). A dispatched job runs its task class at once on a thread of this JVM; an enabled plan
 * arms a timer for its next fire time (kept in nextruntime) and dispatches its job when it fires.
 * Stopping a run stops its task and interrupts its thread, and returns when the run has ended.
 * The data a task feeds back is kept on its run (data). */
package kd.bos.standin;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.quartz.CronExpression;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Holds jobs, plans and runs as sch_job, sch_schedule and sch_task objects through the business
 * data helpers, and keeps in memory only what live work needs: the runs map, keyed by run id until
 * the run's thread ends, and the timers map, keyed by plan id. Both dispatch and a fired plan go
 * through start, which saves a SCHEDULED run, copies the calling thread's RequestContext with the
 * job's user and org set, and hands the run to the cached pool. A fired plan re-arms itself
 * through arm unless it has been deleted or disabled by then.
 */
public final class Scheduler implements ScheduleManager, ScheduleDao, TaskDao {
    private static final Scheduler INSTANCE = new Scheduler();
    private static final String JOB = "sch_job";
    private static final String PLAN = "sch_schedule";
    private static final String TASK = "sch_task";

    private final ExecutorService pool = Executors.newCachedThreadPool(daemon("sch-task"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("sch-timer"));
    private final Map<String, Run> runs = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> timers = new ConcurrentHashMap<>();

    /** A run in progress: its task, its thread, whether it was stopped. */
    private static final class Run {
        volatile AbstractTask task;
        volatile Thread thread;
        volatile boolean stopped;
        final CountDownLatch done = new CountDownLatch(1);
    }

    private Scheduler() {
    }

    public static Scheduler get() {
        return INSTANCE;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    // ---------------------------------------------------------------- jobs

    /** Keeps the job (a new one, or the one with the job's id); returns its id. */
    public String createJob(JobInfo info) {
        String id = info.getId() != null && !info.getId().isEmpty() ? info.getId() : ID.genStringId();
        DynamicObject job = BusinessDataServiceHelper.loadSingle(id, JOB);
        if (job == null) {
            job = BusinessDataServiceHelper.newDynamicObject(JOB);
            job.set("id", id);
        }
        job.set("number", info.getNumber() != null ? info.getNumber() : id);
        job.set("name", info.getName());
        job.set("jobtype", info.getJobType() == null ? null : info.getJobType().name());
        job.set("appid", info.getAppId());
        job.set("taskclassname", info.getTaskClassname());
        job.set("taskdefineid", info.getTaskDefineId());
        job.set("params", JSON.toJSONString(info.getParams()));
        job.set("runconcurrently", info.isRunConcurrently());
        job.set("runbyuserid", info.getRunByUserId());
        job.set("runbyorgid", info.getRunByOrgId());
        SaveServiceHelper.save(new DynamicObject[] {job});
        return id;
    }

    public void deleteJob(String jobId) {
        DeleteServiceHelper.delete(JOB, new Object[] {jobId});
    }

    public void enableJob(String jobId) {
        DynamicObject job = BusinessDataServiceHelper.loadSingle(jobId, JOB);
        if (job != null) {
            job.set("enable", true);
            SaveServiceHelper.update(job);
        }
    }

    /** Keeps the job and runs it at once; returns the id of the run. */
    public String dispatch(JobInfo info) {
        return start(createJob(info), null, info.getParams());
    }

    // ---------------------------------------------------------------- runs

    private String start(String jobId, String planId, Map<String, Object> params) {
        DynamicObject job = BusinessDataServiceHelper.loadSingle(jobId, JOB);
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK);
        String taskId = ID.genStringId();
        task.set("id", taskId);
        task.set("job", jobId);
        task.set("schedule", planId);
        task.set("status", "SCHEDULED");
        SaveServiceHelper.save(new DynamicObject[] {task});
        Run run = new Run();
        runs.put(taskId, run);
        RequestContext ctx = RequestContext.get().copy();
        if (job.getLong("runbyuserid") != 0L) {
            ctx.setCurrUserId(job.getLong("runbyuserid"));
        }
        if (job.getLong("runbyorgid") != 0L) {
            ctx.setOrgId(job.getLong("runbyorgid"));
        }
        String className = job.getString("taskclassname");
        pool.submit(() -> run(taskId, className, params, ctx, run));
        return taskId;
    }

    private void run(String taskId, String className, Map<String, Object> params, RequestContext ctx, Run run) {
        run.thread = Thread.currentThread();
        RequestContext.set(ctx);
        setTask(taskId, "BEGIN", null, "starttime");
        String status;
        String error = null;
        try {
            AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
            run.task = task;
            if (run.stopped) {
                task.stop();
            }
            task.execute(ctx, params);
            setData(taskId, task.getCustomData());
            status = run.stopped || task.isStop() ? "STOPPED" : "COMPLETED";
        } catch (Throwable e) {
            status = run.stopped ? "STOPPED" : "FAILED";
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        Thread.interrupted();
        try {
            setTask(taskId, status, error, "endtime");
        } finally {
            runs.remove(taskId);
            run.done.countDown();
        }
    }

    private static void setTask(String taskId, String status, String error, String timeField) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, TASK);
        if (task != null) {
            task.set("status", status);
            task.set("errormsg", error);
            task.set(timeField, new Date());
            SaveServiceHelper.update(task);
        }
    }

    private static void setData(String taskId, Map<String, Object> data) {
        DynamicObject task = data == null ? null : BusinessDataServiceHelper.loadSingle(taskId, TASK);
        if (task != null) {
            task.set("data", JSON.toJSONString(data));
            SaveServiceHelper.update(task);
        }
    }

    /** The run with this id, or null when there is none. */
    public TaskInfo queryTask(String taskId) {
        DynamicObject task = taskId == null ? null : BusinessDataServiceHelper.loadSingle(taskId, TASK);
        TaskInfo info = task == null ? null : new TaskInfo(task.getString("id"), (String) task.get("job_id"), task.getString("status"));
        if (info != null) {
            info.setData(task.getString("data"));
        }
        return info;
    }

    /** Stops a run in progress (its task is stopped, its thread interrupted) and waits for its end. */
    public void stopTask(String taskId) {
        Run run = taskId == null ? null : runs.get(taskId);
        if (run == null) {
            return;
        }
        run.stopped = true;
        if (run.task != null) {
            run.task.stop();
        }
        if (run.thread != null) {
            run.thread.interrupt();
        }
        await(taskId, 60_000L);
    }

    /** Stand-in: waits until the run has ended (true) or the time is up (false). */
    public boolean await(String taskId, long millis) {
        Run run = taskId == null ? null : runs.get(taskId);
        try {
            return run == null || run.done.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void deleteTaskByScheduleId(String planId) {
        DeleteServiceHelper.delete(TASK, new QFilter[] {new QFilter("schedule", "=", planId)});
    }

    // ---------------------------------------------------------------- plans

    public String createPlan(PlanInfo info) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(PLAN);
        String id = ID.genStringId();
        plan.set("id", id);
        plan.set("number", info.getNumber());
        plan.set("name", info.getName());
        plan.set("job", info.getJobId());
        plan.set("starttime", info.getStartTime() == null ? null : info.getStartTime().getTime());
        plan.set("endtime", info.getEndTime() == null ? null : info.getEndTime().getTime());
        plan.set("repeatmode", info.getRepeatMode() == null ? "" : info.getRepeatMode().getValue());
        plan.set("weekdays", info.getWeekdaysExp());
        plan.set("monthdays", info.getDaysExp());
        plan.set("cronexpression", info.getCronExpression());
        plan.set("period", info.getPeriod());
        plan.set("host", info.getHost());
        SaveServiceHelper.save(new DynamicObject[] {plan});
        return id;
    }

    public boolean existed(String planId) {
        return planId != null && BusinessDataServiceHelper.loadSingle(planId, PLAN) != null;
    }

    public void deletePlan(String planId) {
        cancel(planId);
        DeleteServiceHelper.delete(PLAN, new Object[] {planId});
    }

    public void enableSchedule(String planId) {
        setPlanEnable(planId, true);
        arm(planId);
    }

    public void disableSchedule(String planId) {
        cancel(planId);
        setPlanEnable(planId, false);
    }

    private static void setPlanEnable(String planId, boolean enable) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, PLAN);
        if (plan != null) {
            plan.set("enable", enable);
            SaveServiceHelper.update(plan);
        }
    }

    private void cancel(String planId) {
        ScheduledFuture<?> f = timers.remove(planId);
        if (f != null) {
            f.cancel(false);
        }
    }

    /** Sets the plan's next fire time and a timer for it. */
    private void arm(String planId) {
        cancel(planId);
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, PLAN);
        if (plan == null || !plan.getBoolean("enable")) {
            return;
        }
        Date next = nextFireTime(plan, new Date());
        plan.set("nextruntime", next);
        SaveServiceHelper.update(plan);
        if (next != null) {
            timers.put(planId, timer.schedule(() -> fire(planId), Math.max(0L, next.getTime() - System.currentTimeMillis()),
                TimeUnit.MILLISECONDS));
        }
    }

    private void fire(String planId) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, PLAN);
        if (plan == null || !plan.getBoolean("enable")) {
            return;
        }
        DynamicObject job = plan.getDynamicObject("job");
        if (job != null && job.getBoolean("enable")) {
            Map<String, Object> params = new HashMap<>(JSON.parseObject(job.getString("params")));
            start(job.getString("id"), planId, params);
        }
        arm(planId);
    }

    /** The first time after 'after' (and not before the start) that the plan fires, or null past its end. */
    private static Date nextFireTime(DynamicObject plan, Date after) {
        Date start = plan.getDate("starttime");
        Date end = plan.getDate("endtime");
        Date from = start != null && start.after(after) ? new Date(start.getTime() - 1000L) : after;
        String mode = plan.getString("repeatmode");
        Date next = null;
        if ("def".equals(mode)) {
            try {
                next = new CronExpression(plan.getString("cronexpression")).getNextValidTimeAfter(from);
            } catch (ParseException e) {
                next = null;
            }
        } else if (("w".equals(mode) || "m".equals(mode)) && start != null) {
            boolean week = "w".equals(mode);
            String exp = plan.getString(week ? "weekdays" : "monthdays");
            Set<String> days = Set.of(exp == null ? new String[0] : exp.split(","));
            Calendar s = Calendar.getInstance();
            s.setTime(start);
            Calendar c = Calendar.getInstance();
            c.setTime(from);
            c.set(Calendar.HOUR_OF_DAY, s.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, s.get(Calendar.MINUTE));
            c.set(Calendar.SECOND, s.get(Calendar.SECOND));
            c.set(Calendar.MILLISECOND, 0);
            for (int i = 0; i < 400 && next == null; i++) {
                // week days: 1 Monday ... 7 Sunday
                int day = week ? (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 : c.get(Calendar.DAY_OF_MONTH);
                if (c.getTime().after(from) && days.contains(String.valueOf(day))) {
                    next = c.getTime();
                }
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (start != null && start.after(after)) {
            next = start;
        }
        return next == null || end != null && !next.before(end) ? null : next;
    }
}
