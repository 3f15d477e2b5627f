/*
 * Publishes a calculation-setting record as a platform schedule. runSgl rejects a record whose
 * lose date has passed, removes any job, plan and tasks the record already points to, builds a
 * JobInfo with initJobInfo and then a PlanInfo from the new job id, creates both through
 * JobDispatcherProxy, and saves the job id, plan id and published flag back onto the record. Start
 * time, end time and repeat settings come from getStarttime, setLostdate and the record's
 * repeattype field. unrelease deletes the job, plan and tasks whose ids the record holds. The
 * other helpers compare dates by calendar day and read form and list data.
 */
package kd.mpscmm.msplan.schedule.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskDao;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;

/**
 * @Desc: 计算设置——工具类，供其他类使用的公共方法. <br>
 */
public class CalSetingUtils {

    private static final Logger logger = Logger.getLogger(CalSetingUtils.class.getName());

    /**
     * 复制的基础号码 用于为批量下发的定时任务设置唯一的标识号码
     */
    public static final String CO_BASENUMBER = "number";

    // =================(计算策略)start=====================
    public static final String CO_CYCLETYPED = "cycletyped";
    /**
     * Field holding the daily start time as seconds after midnight, which getStarttime splits into
     * hours, minutes and seconds.
     */
    public static final String CO_PREDTIME = "predtime";
    /**
     * Run-type field; getStarttime and runSgl compare its value with RTIMD to choose run-once
     * behaviour.
     */
    public static final String CO_RUNNINGTYPE = "runningtype";
    /**
     * Lose-date field; runSgl refuses to publish once this day has passed, and setLostdate turns
     * it into the plan's end time.
     */
    public static final String CO_LOSEDATE = "losedate";

    // =================(日历排程周期)=====================
    public static final String CO_REPEATTYPE = "repeattype";// 重复周期
    public static final String CO_DAYSOFWEEK = "daysofweek";// 星期
    public static final String CO_DAYSOFMON = "daysofmon";// 每月
    public static final String CO_REPEAT = "repeat";

    public static final String CO_RUNSTATUS = "runstatus";

    // ==================(计划任务)====================
    public static final String CO_JOBID = "jobid";
    /**
     * Field holding the current plan id; runSgl reads it to tear down the old plan and then
     * overwrites it with the new id.
     */
    public static final String CO_PLANID = "planid";

    public static final String CO_STATUS = "status";

    // ================(离散制造-需求计划，预测计算日历配置)====================
    /**
     * 预测计算 重复周期 每日
     */
    public static final String RTIMD = "0";
    /**
     * 预测计算 重复周期 每周
     */
    public static final String RWEEK = "0";

    // ==================(调度任务类)========================
    /**
     * 调度任务定义 任务类型
     */
    public static final String CO_EXE = "tasktype";

    public static final String CO_PLAN = "cronplan";

    /**
     * 每分钟的秒数
     */
    public static final int HMS = 60;
    /**
     * 目标离散需求计划会计算任务定时类
     */
    public static final String BASE_TASK = "kd.mpscmm.msplan.formplugin.schedule.SchedulePlanExecuteTask";

    /**
     * 本机Ip
     */
    public static final String LOCALIP = "127.0.0.1";

    /**
     * 保存
     */
    public static final int SAVE = 0;

    public static final String C_START = "start";

    public static final String C_END = "end";

    /**
     * 取消
     */
    public static final int CANCEL = 2;

    public static final String BTNSAVE = "bar_save";

    public static final String OP = "op";

    /**
     * Calculation kinds; runSgl passes the ordinal of XQJH_CAL, which is 0, as initJobInfo's
     * calsType.
     */
    public enum Caltype {
        /**
         * 需求计划
         */
        XQJH_CAL,
        /**
         * 预测
         */
        YC_CAL
    }

