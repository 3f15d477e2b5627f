/*
 * Builds and dispatches the computation job for a schedule plan (msplan_scheduleplan), and resets
 * the plan's run log and status fields before a run. It also turns the plan's entry rows into
 * SchedulePlanEntityModel objects carrying resolver details and sorted parameters, prepares the
 * modal parameter-editing form, and saves cycle settings before running a plan. All members are
 * static and share no state. initSchedulePlanEntityModel queries the algorithm registrations once
 * through getCloudAppAndClass, then fills one ExecuteRuleModel per resolver key through
 * initexecteRuleModel.
 */
package kd.mpscmm.msplan.schedule.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.schedule.enums.ParamTypeEnum;
import kd.mpscmm.msplan.schedule.model.ExecuteRuleModel;
import kd.mpscmm.msplan.schedule.model.SchedulePlanEntityModel;

/**
 * 计算方案工具
 */
public class ScheduleUtils {
    /**
     * 基础任务对象
     */
    public static final String BASE_TASK = "kd.mpscmm.msplan.formplugin.schedule.SchedulePlanExecuteTask";
    /**
     * Field key of the plan number; createScheduleJob builds the job id from it, e.g. number
     * "P001" gives "JOB-P001", so every dispatch of the same plan reuses that id.
     */
    public static final String CO_BASENUMBER = "number";
    /**
     * Key of the save button; createScheduleJob disables the same key (written there as a literal)
     * after dispatching.
     */
    public static final String BTNSAVE = "bar_save";
    /**
     * 创建计算任务
     * @param pk
     * @param fv
     */
    public static void createScheduleJob(Object pk, IFormView fv) {
        // Reloads the plan by primary key, so changes held only in the caller's form view are not
        // part of what is updated here.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "msplan_scheduleplan");
        String jobId = "JOB-" + bill.getString(CO_BASENUMBER);
        bill.set("jobid", jobId);
        bill.set("starttime",new Date());
        // Clears the header times and error text and every tree entry's log fields on the loaded
        // bill; the update below then stores the job id together with the cleared state.
        clearLogAndStatus(bill);
        SaveServiceHelper.update(bill);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setId(jobId);
        jobInfo.setName(ResManager.loadKDString("综合执行方案计算","ScheduleUtils_1","mpscmm-msplan-common"));
        jobInfo.setJobType(JobType.REALTIME);
        // The job runs under the org, user and language of the current request, not a system
        // identity.
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("mrp");
        // Concurrent runs are allowed, and the job id depends only on the plan number, so the same
        // plan can be dispatched again while an earlier job is still running.
        jobInfo.setRunConcurrently(true);
        //查询任务定义
        String className = getTaskId();
        // The task definition id is set only when a sch_taskdefine record with BASE_TASK as its
        // class name exists; otherwise the job is identified by the class name alone.
        if (className != null) {
            jobInfo.setTaskDefineId(className);
        }
        jobInfo.setTaskClassname(BASE_TASK);
        // Only the plan name and number go to the job; the executing task has to look the plan up
        // again from them.
        Map<String, Object> params = new HashMap<>(2);
        params.put("name", bill.get("name"));
        params.put("number", bill.get("number"));
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
        // fv is optional so the method can be called without a UI; when a view is present, saving
        // is disabled and the view is refreshed after dispatch.
        if (fv != null) {
            fv.setEnable(false, "bar_save");
            fv.showMessage(ResManager.loadKDString("计算任务分发成功，请到列表界面查看。","ScheduleUtils_2","mpscmm-msplan-common"));
            fv.invokeOperation("refresh");
        }
    }

    /**
     * 获取计算服务
     * @return
     */
    private static String getTaskId() {
        // Looks up the task definition whose classname equals BASE_TASK and loads only its number
        // field, since only the primary key is needed.
        DynamicObject taskname = BusinessDataServiceHelper.loadSingle("sch_taskdefine", "number",
            new QFilter[] { new QFilter("classname", "=", BASE_TASK) });
        // A missing definition yields null, which createScheduleJob treats as "no task definition
        // id".
        if (taskname == null) {
            return null;
        }

        return String.valueOf(taskname.getPkValue());
    }

