/*
 * Finds variant materials that have no product configuration, or more than one configuration
 * within the same creating organization, and maps each such material id to an error message.
 * getBizQueryBizIdMap streams material ids matching the caller's filter, or enabled, approved
 * variant materials by default, and hands them to checkOnce in batches of 1000. checkOnce queries
 * the configurations of one batch and writes its findings into the shared result map. It returns
 * early once that map holds errorLimitCount entries.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.bizplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckGetDataService;

/**
 * 变体物料不存在配置清单，组织下存在多个配置清单的检查逻辑插件
 */
public class CheckVarMatNotExistOrMutiProConfig implements IResourceCheckGetDataService {

    @Override
    public Map<Object, Object> getBizQueryBizIdMap(Map<String, Object> paramMap) throws KDException {
        // Both parameters are optional: a missing filter selects the default query below, and a
        // missing limit becomes 5000.
        QFilter javaQfilter = paramMap.get("qfilter") == null ? null : (QFilter)paramMap.get("qfilter");
        int errorLimitCount = paramMap.get("errorlimitcount") == null ? 5000: (int)paramMap.get("errorlimitcount");

        QFilter qfilter =javaQfilter;
        if(qfilter==null){
            qfilter =  new QFilter("enable","=","1");
            qfilter.and(new QFilter("status","=","C"));
            qfilter.and(new QFilter("isvariant","=","1"));
        }

        // 变体物料数据，一次性1000条检查一次
        Set<Long> matIds = new HashSet<>(1000);

        Map<Object, Object> checkMap = new HashMap<>(16);
        DataSet rows = QueryServiceHelper.queryDataSet(CheckVarMatNotExistOrMutiProConfig.class.getName(),
                "bd_material", "id", new QFilter[]{qfilter} ,"id");
        try {
            Iterator<Row> iterator = rows.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long id  = row.getLong("id");
                matIds.add(id);
                // Flushing at 1000 keeps each "in" filter bounded. For example, 2500 materials are
                // checked as 1000, then 1000, then the remaining 500 after the loop.
                if(matIds.size()>=1000){
                    // 一次性检查1000条变体物料数据
                    checkOnce(matIds,checkMap,errorLimitCount);
                    matIds.clear();
                }
            }
        } finally {
            // Closed in finally so the DataSet is released even if a check throws.
            if (rows != null) {
                rows.close();
            }
        }

        // 处理未检查的变体物料数据
        if(!matIds.isEmpty()){
            checkOnce(matIds,checkMap,errorLimitCount);
        }
       return checkMap;
    }

    /**
     * Mutates matIds: ids found in any configuration are removed, so after the loop only materials
     * with no configuration remain.
     */
    private void checkOnce(Set<Long> matIds,Map<Object, Object> checkMap,int errorLimitCount){
        QFilter qfilter =  new QFilter("varmaterial","in",matIds);
        DataSet proConfig = QueryServiceHelper.queryDataSet(CheckVarMatNotExistOrMutiProConfig.class.getName(),
                "pdm_productconfigure", "id,createorg,createorg.name,varmaterial", new QFilter[]{qfilter} ,"id");
        try{
            //判断是否存在多个配置清单
            Iterator<Row> iterator = proConfig.iterator();
            Set<String> uniqueIds = new HashSet<>(16);
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long createorg = row.getLong("createorg");
                Long varmaterial  = row.getLong("varmaterial");
                // The key combines organization and material. For example, two configurations of
                // material 42 under org 7 both give "7_42", so the second row records the
                // multiple-configuration message for material 42.
                String unique = createorg+"_"+varmaterial;
                // Removed before the duplicate check, so a material with any configuration is
                // never reported as having none.
                matIds.remove(varmaterial);
                if(uniqueIds.contains(unique)){
                    // 在%s组织下存在多个配置清单。
                    String multiErrorMsg = String.format(ResManager.loadKDString("在%s组织下存在多个配置清单。",
                            "CheckVarMatNotExistOrMutiProConfig_01", "mpscmm-msplan-mservice"), row.getString("createorg.name"));
                    checkMap.put(varmaterial, multiErrorMsg);
                    // Returning from inside try still closes the DataSet through finally.
                    if(checkMap.size()>=errorLimitCount){
                        return;
                    }
                    continue;
                }
                uniqueIds.add(unique);
            }

            // 处理不存在配置清单的变体物料
            if(!matIds.isEmpty()){
                // 不存在配置清单。
                String notExistErrorMsg = ResManager.loadKDString("不存在配置清单。",
                        "CheckVarMatNotExistOrMutiProConfig_02", "mpscmm-msplan-mservice",matIds);
                // Every remaining material gets the same not-exist message, again stopping once
                // the map reaches the limit.
                for (Long matId : matIds) {
                    checkMap.put(matId, notExistErrorMsg);
                    if(checkMap.size()>=errorLimitCount){
                        return;
                    }
                }
            }
        }finally {
            if(proConfig!=null){
                proConfig.close();
            }
        }
    }

    @Override
    public Set<Object> getBizQueryBizIdSet(Map<String, Object> paramMap) throws KDException {
        // Returns null; this check reports its results only through getBizQueryBizIdMap.
        return null;
    }



}