    /**
     * 初始计算任务定义
     *
     * @param task 计算设置实体
     * @return 任务信息
     */
    public static JobInfo initJobInfo(DynamicObject task, int calsType, String uniquekey) {

        // Builds the job but does not register it. The value of the uniquekey field, say "A01",
        // gives both the id and the number "JOB-A01". The job always runs BASE_TASK, takes the
        // record's name and number as parameters, and runs under the current request's org, user
        // and language.
        String reqId = task.getString(uniquekey);

        String jobNum = "JOB-" + reqId;
        JobInfo jobInfo = new JobInfo();
        Map<String, Object> params = new HashMap<>();
        params.put("name", task.get("name"));
        params.put(CalSetingUtils.CO_BASENUMBER, task.get(CalSetingUtils.CO_BASENUMBER));

        jobInfo.setId(jobNum);
        jobInfo.setAppId("mrp");
        jobInfo.setNumber(jobNum);
        jobInfo.setName(String.format(ResManager.loadKDString("综合执行方案%s", "CalSetingUtils_1", "mpscmm-msplan-common"), reqId));
        jobInfo.setJobType(JobType.BIZ);

        jobInfo.setRunConcurrently(true); // 设置并行执行

        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());

        String className = getTaskId();
        if (className != null) {
            jobInfo.setTaskDefineId(className);// 任务定义id
        }
        jobInfo.setTaskClassname(BASE_TASK);// 用户任务类