    /**
     * 消除状态和日志和计算结果
     * @param bill
     */
    public static void clearLogAndStatus(DynamicObject bill) {
        // Only sets fields on the in-memory bill; nothing is saved here, so the caller must
        // persist the changes.
        DynamicObjectCollection dynCollection = bill.getDynamicObjectCollection("treeentryentity");
        bill.set("starttime", null);
        bill.set("endtime", null);
        bill.set("exp", "");
        // A bill without tree entries still gets its header fields cleared; the loop is simply
        // skipped.
        if(dynCollection != null) {
            for (DynamicObject dyn :dynCollection) {
                dyn.set("lognumber", "");
                dyn.set("logid", 0L);
                dyn.set("logstatustxt", "");
                dyn.set("flogstatus", "");
                dyn.set("texp", "");
                dyn.set("tstarttime", null);
                dyn.set("tendtime",null);
            }
        }

    }

    /**
     * 清除执行状态，日志，运行状态
     * @param bill
     */
    public static void clearLogAndStatus(DynamicObject bill,Boolean isClearRunStatus) {
        // isClearRunStatus is a boxed Boolean and is unboxed here, so passing null throws a
        // NullPointerException instead of skipping the reset.
        if(isClearRunStatus) {
            bill.set("runstatus", "");
        }
        clearLogAndStatus(bill);
    }


