/*
 * Persists organization view schemas for planning into bos_org_viewschema and reacts to the
 * framework's save and delete operations. A save goes saveViewSchema → autogenViewSchema, which
 * builds an MrpViewSchemaParam and rejects a duplicate number or name for a new schema. It then
 * hands off to genViewSchema to create or update the record, after which an operation log entry is
 * written. After the operation transaction, both save and delete rebuild the per-account
 * plan-organization cache. A save also creates plan-scope records for affected organizations that
 * have none, when plan scope is enabled in the plan-system initialization.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orgview.orgviewmaintain.OrgViewMainServicePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.colsAssist.MrpViewSchemaParam;
import kd.mpscmm.common.util.OperationLogUtil;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

/**
 * 维度组织视图批操作插件
 */
public class MrpViewMainServicePlugin extends OrgViewMainServicePlugin {

     /**
     * 新增或修改组织视图方案
     * @param schemaObj    组织视图方案信息
     */
    @Override
    protected void saveViewSchema(DynamicObject schemaObj){
        // This must run before logging because it throws KDBizException on a duplicate or vanished
        // schema, so the success log below is written only when the save went through.
        this.autogenViewSchema(schemaObj);

        MultiLangEnumBridge oplangEnumBridge = new MultiLangEnumBridge( "保存","MrpViewMainServicePlugin_0","mpscmm-msplan-opplugin");
        MultiLangEnumBridge desclangEnumBridge = new MultiLangEnumBridge("编码%s，保存成功。","MrpViewMainServicePlugin_1","mpscmm-msplan-opplugin");
        // The schema number fills the %s placeholder of the success message.
        OperationLogUtil.addLog("save", oplangEnumBridge,schemaObj.getString("number"), desclangEnumBridge);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //视图在保存和删除之后 更新计划组织的缓存
        if("save".equals(e.getOperationKey()) || "delete".equals(e.getOperationKey())){
            // Recomputes the set of plan organizations and stores it as JSON under a key suffixed
            // with the account id, so each account's entry is replaced on its own; the entry is
            // put with a timeout of 600.
            CacheFactory cache = CacheFactory.getCommonCacheFactory();
            Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
            String accountId = RequestContext.get().getAccountId();
            cache.getDistributeSessionlessCache().put("Plan_Org_"+accountId,"PlanViewOrgHelper",SerializationUtils.toJsonString(orgIds),600);
        }

        // Plan-scope generation is skipped when no plan-scope initialization record has
        // enableplanscope set, or when the operation carries no _org_option_params_ value
        // describing the changed nodes.
        if("save".equals(e.getOperationKey())){
            //当计划体系初始化中的开启计划范围打开才进行组织生成计划范围
            if(!QueryServiceHelper.exists("msplan_planscopeinit", new QFilter[]{new QFilter("enableplanscope","=",Boolean.TRUE)})
                || "".equals(getOption().getVariableValue("_org_option_params_",""))){
                return;
            }

            // The option value is a JSON map whose _updateNode_ and _addNode_ lists hold rows with
            // id and parentid. Both the node and its parent are collected, because either may be
            // an organization needing a plan scope; blank ids are skipped and the set drops
            // repeats.
            Map<String,Object> updateMap = SerializationUtils.fromJsonString(getOption().
                                            getVariableValue("_org_option_params_"),Map.class);
            Set<Long> set = new HashSet<>(8);
            List<Map<String,Object>> updateList = (List<Map<String,Object>>)updateMap.get("_updateNode_");
            List<Map<String,Object>> addList = (List<Map<String,Object>>)updateMap.get("_addNode_");
            //把涉及到的组织全部放入一个集合中
            updateList.forEach(row ->{
                //id
                String id = row.get("id").toString();
                //只要不为空
                if(StringUtils.isNotBlank(id)){
                    set.add(Long.valueOf(id));
                }
                //parentid
                String parentid = row.get("parentid").toString();
                if(StringUtils.isNotBlank(parentid)){
                    set.add(Long.valueOf(parentid));
                }
            });
            // Added nodes are treated exactly like updated ones.
            addList.forEach(row ->{
                //id
                String id = row.get("id").toString();
                //只要不为空
                if(StringUtils.isNotBlank(id)){
                    set.add(Long.valueOf(id));
                }
                //parentid
                String parentid = row.get("parentid").toString();
                if(StringUtils.isNotBlank(parentid)){
                    set.add(Long.valueOf(parentid));
                }
            });

            //通过组织查找计划范围中是否有数据
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "msplan_planscope", "id,createorg",
                    new QFilter[]{new QFilter("createorg", "in", set),new QFilter("type","=","A")},null)) {

                //但凡已经是计划组织的把它从set里面删除掉
                for (Row row : dataSet) {
                    // Organizations that already own a type A plan scope are removed, leaving only
                    // those without one; for example, changed nodes {10, 20, 30} with 20 already
                    // scoped leave {10, 30}.
                    set.remove(row.getLong("createorg"));
                }
            }

