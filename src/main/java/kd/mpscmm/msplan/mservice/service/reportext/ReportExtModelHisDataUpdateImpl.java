/*
 * Upgrades every saved report-extension model in one pass. For each data-source entry, it adds
 * missing field-match rows from the linked field-transfer rule. It also fills missing column
 * parameters with JSON built from the model's report entity. Models with no report entity, or
 * whose id is not known to getReportEntity, are skipped. A model is saved only when something was
 * added, and save failures are gathered into the returned string, which stays empty when every
 * save succeeds.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.common.util.ReportExtUtils;
import kd.mpscmm.msplan.mservice.reportextmodel.IReportExtModelHisDataUpdate;

/**
 * 报表取数模型历史数据更新
 */
public class ReportExtModelHisDataUpdateImpl implements IReportExtModelHisDataUpdate {
    private static final Log logger = LogFactory.getLog(ReportExtModelHisDataUpdateImpl.class);
    @Override
    public String execUpdate(){
        logger.info("--ReportExtModelHisDataUpdateImpl--begin exec");
        // Loads every model id with no filter, so each run revisits all models; the checks below
        // keep reruns from adding rows twice.
        Set<Long> hisIdSet = queryHisData();
        String error="";
        if(hisIdSet != null && !hisIdSet.isEmpty()){
            logger.info("--ReportExtModelHisDataUpdateImpl--hisIdSet.size = "+hisIdSet.size()+",hisIdSet = "+hisIdSet.toString());
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("msplan_reportextmodel");
            // The empty new object only supplies the entity type for the bulk load.
            DynamicObject[] datas = BusinessDataServiceHelper.load(hisIdSet.toArray(),obj.getDynamicObjectType());
            for(DynamicObject data:datas){
                boolean needUp=false;
                String number = data.getString("number");
                DynamicObject ReportEntity = data.getDynamicObject("reportentity");
                if(ReportEntity == null){
                    logger.info("--ReportExtModelHisDataUpdateImpl--number="+number+",ReportEntity is null,continue");
                    continue;
                }
                // Returns "" for any id outside its fixed list, and such a model is skipped as
                // non-standard.
                String mainEntity = getReportEntity(data );
                if(mainEntity == null || "".equals(mainEntity)){
                    logger.info("--ReportExtModelHisDataUpdateImpl--number="+number+",mainEntity is null,is not stand data,continue");
                    continue;
                }
                //根据字段映射规则补齐字段匹配分录
                DynamicObjectCollection dsColl = data.getDynamicObjectCollection("entryentity");
                if(!dsColl.isEmpty()){
                    for(DynamicObject dsEntry:dsColl){
                        DynamicObject oldmatch = dsEntry.getDynamicObject("matchdimensions");
                        if(oldmatch ==  null){
                            continue;
                        }

                        DynamicObjectCollection fieldEntrys = dsEntry.getDynamicObjectCollection("fieldmatchentry");
                        // Entries that already have field-match rows are left alone, which keeps
                        // repeated runs from duplicating them.
                        if(!fieldEntrys.isEmpty())
                            continue;

                        DynamicObject newMatch = BusinessDataServiceHelper.loadSingle(oldmatch.getPkValue(),"mrp_billfieldtransfer");
                        DynamicObjectCollection newMatchColl = newMatch.getDynamicObjectCollection("entryentity");
                        DynamicObject srcbill = newMatch.getDynamicObject("srcbill");
                        DynamicObject extEntity = dsEntry.getDynamicObject("extentity");
                        // When the rule's source bill is this entry's own entity, the rule is read
                        // in reverse. Its destination fields become the source, and its source
                        // fields become the target. So destfieldflag goes to srcfieldnumber, and
                        // sourcefieldflag goes to targetfieldnumber.
                        boolean isSrcReport = srcbill.getPkValue().equals(extEntity.getPkValue());
                        for(DynamicObject matchEntry:newMatchColl) {
                            String srcfieldnumber = matchEntry.getString(isSrcReport?"destfieldflag":"sourcefieldflag");
                            String srcfieldname = matchEntry.getString(isSrcReport?"destfieldname":"sourcefieldname");

                            boolean isFromFormula=false;
                            // A row with no field number falls back to the formula: its executable
                            // tag becomes the source number, and its text becomes the name.
                            if(StringUtils.isEmpty(srcfieldnumber)){
                                srcfieldnumber = matchEntry.getString("calculateexc_tag");
                                srcfieldname = matchEntry.getString("calculatetext");
                                isFromFormula=true;
                            }

                            // Rows with neither a field nor a formula are skipped.
                            if(StringUtils.isEmpty(srcfieldnumber))
                                continue;

                            DynamicObject fieldEntry = fieldEntrys.addNew();
                            // addNew has already grown the collection, so seq is the 1-based
                            // position: the first row added to an empty collection gets 1.
                            fieldEntry.set("seq",fieldEntrys.size());
                            fieldEntry.set("entrysrcentity",dsEntry.get("extentity"));
                            fieldEntry.set("matchdsnumber",dsEntry.get("dsnumber"));
                            fieldEntry.set("srcfieldnumber",srcfieldnumber);
                            fieldEntry.set("srcfieldname",srcfieldname);
                            // Formula rows get conversion type "0" and empty formula columns,
                            // because the formula already sits in the source fields. Field rows
                            // copy the rule's conversion type and formula columns.
                            fieldEntry.set("matchconverttype",isFromFormula?"0":matchEntry.getString("converttype"));
                            fieldEntry.set("targetfieldnumber",matchEntry.getString(isSrcReport?"sourcefieldflag":"destfieldflag"));
                            fieldEntry.set("targetfieldname",matchEntry.getString(isSrcReport?"sourcefieldname":"destfieldname"));
                            fieldEntry.set("matchcalculatetext",isFromFormula?"":matchEntry.get("calculatetext"));
                            fieldEntry.set("matchcalculateexc",isFromFormula?"":matchEntry.get("calculateexc"));
                            fieldEntry.set("matchcalculateexc_tag",isFromFormula?"":matchEntry.get("calculateexc_tag"));
                            needUp=true;
                        }

                    }
                }

                DynamicObjectCollection coll = data.getDynamicObjectCollection("columnentryentity");
                for(DynamicObject entry:coll){
                    String fieldNumber = entry.getString("fieldnumber");
                    String fieldName = entry.getString("fieldname");
                    String paramTag = entry.getString("fieldparam_tag");
                    // Columns whose tag already holds content other than "{}" are kept. Null,
                    // empty or "{}" tags are rebuilt from the report entity.
                    if(paramTag != null && !"".equals(paramTag) && !"{}".equals(paramTag)){
                        continue;
                    }
                    String jsonParam = ReportExtUtils.buildJsonByProp(mainEntity, fieldNumber, fieldName,false);
                    entry.set("fieldparam_tag",jsonParam);
                    entry.set("fieldparam",jsonParam);
                    needUp=true;
                }

                if(needUp){
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{data});
                    } catch ( Exception e) {
                        // A failed save is logged and appended as "number:<n>,errormsg:<message>;"
                        // to the returned text, and the loop moves on to the next model.
                        logger.error(e);
                        logger.info("--ReportExtModelHisDataUpdateImpl--number="+number+",save error.");
                        error+="number:"+number+",errormsg:"+e.getMessage()+";";
                    }
                }
            }
        }
        logger.info("--ReportExtModelHisDataUpdateImpl--end exec");
        return error;
    }

    private Set<Long> queryHisData(){
        DynamicObjectCollection coll = QueryServiceHelper.query("msplan_reportextmodel","id",null);
        return coll.stream().map(p->p.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 功能描述：获取报表实体
     */
    private String getReportEntity(DynamicObject data ){
        // Maps a fixed set of model ids to their report entity numbers. Every other id gets "",
        // which execUpdate treats as a model to skip.
        Long id = data.getLong("id");
//        正逆向物料组批量领料量
        if(id.equals(1759389934193566720L)){
            return "pdm_bombatch_back";
        }
//        物料维度替代计划表
        if(id.equals(1879823060438136832L)){
            return "pdm_replaceplanrep_set";
        }
//        组件级用量预查询
        if(id.equals(1754286130653578240L)){
            return "pdm_bombatch_forward";
        }
//        总量用量预查询
        if(id.equals(1754285651630507008L)){
            return "pdm_bombatch_totalforward";
        }
//        最低层级逆向组批量领料量
        if(id.equals(1759389678651401216L)){
            return "pdm_bombatch_endlevelback";
        }
        return "";
    }
}
