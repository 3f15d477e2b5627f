/*
 * Builds an MRP calculation run from a business plan whose stored graph lists the steps, and hands
 * it to a thread pool. run finds the plan, either by id or through the org's enabled calculation
 * plan config for the run mode. It then creates or reloads the execution environment and turns the
 * plan's XML cells and JSON cell data into a step list. The list starts with a start step and ends
 * with an end step. If any vertex has more than one target, the graph becomes a single parallel
 * step; otherwise a depth-first walk orders the vertices.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.EndStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.MSStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.ParallelMSStep;
import kd.mpscmm.msplan.mservice.service.mrp.step.StartStep;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ConfigStepMSRunner {
    private static final Log log = LogFactory.getLog(ConfigStepMSRunner.class);
    /**
     * Null means the plan id comes from the calculation plan config; getBizPlan then stores the id
     * it finds here, so the thread name in run uses it.
     */
    private Long bizPlanId;
    private Long planOrgId;
    private String runMode;
    private String planOrgName;
    private String runModeName;
    private boolean lookupLocal;
    /**
     * Shared by the recursive walk in dfsSetStep to mark vertices already placed; setSteps clears
     * it before each walk.
     */
    private Set<String> visitedStepIds = new HashSet();

    /**
     * Leaves lookupLocal false, which every MSStep this runner builds then receives.
     */
    public ConfigStepMSRunner(Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName){
        this.bizPlanId = bizPlanId;
        this.planOrgId = planOrgId;
        this.planOrgName = planOrgName;
        this.runMode = runMode;
        this.runModeName = runModeName;
    }

    public ConfigStepMSRunner(Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName, boolean lookupLocal){
        this.bizPlanId = bizPlanId;
        this.planOrgId = planOrgId;
        this.planOrgName = planOrgName;
        this.runMode = runMode;
        this.runModeName = runModeName;
        this.lookupLocal = lookupLocal;
    }

    /**
     * A null ctxId starts a new environment, otherwise the existing one is loaded. The plan is
     * looked up first, so a missing plan throws a localized business exception naming the plan org
     * and run mode before any environment is touched.
     */
    public Long run(String logEntityNumber, Long ctxId) {
        DynamicObject bizPlan = getBizPlan();
        if (bizPlan == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u8ba1\u5212\u7ec4\u7ec7\uff08%1$s\uff09- \u8ba1\u7b97\u65b9\u6848\u914d\u7f6e - (%2$s)\u4e1a\u52a1\u65b9\u6848\u914d\u7f6e\u672a\u627e\u5230\u3002", "ConfigStepMSRunner_1", "mpscmm-msplan-mservice", new Object[0]), this.planOrgName, this.runModeName));
        } else {
            ExecutionEnv ctx = null;
            if (ctxId == null) {
                ctx = ExecutionEnv.initEnvByMaster(logEntityNumber);
            } else {
                ctx = ExecutionEnv.loadEnv(logEntityNumber, ctxId);
            }
            this.runlogBaseDataAddnewHandler(ctx.getRunLog());
            List<MSStep> stepList = new ArrayList();
            stepList.add(new StartStep(ctx));
            this.initStepByConfig(bizPlan, stepList, ctx);
            // StepRunner gets the environment and the finished list; the context id returned below
            // lets the caller follow the run.
            ThreadPools.executeOnceIncludeRequestContext("MRPMainRunner-lognum-" + this.bizPlanId, new StepRunner(ctx, stepList));
            return ctx.getCtxId();
        }
    }

    /**
     * Stamps the run log with the planning org as creating org and applies the base data add-new
     * handling; a failure is only logged and never stops the run.
     */
    private void runlogBaseDataAddnewHandler(DynamicObject runLog) {
        if (runLog != null) {
            try {
                runLog.set("createorg", this.planOrgId);
                BaseDataServiceHelper.baseDataAddnewHandler(new DynamicObject[]{runLog});
            } catch (Exception ex) {
                log.error(ex);
            }

        }
    }

    public Long run(String logEntityNumber) {
        return this.run(logEntityNumber, (Long)null);
    }

    /**
     * With a configured id the plan row is read directly. Otherwise the plan id comes from the
     * config that matches all of: status C, enabled, created by the planning org, and an entry
     * whose run type equals runMode. Returns null when nothing matches, which run turns into an
     * exception.
     */
    private DynamicObject getBizPlan() {
        if (this.bizPlanId != null) {
            return QueryServiceHelper.queryOne("mrp_businessplan", "xml_tag, cellsdata_tag", new QFilter[]{new QFilter("id", "=", this.bizPlanId)});
        } else {
            QFilter qFilterStatus = new QFilter("status","=","C");
            QFilter qFilterEnable = new QFilter("enable","=","1");
            QFilter qFilterOrg = new QFilter("createorg","=",this.planOrgId);
            QFilter qFilter = new QFilter("entryentity.runtype","=",this.runMode);
            DynamicObject calPlan = QueryServiceHelper.queryOne("mrp_calplanconfig", "entryentity.bizplan bizplan", new QFilter[]{qFilter,qFilterEnable,qFilterOrg,qFilterStatus});
            if (calPlan != null){
                this.bizPlanId = calPlan.getLong("bizplan");
                return QueryServiceHelper.queryOne("mrp_businessplan", "xml_tag, cellsdata_tag", new QFilter[]{new QFilter("id", "=", this.bizPlanId)});
            }
            return null;
        }
    }

    /**
     * Any exception empties the list, dropping the StartStep already added, and leaves one EndStep
     * with ERROR_STOP, so the runner still records the failure. Examples are malformed XML, a
     * non-numeric algorithm id or a missing registration.
     */
    protected void initStepByConfig(DynamicObject bizPlan, List<MSStep> stepList, ExecutionEnv ctx) {
        try {
            String xmlStr = bizPlan.getString("xml_tag");
            String cellsdata = bizPlan.getString("cellsdata_tag");
            Map<?, ?> cellsDataMap = (Map)JSON.parse(cellsdata);
            Document document = DocumentHelper.parseText(xmlStr);
            Element root = document.getRootElement();
            List<Element> mxCellElements = root.elements();
            Map<String, Set<String>> targetRelations = new HashMap();
            Map<String, Set<String>> sourceRelations = new HashMap();
            // Vertex id to step, used only by the parallel branch; setSteps builds its steps from
            // the cells again. Vertices without cell data map to null.
            Map<String, MSStep> steps = new HashMap();
            Boolean isParallel = false;
            Iterator<Element> cellIter = mxCellElements.iterator();

            while(cellIter.hasNext()) {
                Element cell = cellIter.next();
                String vertex = cell.attributeValue("vertex");
                if ("1".equals(vertex)) {
                    String id = cell.attributeValue("id");
                    MSStep step = this.getIMRPStep(cellsDataMap, id, ctx);
                    steps.put(id, step);
                } else {
                    String edge = cell.attributeValue("edge");
                    if ("1".equalsIgnoreCase(edge)) {
                        String sourceId = cell.attributeValue("source");
                        String targetId = cell.attributeValue("target");
                        // Edges are kept in both directions for the parallel step. Example: edges
                        // A to B and then A to C give A the targets {B, C}, and the second edge
                        // sets isParallel.
                        Set<String> targets = targetRelations.getOrDefault(sourceId, new HashSet());
                        targets.add(targetId);
                        targetRelations.put(sourceId, targets);
                        Set<String> sources = sourceRelations.getOrDefault(targetId, new HashSet());
                        sources.add(sourceId);
                        sourceRelations.put(targetId, sources);
                        // a node with more than one outgoing edge makes the plan parallel
                        if (!isParallel) {
                            isParallel = targets.size() > 1;
                        }
                    }
                }
            }

            if (isParallel) {
                stepList.add(new ParallelMSStep(ctx).initialize(targetRelations, sourceRelations, steps));
            } else {
                this.setSteps(stepList, mxCellElements, cellsDataMap, ctx);
            }

            // Added after the configured steps in both branches, so a successful build always
            // closes with a FINISHED end step.
            stepList.add(new EndStep(ctx, (Throwable)null, ExecuteStatus.FINISHED));
        } catch (Exception e) {
            stepList.clear();
            stepList.add(new EndStep(ctx, e, ExecuteStatus.ERROR_STOP));
        }

    }

    /**
     * Example: vertices A, B and C with edges A to B and B to C give roots {A} and the map {A:
     * {B}, B: {C}}, so the walk adds A, B, C.
     */
    private void setSteps(List<MSStep> stepList, List<Element> mxCellElements, Map<?, ?> cellsDataMap, ExecutionEnv ctx) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Map<String, Set<String>> setMap = new HashMap();
        Set<String> root = new HashSet();
        // The root set is stored under -1 and is the same object that root.remove later shrinks.
        // dfsSetStep skips this key when it checks predecessors.
        setMap.put("-1", root);
        Iterator<Element> cellIter = mxCellElements.iterator();

        while(cellIter.hasNext()) {
            Element cell = cellIter.next();
            String vertex = cell.attributeValue("vertex");
            String id = cell.attributeValue("id");
            if ("1".equals(vertex)) {
                root.add(id);
            }
        }

        cellIter = mxCellElements.iterator();

        // every vertex that is the target of an edge is no longer a root
        while(cellIter.hasNext()) {
            Element cell = cellIter.next();
            String edge = cell.attributeValue("edge");
            String sourceId = cell.attributeValue("source");
            String targetId = cell.attributeValue("target");
            if ("1".equalsIgnoreCase(edge)) {
                Set<String> target = setMap.getOrDefault(sourceId, new HashSet());
                target.add(targetId);
                setMap.put(sourceId, target);
                root.remove(targetId);
            }
        }

        this.visitedStepIds.clear();
        this.dfsSetStep(stepList, root, setMap, cellsDataMap, ctx);
    }

    /**
     * Adds each vertex's step before its successors. Only fan-out-free graphs reach here, so each
     * vertex has at most one successor. A vertex reachable from two roots is added only once, after
     * every vertex leading to it. A cycle and the vertices after it yield no steps.
     */
    private void dfsSetStep(List<MSStep> stepList, Set<String> root, Map<String, Set<String>> setMap, Map<?, ?> cellsDataMap, ExecutionEnv ctx) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // A null set means the previous vertex has no outgoing edge, which ends that branch.
        // Example: roots A and D both point to B. Walking from A skips B while D is unvisited;
        // walking from D then adds B.
        if (root != null) {
            Iterator<String> rootIter = root.iterator();

            while(rootIter.hasNext()) {
                String sourceId = rootIter.next();
                // a vertex is added once, by the walk that reaches it after every vertex leading to it
                if (this.visitedStepIds.contains(sourceId) || setMap.entrySet().stream().anyMatch(e -> !"-1".equals(e.getKey())
                        && e.getValue().contains(sourceId) && !this.visitedStepIds.contains(e.getKey()))) {
                    continue;
                }
                // Marked before the recursion, so any later root or walk that reaches this vertex
                // skips it.
                this.visitedStepIds.add(sourceId);
                MSStep step = this.getIMRPStep(cellsDataMap, sourceId, ctx);
                // A vertex without cell data adds no step, but its successors are still walked.
                if (step != null) {
                    stepList.add(step);
                }

                Set<String> next = setMap.get(sourceId);
                this.dfsSetStep(stepList, next, setMap, cellsDataMap, ctx);
            }

        }
    }

    /**
     * Returns null when the cell has no data. Otherwise algomodel is parsed as the long id of an
     * algorithm registration, which supplies the implementation class and the app id. A non-empty
     * selectname replaces the registration's name as the step description. A missing algomodel or
     * registration throws, and initStepByConfig turns that into an error end step.
     */
    private MSStep getIMRPStep(Map<?, ?> cellsDataMap, String sourceId, ExecutionEnv ctx) {
        Map<?, ?> data = (Map)cellsDataMap.get(sourceId);
        if (data == null) {
            return null;
        } else {
            String algoModuleId = (String)data.get("algomodel");
            String selectName = (String)data.get("selectname");
            DynamicObject algoModule = QueryServiceHelper.queryOne("mrp_algoregister", "algoimpletcalss,name, appid", new QFilter[]{new QFilter("id", "=", Long.parseLong(algoModuleId))});
            String implClassName = algoModule.getString("algoimpletcalss");
            if (StringUtils.isEmpty(selectName)) {
                selectName = algoModule.getString("name");
            }

            String stepDesc = selectName;
            String appId = algoModule.getString("appid");
            return new MSStep(ctx, implClassName, stepDesc, appId, this.lookupLocal);
        }
    }
}