        // 任务参数
        jobInfo.setParams(params);
        return jobInfo;
    }


    /**
     * 初始调度信息
     *
     * @return PlanInfo 调度信息
     */
    public static PlanInfo initPlanInfo(String jobId, DynamicObject task) {
        // Builds the plan for an already created job. Its number is "PLAN-" plus the record's
        // number, the end time comes from the lose date, the start time from predtime, and the
        // repeat mode from the repeat flag and repeattype. It also writes jobId into the record's
        // "jobid" field, which runSgl later saves.
        PlanInfo planInfo = new PlanInfo();

        String reqId = task.getString(CalSetingUtils.CO_BASENUMBER);

        // 调度方式
        String rt = task.getString(CalSetingUtils.CO_RUNNINGTYPE);
        // 无效日期
        Date loseDate = task.getDate(CalSetingUtils.CO_LOSEDATE);

        String planNum = "PLAN-" + reqId;
        planInfo.setNumber(planNum);
        planInfo.setJobId(jobId);

        setLostdate(planInfo, loseDate);

        Integer pred = task.getInt(CalSetingUtils.CO_PREDTIME);
        // 计划执行时间
        Calendar starttime = getStarttime(pred, rt);
        planInfo.setStartTime(starttime);
        planInfo.setName(String.format(ResManager.loadKDString("综合执行方案%s", "CalSetingUtils_1", "mpscmm-msplan-common"), reqId));
        task.set("jobid", jobId);
        // 重复周期
        String repeattype = task.getString(CalSetingUtils.CO_REPEATTYPE);

        // 是否循环计算 true_是，false_否
        boolean cycle = task.getBoolean(CalSetingUtils.CO_REPEAT);

        // A non-repeating plan returns here, before any host address is set.
        if (!cycle) {
            planInfo.setRepeatMode(RepeatModeEnum.NONE);
            return planInfo;
        }

        // "0" means weekly, "1" monthly, "2" a cron text read from the "cronplan" field; any other
        // value keeps the default repeat mode.
        if ("0".equals(repeattype)) {
            planInfo.setRepeatMode(RepeatModeEnum.ByWeeks);
            String daysExp = task.getString(CalSetingUtils.CO_DAYSOFWEEK);
            planInfo.setWeekdaysExp(daysExp);
            planInfo.setPeriod(1);
        } else if ("1".equals(repeattype)) {
            planInfo.setRepeatMode(RepeatModeEnum.ByMonths);
            String daysExp = task.getString(CalSetingUtils.CO_DAYSOFMON);
            planInfo.setDaysExp(daysExp);
            planInfo.setPeriod(1);
        } else if ("2".equals(repeattype)) {
            // This cron branch sets no repeat mode on the PlanInfo; runSgl sets the stored
            // schedule's repeatmode to "def" after creation.
            String plan = task.getString(CalSetingUtils.CO_PLAN);
            planInfo.setCronExpression(plan);
            planInfo.setPeriod(1);
        }
        planInfo.setHost(getHostIpAddress());
        return planInfo;

    }

    /**
     * 比较日期大小
     *
     * @param comp 比较的日期
     * @param now  比较动作内的日期
     * @return comp 的日期不早于 now 时为 true
     */
    public static boolean comp(Date comp, Date now) {
        // Compares by calendar day only, checking years, then months, then days of month and
        // ignoring time of day, so two instants on the same day give true.
        Calendar nCal = Calendar.getInstance();
        nCal.setTime(now);
        Calendar cCal = Calendar.getInstance();
        cCal.setTime(comp);
        if (cCal.get(Calendar.YEAR) > nCal.get(Calendar.YEAR)) {
            return true;
        }
        if (cCal.get(Calendar.YEAR) < nCal.get(Calendar.YEAR)) {
            return false;
        }
        if (cCal.get(Calendar.MONTH) > nCal.get(Calendar.MONTH)) {
            return true;
        }
        if (cCal.get(Calendar.MONTH) < nCal.get(Calendar.MONTH)) {
            return false;
        }
        return cCal.get(Calendar.DAY_OF_MONTH) >= nCal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 执行计算设置信息
     *
     * @param task 计算设置实体
     * @return 下发执行结果，成功返回空，有异常返回异常信息
     */
    public static String runSgl(DynamicObject task) {
        // 调度方式
        String rt = task.getString(CalSetingUtils.CO_RUNNINGTYPE);
        // 无效日期
        Date losedate = task.getDate(CalSetingUtils.CO_LOSEDATE);
        // 结束时间判断
        Calendar c = Calendar.getInstance();
        // c becomes this time yesterday. With comp, this means a record is expired when its lose
        // date is yesterday or earlier, while a lose date of today still publishes.
        c.setTime(new Date());
        c.add(Calendar.DAY_OF_MONTH, -1);

        if (losedate != null && comp(c.getTime(), losedate)) {
            return ResManager.loadKDString("计算请求任务执行失败，任务已失效。", "CalSetingUtils_0", "mpscmm-msplan-common");
        }
        JobDispatcherProxy jdp = new JobDispatcherProxy();
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);

        ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();

        String planId = task.getString(CalSetingUtils.CO_PLANID);

        String jobId = task.getString(CalSetingUtils.CO_JOBID);
        // Any earlier schedule is torn down before new objects are created: the plan is disabled,
        // the old job and plan are deleted, and their tasks are removed.
        if (!planId.isEmpty()) {
            sdao.disableSchedule(planId);
            jdp.deleteJob(jobId);
            jdp.deletePlan(planId);
            tdao.deleteTaskByScheduleId(planId);
        }
        // JobInfo
        JobInfo jobInfo = initJobInfo(task, Caltype.XQJH_CAL.ordinal(), CalSetingUtils.CO_BASENUMBER);
        // The job has to exist before the plan, because initPlanInfo links the plan to this job
        // id.
        jobId = jdp.createJob(jobInfo);
        task.set(CalSetingUtils.CO_JOBID, jobId);

        // PlanInfo
        PlanInfo planInfo = initPlanInfo(jobId, task);
        // 如果计划id没有创建成功，则重新创建
        planId = jdp.createPlan(planInfo);
        // Retries while the created plan id is not found in the schedule store. After the first
        // attempt the loop runs at most four more times (count 0 to 3), so createPlan is called up
        // to five times, and the last id is kept.
        boolean isSuccess = sdao.existed(planId);
        int count = 0;
        while (!isSuccess && count <= 3) {
            planId = jdp.createPlan(planInfo);
            isSuccess = sdao.existed(planId);
            count++;
        }

        // 重复周期为 2 时, 修改调度计划的重复模式
        if (!planId.isEmpty() && "2".equals(task.getString(CalSetingUtils.CO_REPEATTYPE))) {
            // Loads the stored "sch_schedule" row for the new plan and sets its repeatmode to
            // "def", since the cron branch gave the PlanInfo no repeat mode.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(planId, "sch_schedule");
            obj.set("repeatmode", "def");
            SaveServiceHelper.update(obj);
        }

        task.set(CalSetingUtils.CO_PLANID, planId);

        // 执行
        if (!RTIMD.equals(rt)) {
            // The plan is enabled before the job; the others wait for the schedule.
            scheduleManager.enableSchedule(planId);
            scheduleManager.enableJob(jobId);
        }
        // 发布成功
        task.set("ispublished", true);

        SaveServiceHelper.update(new DynamicObject[]{task});
        if (RTIMD.equals(rt)) {
            // Run-once tasks are dispatched straight away, after the save: the running task writes
            // its status to this plan, which a later save of this object would overwrite.
            JobClient.dispatch(jobInfo);
        }

        // An empty string means success; only the expiry check returns a message.
        return "";
    }

    /**
     * 设置调度失效时间
     *
     * @param planInfo  调度信息
     * @param lostdate 指定日期
     */
    public static void setLostdate(PlanInfo planInfo, Date lostdate) {
        // A null lose date gives an end on the final day of year 2099 at the current time of day
        // (Calendar months count from 0, so 11 is the twelfth month). Otherwise the end is one day
        // after the lose date's instant.
        Calendar lc = Calendar.getInstance();
        if (lostdate == null) {
            lc.set(Calendar.YEAR, 2099);
            lc.set(Calendar.MONTH, 11);
            lc.set(Calendar.DAY_OF_MONTH, 31);
        } else {
            lc.setTime(lostdate);
            lc.add(Calendar.DAY_OF_MONTH, 1);
        }
        planInfo.setEndTime(lc);
    }

    /**
     * 选择数据
     *
     * @return 选中数据集合
     */
    public static DynamicObject[] selectedData(IFormView view) {
        // Reads the selected rows of the "billlistap" list and loads each row's full object by
        // primary key from the list's entity, one load per row, in selection order. With nothing
        // selected it returns an empty array rather than null.
        BillList list = (BillList)view.getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        String entityName = list.getEntityType().getName();
        if (!rows.isEmpty()) {
            DynamicObject[] cc = new DynamicObject[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                Object pk = rows.get(i).getPrimaryKeyValue();

                cc[i] = BusinessDataServiceHelper.loadSingle(pk, entityName);
            }
            return cc;
        } else {
            return new DynamicObject[0];
        }
    }

    /**
     * 判断重复周期是否为每周
     *
     * @param cs 属性列表
     * @return true为每周，false为其他
     */
    public static boolean isWeek(Map<String, Object> cs) {
        // True when the map's repeattype equals RWEEK ("0"), the same code that initPlanInfo
        // treats as weekly. The value must be a String, or the cast throws ClassCastException.
        String week = (String) cs.get(CalSetingUtils.CO_REPEATTYPE);
        if (StringUtils.equals(RWEEK, week)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * 是否为空校验
     * <不适用于校验含null元素的数组>
     *
     * @param obj
     * @return 数组为空：true    数组不为空：false
     */
    public static boolean isEmpty(Object[] obj) {
        // True for null or a zero-length array; an array holding only null elements counts as not
        // empty.
        return (obj == null || obj.length < 1);
    }

    /**
     * 拼接星期或月
     *
     * @param cs 属性列表
     * @return 拼接后字符串结果
     */
    @SuppressWarnings("unchecked")
    public static String createExp(String key, Map<String, Object> cs) {
        // Joins the list stored under key with commas, e.g. ["1","3","5"] gives "1,3,5"; the value
        // must be a List of strings.
        List<String> ss = (List<String>) cs.get(key);
        String[] result = ss.toArray(new String[ss.size()]);
        return String.join(",", result);
    }

    /**
     * 拉取模型/视图数据
     *
     * @param dm  模型/视图实体
     * @param key 参数
     * @return 结果
     */
    public static Object load(IDataModel dm, String key) {
        return dm.getValue(key);
    }

    /**
     * 比较当前时间和当天固定时分秒的大小
     *
     * @param h 小时
     * @param m 分
     * @param s 秒
     * @return boolean 固定时间不晚于当前时间为真
     */
    public static boolean beforeNow(int h, int m, int s) {
        // Builds today at h:m:s and returns true when that moment is not after now, including an
        // exact match. For example, at 09:00, beforeNow(8, 30, 0) is true and beforeNow(10, 0, 0)
        // is false.
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar pred = Calendar.getInstance();
        pred.set(Calendar.YEAR, now.get(Calendar.YEAR));
        pred.set(Calendar.MONTH, now.get(Calendar.MONTH));
        pred.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        pred.set(Calendar.HOUR_OF_DAY, h);
        pred.set(Calendar.MINUTE, m);
        pred.set(Calendar.SECOND, s);
        return pred.compareTo(now) > 0 ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * 获取指定日期开始的执行时间
     *
     * @param pred 执行时间
     * @param rt   调度方式
     * @return 执行时间
     */
    public static Calendar getStarttime(int pred, String rt) {
        // For the run-once type the start is simply now plus HMS (60) seconds.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        if (StringUtils.equals(RTIMD, rt)) {
            c.add(Calendar.SECOND, CalSetingUtils.HMS);
            return c;
        }

        // pred is seconds after midnight: 30600 gives h = 8, m = 510 % 60 = 30 and s = 0, that is
        // 08:30:00.
        int h = pred / 60 / 60;
        int m = pred / 60 % 60;
        int s = pred % 60;
        // Otherwise the start stays today; in both branches the millisecond field keeps its
        // current value.
        if (beforeNow(h, m, s)) {
            // 在当前时间之前，顺延到第二天
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, m);
            c.set(Calendar.SECOND, s);
        } else {
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, m);
            c.set(Calendar.SECOND, s);
        }

        return c;
    }

    /**
     * 本机Ip地址
     */
    public static String getHostIpAddress(){
        return NetAddressUtils.getLocalIpAddress();
    }

    /**
     * Looks up the "sch_taskdefine" row whose class name is BASE_TASK and returns its primary key
     * as text, or null when there is no such row, in which case initJobInfo leaves the task define
     * id unset.
     */
    public static String getTaskId() {
        // 检查调度表
        DynamicObject taskname = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "number", new QFilter[] { new QFilter("classname", "=", BASE_TASK) });
        if (taskname == null) {
            return null;
        }
        return String.valueOf(taskname.getPkValue());
    }
    private static boolean bigger(Calendar c1, Calendar c2, int field) {
        return c1.get(field) > c2.get(field);
    }

    private static boolean lower(Calendar c1, Calendar c2, int field) {
        return c1.get(field) < c2.get(field);
    }

    /**
     * Orders two dates by calendar day and ignores time of day: it returns 1 when d1's day is
     * later, -1 when it is earlier and 0 on the same day.
     */
    public static int compare(Date d1, Date d2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        if (bigger(c1, c2, Calendar.YEAR)) {
            return 1;
        }
        if (lower(c1, c2, Calendar.YEAR)) {
            return -1;
        }
        if (bigger(c1, c2, Calendar.MONTH)) {
            return 1;
        }
        if (lower(c1, c2, Calendar.MONTH)) {
            return -1;
        }
        if (bigger(c1, c2, Calendar.DAY_OF_MONTH)) {
            return 1;
        }
        if (lower(c1, c2, Calendar.DAY_OF_MONTH)) {
            return -1;
        }
        return 0;
    }

    /**
     * 刷新视图
     *
     * @param view 界面
     */
    public static void refresh(IFormView view) {
        // Calls itemClick with "refresh" on the "tbmain" toolbar; the view must hold a Toolbar
        // under that key for the cast to succeed.
        Toolbar ct = (Toolbar)view.getControl("tbmain");
        ct.itemClick("", "refresh");
    }

    /**
     * 作废任务，删除调度
     * @param obj
     */
    public static void unrelease(DynamicObject obj){
        // Withdraws a published record: the job is deleted when a job id is present, and the plan,
        // its tasks and its schedule are removed when a plan id is present. The record's own
        // fields are not cleared or saved here.
        String planId = obj.getString(CO_PLANID);
        String jobId = obj.getString(CO_JOBID);

        JobDispatcherProxy jdp = new JobDispatcherProxy();
        ScheduleDao sdao = ExecutorService.getInstance().getObjectFactory().getScheduleDao();
        TaskDao tdao = ExecutorService.getInstance().getObjectFactory().getTaskDao();

        if (!jobId.isEmpty()) {
            jdp.deleteJob(jobId);
        }
        if (!planId.isEmpty()) {
            jdp.deletePlan(planId);
            tdao.deleteTaskByScheduleId(planId);
            sdao.disableSchedule(planId);
        }
    }

}