    /**
     * 获取解析器对应的类和参数
     * @param dynCollection
     * @return
     */
    private static Map<Long, Map<String, Object>> getCloudAppAndClass(DynamicObjectCollection dynCollection) {
        /**
         * 格式
         * key 算法主键
         * value 算法注册信息和算法参数
         * algoregister 算法实现类和appid等
         * parameters 算法参数类表
         */
        Map<Long, Map<String, Object>> map = new HashMap<>(dynCollection.size());
        // Collects resolver ids into a set so that an algorithm shared by several entries, or used
        // as both generator and status resolver, is queried only once.
        Set<Long> fresolverSet = new HashSet<>(dynCollection.size());
        for(DynamicObject dyn : dynCollection) {
            //执行规则
            DynamicObject executeRule = dyn.getDynamicObject("executetrule");
            //生成方解析器
            DynamicObject fresolverDyn = executeRule.getDynamicObject("fresolver");
            //状态解析
            DynamicObject fresolverstatusDyn = executeRule.getDynamicObject("fresolverstatus");
            //终止解析器
            DynamicObject fresolverstopDyn = executeRule.getDynamicObject("fresolverstop");
            // The generator resolver is read without a null check, so every entry must have an
            // execution rule and a generator resolver; status and stop resolvers are optional.
            fresolverSet.add(fresolverDyn.getLong("id"));
            if(fresolverstatusDyn != null) {
                fresolverSet.add(fresolverstatusDyn.getLong("id"));
            }
            if(fresolverstopDyn != null) {
                fresolverSet.add(fresolverstopDyn.getLong("id"));
            }
        }
        //算法注册主键
        QFilter idSFilter = new QFilter("id","in",fresolverSet);
        //生成解析类
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("SchedulePlanExecuteTask_mrp_algoregister",
            "mrp_algoregister",
            //获取实现类
            "id,algoimpletcalss," +
            //获取应用ID
                "appid,appid.number," +
            //获取云服务ID
                "appid.bizcloud,appid.bizcloud.number," +
            //获取触发事件
                "triggerevent,method," +
                //获取模式和算法类型
                "src,algotype," +
            //获取算法参数
                "entryentity,entryentity.ptype,entryentity.pentity," +
                "entryentity.pentity.number,entryentity.pname,entryentity.seq,entryentity.pvalue_txt,entryentity.pvalue,entryentity.ishide"
            ,idSFilter.toArray(),null)) {
            // The query joins the registration with its entryentity rows, so one registration
            // appears as many rows as it has parameter entries; the map merges them back by id.
            for(Row row : dataSet) {
                // Reuses the holder built for an earlier row of the same id, so all parameter rows
                // of one algorithm land in one map.
                Map<String,Object> algoregisterMap = map.get(row.getLong("id"));
                if (algoregisterMap == null) {
                    algoregisterMap = new HashMap<>(2);
                }
                // The registration fields are the same on every row of one id, so they are copied
                // from the first row only.
                if(algoregisterMap.get("algoregister") == null) {
                    //算法注册信息
                    Map<String, String> algoregister = new HashMap<>(8);
                    algoregister.put("algoimpletcalss", row.getString("algoimpletcalss"));
                    algoregister.put("triggerevent",row.getString("triggerevent"));
                    algoregister.put("method",row.getString("method"));
                    algoregister.put("appid", row.getString("appid.number"));
                    algoregister.put("cloud",row.getString("appid.bizcloud.number"));
                    algoregister.put("algotype",row.getString("algotype"));
                    algoregister.put("src",row.getString("src"));
                    algoregisterMap.put("algoregister",algoregister);
                }
                // Only entries flagged ishide are collected. Example: an algorithm with three
                // parameter entries of which two are hidden ends with two maps under "parameters";
                // with none hidden, the "parameters" key is never created.
                if(row.getBoolean("entryentity.ishide")) {
                    List<Map<String, Object>> parameterList =   (List<Map<String, Object>>) algoregisterMap.get("parameters");
                    if(parameterList == null) {
                        parameterList = new ArrayList<>(8);
                    }
                    Map<String,Object> parameterMap = new HashMap<>(4);
                    // The key "pruletype" matches the key built from the plan's own subentry rows,
                    // so both lists can be merged and sorted together in
                    // initSchedulePlanEntityModel.
                    parameterMap.put("pruletype",row.getString("entryentity.ptype"));
                    parameterMap.put("pentity",row.getString("entryentity.pentity.number"));
                    parameterMap.put("pvalue_txt",row.getString("entryentity.pvalue_txt"));
                    parameterMap.put("pvalue",row.getString("entryentity.pvalue"));
                    parameterMap.put("pseq",row.getInteger("entryentity.seq"));
                    parameterMap.put("pname",row.getString("entryentity.pname"));
                    parameterList.add(parameterMap);
                    algoregisterMap.put("parameters",parameterList);
                }
                // Puts the holder back on every row, which also registers a holder that was
                // created new on this row.
                map.put(row.getLong("id"), algoregisterMap);
            }
        }
        return map;
    }

    /**
     * 初始化执行计划实体数据
     * @param dynCollection
     * @return
     */
    public static List<SchedulePlanEntityModel> initSchedulePlanEntityModel(DynamicObjectCollection dynCollection){
        List<SchedulePlanEntityModel> list = new ArrayList<>(8);
        // A null collection yields an empty list instead of failing.
        if(dynCollection != null){
            //解析器
            Map<Long, Map<String,Object>> cloudAppClassMap = getCloudAppAndClass(dynCollection);
            for (DynamicObject dyn :dynCollection) {
                SchedulePlanEntityModel schedulePlanEntityModel = new SchedulePlanEntityModel();
                //分录ID
                schedulePlanEntityModel.setId(dyn.getLong("id"));
                //运行批次
                schedulePlanEntityModel.setRunseq(dyn.getInt("runseq"));
                //是否忽略错误
                schedulePlanEntityModel.setIsignoreerror(dyn.getBoolean("isignoreerror"));
                //日志编码
                schedulePlanEntityModel.setLognumber(dyn.getString("lognumber"));
                //日志ID
                schedulePlanEntityModel.setLogid(dyn.getLong("logid"));
                ExecuteRuleModel executeRuleModel = new ExecuteRuleModel();
                //执行规则
                DynamicObject executeRule = dyn.getDynamicObject("executetrule");
                // The main model takes the generator resolver; the status and stop models below
                // are filled from the same execution rule but keyed by their own resolver fields,
                // and they get no parameter list.
                initexecteRuleModel(executeRuleModel,executeRule,dyn,cloudAppClassMap,"fresolver");

                // A model is set even when the rule has no status resolver; it then stays empty
                // because initexecteRuleModel returns early.
                ExecuteRuleModel fresolverstatusModel = new ExecuteRuleModel();
                initexecteRuleModel(fresolverstatusModel,executeRule,dyn,cloudAppClassMap,"fresolverstatus");
                schedulePlanEntityModel.setFresolverstatusModel(fresolverstatusModel);


                ExecuteRuleModel fresolverstopModel = new ExecuteRuleModel();
                initexecteRuleModel(fresolverstopModel,executeRule,dyn,cloudAppClassMap,"fresolverstop");

                schedulePlanEntityModel.setFresolverstopModel(fresolverstopModel);
                // Parameters typed on the plan entry come first, followed by the hidden parameters
                // registered for the generator resolver only.
                DynamicObjectCollection subentryentity= dyn.getDynamicObjectCollection("subentryentity");
                List<Map<String,Object>> parameters = new ArrayList<>(8);
                for (DynamicObject parameter : subentryentity) {
                    Map<String,Object> map = new HashMap<>(4);
                    map.put("pruletype",parameter.getString("pruletype"));
                    map.put("pentity",parameter.getString("pentity"));
                    map.put("pvalue_txt",parameter.getString("pvalue_txt"));
                    map.put("pvalue",parameter.getString("pvalue"));
                    //参数序号
                    map.put("pseq",parameter.getInt("pseq"));
                    map.put("pname",parameter.getString("pname"));
                    parameters.add(map);
                }
                DynamicObject fresolverDyn  = executeRule.getDynamicObject("fresolver");
                Map<String,Object> parametersMap = cloudAppClassMap.get(fresolverDyn.getLong("id"));
                if(parametersMap != null) {
                    List<Map<String,Object>> parameterList =  (List<Map<String,Object>>) parametersMap.get("parameters");
                    if(parameterList != null) {
                        parameters.addAll(parameterList);
                    }
                }
                // Sorts by pseq ascending with null pseq last. List.sort is stable, so for equal
                // pseq an entry parameter stays ahead of a registered one. Example: entry pseq [2,
                // null] plus registered [1] gives [1, 2, null].
                String sortKey = "pseq";
                parameters.sort((m1, m2) -> {
                    Comparable v1 = (Comparable)m1.get(sortKey);
                    Comparable v2 = (Comparable)m2.get(sortKey);
                    if(v1 == null && v2 == null) {
                        return 0;
                    }
                    // A missing sequence sorts after any present one, so unnumbered parameters go
                    // to the end.
                    if(v1 == null) {
                        return 1;
                    }
                    if(v2 == null) {
                        return -1;
                    }
                    return v1.compareTo(v2);
                });
                // Only the generator model receives the merged parameters.
                executeRuleModel.setParameters(parameters);
                schedulePlanEntityModel.setExecuteRuleModel(executeRuleModel);
                list.add(schedulePlanEntityModel);
            }
        }
        return list;
    }

    /**
     * 初始化执行规则数据
     * @param executeRuleModel
     * @param executeRule
     * @param dyn
     * @param cloudAppClassMap
     * @param key
     */
    private static void initexecteRuleModel(ExecuteRuleModel executeRuleModel, DynamicObject executeRule, DynamicObject dyn,
                                            Map<Long, Map<String,Object>> cloudAppClassMap, String key) {
        DynamicObject fresolverDyn  = executeRule.getDynamicObject(key);
        // Without a resolver under this key the model is left untouched, including its id.
        if(fresolverDyn == null) {
            return;
        }
        // The rule id is set before the registration lookup, so a resolver that has no
        // registration row gives a model with only the id filled.
        executeRuleModel.setId(executeRule.getLong("id"));
        Map<String,Object> map = cloudAppClassMap.get(fresolverDyn.getLong("id"));
        if(map == null) {
            return;
        }
        // Registration values come from the map built by getCloudAppAndClass, while plan entity,
        // statuses and log entity come from the execution rule itself.
        Map<String, String> algoregister = (Map<String, String>) map.get("algoregister");
        //解析器类
        executeRuleModel.setFresolverClass(algoregister.get("algoimpletcalss"));
        executeRuleModel.setTriggerevent(algoregister.get("triggerevent"));
        executeRuleModel.setMethod(algoregister.get("method"));
        //算法注册应用
        executeRuleModel.setAppid(algoregister.get("appid"));
        executeRuleModel.setCloud(algoregister.get("cloud"));
        //执行方案实体
        executeRuleModel.setPlanentity(executeRule.getDynamicObject("planentity").getString("number"));
        //执行方案状态
        executeRuleModel.setStartstatus(executeRule.getString("startstatus"));
        executeRuleModel.setErrorstatus(executeRule.getString("errorstatus"));
        executeRuleModel.setFinishstatus(executeRule.getString("finishstatus"));
        executeRuleModel.setAlgotype(algoregister.get("algotype"));
        executeRuleModel.setSrc(algoregister.get("src"));
        // planentity and logentity are dereferenced directly, so a rule with a registered resolver
        // must have both set.
        executeRuleModel.setLogentity(executeRule.getDynamicObject("logentity").getString("number"));
        executeRuleModel.setLogstatus(executeRule.getString("logstatus"));

    }

    /**
     * Fills the custom parameters of the parameter-editing form: the current value, which value
     * controls are visible, and for base data the target entity, then shows it as a modal
     * msplan_schedule_param form.
     */
    public static void setInitParameter(FormShowParameter parameter, String paramType, String value, DynamicObject pentity,
                                        boolean basedatatypeEnable){
        parameter.setCustomParam("basedatatypeEnable",basedatatypeEnable);
        // The paramtype custom parameter is always the fixed text "paramvalue"; the paramType
        // argument only selects value conversion and visible controls.
        parameter.setCustomParam("paramtype","paramvalue");
        // Boolean values are sent as flags: "true" becomes "1", and anything else, including null
        // or "false", becomes "0".
        if(StringUtils.equals(ParamTypeEnum.BOOLEAN.getParamType(),paramType)){
            parameter.setCustomParam("value", StringUtils.equals("true",value)? "1":"0");
        } else {
            parameter.setCustomParam("value",value);
        }
        // The visible custom parameter is a JSON array of control keys, e.g. INTEGER gives
        // ["integertype"].
        ParamTypeEnum paramTypeEnum = ParamTypeEnum.getParamType(paramType);

        switch (paramTypeEnum){
            case TEXT:
                parameter.setCustomParam("visible", SerializationUtils.toJsonString(Collections.singletonList("texttype")));
                break;
            case INTEGER:
                parameter.setCustomParam("visible", SerializationUtils.toJsonString(Collections.singletonList("integertype")));
                break;
            case LONG:
                parameter.setCustomParam("visible", SerializationUtils.toJsonString(Collections.singletonList("biginttype")));
                break;
            case DECIMAL:
                parameter.setCustomParam("visible", SerializationUtils.toJsonString(Collections.singletonList("decimaltype")));
                break;
            case DATE:
                parameter.setCustomParam("visible", SerializationUtils.toJsonString(Collections.singletonList("datetype")));
                break;
            case DATETIME:
                parameter.setCustomParam("visible", SerializationUtils.toJsonString(Collections.singletonList("datetimetype")));
                break;
            case TIME:
                parameter.setCustomParam("visible", SerializationUtils.toJsonString(Collections.singletonList("timetype")));
                break;
            case BOOLEAN:
                parameter.setCustomParam("visible", SerializationUtils.toJsonString(Collections.singletonList("booleantype")));
                break;
            case BASEDATA:
                // Base data shows two controls, one for the entity type and one for the chosen
                // record.
                parameter.setCustomParam("visible", SerializationUtils.toJsonString(Arrays.asList("basedatatype", "basedatavalue")));
                // Without pentity only the visible controls are set and no basedatainfo is sent.
                if(pentity != null){
                    QFilter filter = new QFilter("number","in",pentity.getString("number"));
                    // Finds the form metadata record whose number is the parameter entity's
                    // number; its primary key becomes the basedatatype id, so the record must
                    // exist.
                    DynamicObject entityobject = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta","id,number",new QFilter[]{filter});
                    Map<String, Object> basedatainfoMap = new HashMap<>(2);
                    Map<String, Object> basedatavalue = new HashMap<>(2);

                    basedatavalue.put("number", pentity.getString("number"));
                    // The record id is added only for a non-empty value, so a new parameter
                    // carries just the entity number.
                    if (value != null && value.length() > 0) {
                        basedatavalue.put("id", value);
                    }
                    basedatainfoMap.put("basedatavalue",basedatavalue);
                    Map<String, Object> basedatatype = new HashMap<>(2);
                    basedatatype.put("number", "bos_formmeta");
                    basedatatype.put("id", entityobject.getPkValue());
                    basedatainfoMap.put("basedatatype", basedatatype);

                    // Produces JSON of the form
                    // {"basedatavalue":{"number":...,"id":...},"basedatatype":{"number":"bos_formmeta","id":...}}.
                    String basedatainfo = JSONObject.toJSONString(basedatainfoMap);
                    parameter.setCustomParam("basedatainfo", basedatainfo);
                }
                break;
            // An unlisted type returns before the show type and form id are set, so the caller's
            // parameter gets no target form.
            default:
                return;
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("msplan_schedule_param");
    }

    /**
     * 保存和计算方案
     * @param o
     * @param csetting
     */
    public static void saveAndRun(DynamicObject o, Map<String,Object> csetting){
        // Settings are applied and saved before running, so the stored plan already holds the new
        // cycle settings when runSgl is called.
        setCalSettings(o,csetting);
        SaveServiceHelper.save(new DynamicObject[]{o});
        runSgl(o);
    }

    /**
     * 设置周期设置参数
     * @param o
     * @param csetting
     */
    private static void setCalSettings(DynamicObject o, Map<String, Object> csetting) {
        // Copies each setting straight from the map; a key missing from csetting sets that field
        // to null.
        o.set("runningtype", csetting.get("runningtype"));
        o.set("predtime", csetting.get("predtime"));
        o.set("losedate", csetting.get("losedate"));
        o.set("repeattype", csetting.get("repeattype"));
        o.set("repeat",  csetting.get("repeat"));
        o.set("cronplan", csetting.get("cronplan"));
        // Weekly and monthly schedules are exclusive: the expression goes into one field and the
        // other is cleared to an empty string.
        if(CalSetingUtils.isWeek(csetting)){
            o.set("daysofweek", CalSetingUtils.createExp("daysofweek",csetting));
            o.set("daysofmon","");
        } else {
            o.set("daysofmon", CalSetingUtils.createExp("daysofmon",csetting));
            o.set("daysofweek","");
        }
    }

    /**
     * 执行方案
     * @param o
     */
    private static void runSgl(DynamicObject o){
        // Delegates the run to CalSetingUtils with the saved plan object.
        CalSetingUtils.runSgl(o);
    }




}