            // An empty remainder means every affected organization is already covered and nothing
            // is saved.
            if(!set.isEmpty()){//剩余的就需要初始化到计划范围
                //初始化到计划范围里面
                DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,number,name", new QFilter[]{new QFilter("id", "in", set)});
                List<DynamicObject> list = new ArrayList<>(orgs.length);
                for(DynamicObject obj : orgs){
                    // Each new plan scope copies the organization's number and name, is type A,
                    // enabled and in status C, and is stamped with the current user and time.
                    DynamicObject planScope = BusinessDataServiceHelper.newDynamicObject("msplan_planscope");
                    planScope.set("createorg",obj);
                    planScope.set("number",obj.get("number"));
                    planScope.set("name",obj.get("name"));
                    planScope.set("type","A");
                    planScope.set("enable","1");
                    planScope.set("status","C");
                    planScope.set("creator",RequestContext.get().getCurrUserId());
                    planScope.set("createtime",new Date());
                    list.add(planScope);
                }
                // All new plan scopes are saved through a single save operation with default
                // options.
                SaveServiceHelper.saveOperate("msplan_planscope",list.toArray(new DynamicObject[0]), OperateOption.create());
            }
        }
    }

    /**
     * 维度组织视图方案自动更新，完成组织视图方案保存
     * @param schemaObj    组织视图方案信息
     */
    private void autogenViewSchema(DynamicObject schemaObj){
        // Collects the values genViewSchema needs; which id field gets filled decides whether a
        // schema is created or updated.
        MrpViewSchemaParam param = new MrpViewSchemaParam();

        // 判断是【新增】或【修改】的操作，若已存在组织视图方案，参数为设置方案Id，否则参数为设置自定义方案Id
        Long pk = schemaObj.getLong("id");
        boolean flag = true;
        // An existing row with this pk means an update (setId); otherwise the pk is passed as the
        // custom id for a new row, and flag stays true so the duplicate checks run.
        if(QueryServiceHelper.exists("bos_org_viewschema", pk)){
            param.setId(pk);
            flag = false;
        }else{
            param.setCustomId(pk);
        }
        //编码
        String number = schemaObj.getString("number");
        //名称
        String name = schemaObj.getString("name");
        param.setNumber(number);
        param.setName(name);

        MultiLangEnumBridge oplangEnumBridge = new MultiLangEnumBridge( "保存","MrpViewMainServicePlugin_0","mpscmm-msplan-opplugin");

        // 编码、名称重复校验
       if(flag){
           // Only new schemas are checked, first for a number already used in bos_org_viewschema
           // and then for a name already used. Either case logs a failure and throws, with the
           // number filling the message placeholder in both.
           QFilter numFilter = new QFilter("number", "=", schemaObj.getString("number"));
           if (QueryServiceHelper.exists("bos_org_viewschema", new QFilter[]{numFilter})) {
               MultiLangEnumBridge desc3langEnumBridge = new MultiLangEnumBridge("保存失败，%1$s：编码在组织视图方案中已存在，请重新输入。","MrpViewMainServicePlugin_3","mpscmm-msplan-opplugin");
               OperationLogUtil.addLog("save", oplangEnumBridge,number, desc3langEnumBridge);
               throw new KDBizException(String.format(desc3langEnumBridge.loadKDString(), number));
           }
           QFilter nameFilter = new QFilter("name", "=", schemaObj.getString("name"));
           if (QueryServiceHelper.exists("bos_org_viewschema", new QFilter[]{nameFilter})) {
               MultiLangEnumBridge desc2langEnumBridge = new MultiLangEnumBridge("保存失败，%1$s：名称在组织视图方案中已存在，请重新输入。","MrpViewMainServicePlugin_2","mpscmm-msplan-opplugin");
               OperationLogUtil.addLog("save", oplangEnumBridge,number, desc2langEnumBridge);
               throw new KDBizException(String.format(desc2langEnumBridge.loadKDString(), number));
           }
       }
       // The view type comes from the chosen tree type's fnumber and id, and falls back to 16 for
       // both when none is set.
       DynamicObject treetypeObj=schemaObj.getDynamicObject("treetypeid");
       if(treetypeObj !=null) { //组织类型不为空，取组织类型的编码和ID设置到参数里
           param.setViewType(treetypeObj.getString("fnumber"));
           param.setViewTypeId(treetypeObj.getLong("id"));
       }else{
           param.setViewType("16");//组织类型编码（"16"）
           param.setViewTypeId(16L);//组织类型ID（16）
       }
       // The schema's treetypeid is set to 16 regardless of which branch ran above.
       schemaObj.set("treetypeid",16L); //给视图方案赋值
       // 生成组织视图方案
        this.genViewSchema(param);
        // The operation result reports one bill and this schema's id as succeeded.
        getOperationResult().setBillCount(1);
        getOperationResult().getSuccessPkIds().add(Long.valueOf(schemaObj.getLong("id")));
    }

    /**
     *
     *生成组织视图方案，若方案已存在，更新方案的编码、名称等信息，否则新增方案
     * @param param 组织视图方案
     */
    private void genViewSchema(MrpViewSchemaParam param) {
        // A null parameter aborts the save with a business exception.
        if(param == null){
            throw new KDBizException(ResManager.loadKDString("保存失败，视图方案不能为空。","MrpViewMainServicePlugin_5","mpscmm-msplan-opplugin", new Object[0]));
        }

        MultiLangEnumBridge oplangEnumBridge = new MultiLangEnumBridge( "保存","MrpViewMainServicePlugin_0","mpscmm-msplan-opplugin");
        DynamicObject viewSchemaObj=null;
        // 判断是更新还是新增
        long id = param.getId();
        String userId = RequestContext.get().getUserId();
        Date currentDate = new Date();
        Date startDate = param.getStartDate();
        Date endDate = param.getEndDate();
        // An id of 0 means a new schema: the new object takes the custom id, status C, enabled,
        // and the current user and time as creator and modifier. Missing start or end dates
        // default to now only for new schemas.
        if(id == 0){
           // 新增组织视图方案
            viewSchemaObj = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
            viewSchemaObj.set("id", param.getCustomId());
            viewSchemaObj.set("status", "C");
            viewSchemaObj.set("enable", '1');
            viewSchemaObj.set("creator", userId);
            viewSchemaObj.set("createtime", currentDate);
            viewSchemaObj.set("modifier", userId);
            viewSchemaObj.set("modifytime", currentDate);
            if(startDate == null){
                startDate = new Date();
            }
            if(endDate == null){
                endDate = new Date();
            }
        }else{
            // 获取已存在的组织视图方案
            MainEntityType type = EntityMetadataCache.getDataEntityType("bos_org_viewschema");
            // For an update the existing row is loaded by id; if it has disappeared since the
            // existence check, a failure is logged and the save aborts.
            DynamicObject[] viewSchemaObjArr = BusinessDataServiceHelper.load(new Long[]{id}, type);
            if(viewSchemaObjArr==null || viewSchemaObjArr.length==0){
               MultiLangEnumBridge desc6langEnumBridge = new MultiLangEnumBridge("保存失败，失败原因：视图方案“%1$s”已不存在。","MrpViewMainServicePlugin_6","mpscmm-msplan-opplugin");
               OperationLogUtil.addLog("save", oplangEnumBridge,param.getNumber(), desc6langEnumBridge);
               throw new KDBizException(String.format(desc6langEnumBridge.loadKDString(), param.getNumber()));
            }
            // Only modifier and modifytime are refreshed here, so the creation fields keep their
            // values.
            viewSchemaObj = viewSchemaObjArr[0];
            viewSchemaObj.set("modifier", userId);
            viewSchemaObj.set("modifytime", currentDate);
        }

        // 属性值设置
        String number = param.getNumber();
        // Number, name, view type and dates overwrite the stored values only when present, so
        // blank parameters leave an updated schema's values unchanged, while treetypeid is always
        // 16.
        if(StringUtils.isNotBlank(number)) {
            viewSchemaObj.set("number", number);
        }

        String name = param.getName();
        if(StringUtils.isNotBlank(name)){
            viewSchemaObj.set("name", name);
        }

        String viewType = param.getViewType();
        if(StringUtils.isNotBlank(viewType)){
            viewSchemaObj.set("treetype", viewType);
        }
        viewSchemaObj.set("treetypeid", 16L);

        if(startDate != null){
            viewSchemaObj.set("startdate", startDate);
        }

        if(endDate != null){
            viewSchemaObj.set("enddate", endDate);
        }

        //保存
        SaveServiceHelper.save(new DynamicObject[]{viewSchemaObj});
    }
    /**
     * 删除组织视图方案
     * @param schemaIds    组织视图方案ID集合
     */
    protected void deleteViewSchema(List<Long> schemaIds) {
        // Each id is looked up on its own so that a delete log entry with its number is written
        // for every schema that still exists. Ids with no row get no entry, and all ids are then
        // deleted with one filter.
        Iterator<Long> its = schemaIds.iterator();
        while(its.hasNext()){
            Long id = its.next();
            QFilter filter = new QFilter("id", "in",id);
            DynamicObject view =  QueryServiceHelper.queryOne("bos_org_viewschema", "number", new QFilter[]{filter});
            if(view != null){
               MultiLangEnumBridge oplangEnumBridge = new MultiLangEnumBridge( "删除","MrpViewMainServicePlugin_9","mpscmm-msplan-opplugin");
               MultiLangEnumBridge desc10langEnumBridge = new MultiLangEnumBridge("编码%s删除成功","MrpViewMainServicePlugin_10","mpscmm-msplan-opplugin");
               OperationLogUtil.addLog("delete", oplangEnumBridge,view.getString("number"), desc10langEnumBridge);
            }

        }
        //删除
        DeleteServiceHelper.delete("bos_org_viewschema", new QFilter[]{new QFilter("id", "in", schemaIds)});
    }
}
