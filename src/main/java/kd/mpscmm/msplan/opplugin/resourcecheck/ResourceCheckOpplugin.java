/*
 * Operation rule action for resource check configuration records. It lists the header and entry
 * fields to load, including fields of the check items referenced in the group check entry, and
 * registers ResourceCheckValidatorPlugin. When the transaction begins, each record gets auditor,
 * enabler or disabler ids and times, depending on the operation key. On audit it also keeps at
 * most one default record per main entity. Within the batch, the first default record for a main
 * entity keeps the flag and later ones lose it. Stored records outside the batch that are still
 * default for the same main entities are then loaded, cleared and saved.
 */
package kd.mpscmm.msplan.opplugin.resourcecheck;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.opplugin.resourcecheck.validator.ResourceCheckValidatorPlugin;

public class ResourceCheckOpplugin extends AbstractOpBizRuleAction {


    public ResourceCheckOpplugin() {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("checkrange");
        e.getFieldKeys().add("checktype");
        e.getFieldKeys().add("mainentity");
        e.getFieldKeys().add("srcentity");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("isdefault");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("audittime");
        e.getFieldKeys().add("enableuser");
        e.getFieldKeys().add("enabletime");
        e.getFieldKeys().add("disableuser");
        e.getFieldKeys().add("disabletime");
        e.getFieldKeys().add("idsetfieldtag");
        e.getFieldKeys().add("sqlexecdb");
        e.getFieldKeys().add("txtsql");
        e.getFieldKeys().add("txtsql_tag");
        e.getFieldKeys().add("javapluginclass");
        e.getFieldKeys().add("javafilterrule");
        e.getFieldKeys().add("javafilterrulevalue");
        e.getFieldKeys().add("javafilterrulevalue_tag");
        e.getFieldKeys().add("resultentitynumber");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("bizresultfieldname");
        e.getFieldKeys().add("isdefault");
        e.getFieldKeys().add("onetype");
        e.getFieldKeys().add("bizresultfieldnumber");
        e.getFieldKeys().add("isdirshowresult");
        e.getFieldKeys().add("filterentry");
        e.getFieldKeys().add("filterentry.filterentity");
        e.getFieldKeys().add("filterentry.filterrule");
        e.getFieldKeys().add("filterentry.filterrulevalue");
        e.getFieldKeys().add("filterentry.filterrulevalue_tag");
        e.getFieldKeys().add("filterentry.seq");
        e.getFieldKeys().add("fieldmatchentry");
        e.getFieldKeys().add("fieldmatchentry.entrytargetentity");
        e.getFieldKeys().add("fieldmatchentry.targetfieldnumber");
        e.getFieldKeys().add("fieldmatchentry.targetfieldname");
        e.getFieldKeys().add("fieldmatchentry.converttype");
        e.getFieldKeys().add("fieldmatchentry.entrysrcentity");
        e.getFieldKeys().add("fieldmatchentry.srcfieldnumber");
        e.getFieldKeys().add("fieldmatchentry.srcfieldname");
        e.getFieldKeys().add("fieldmatchentry.calculatetext");
        e.getFieldKeys().add("fieldmatchentry.calculateexc");
        e.getFieldKeys().add("fieldmatchentry.calculateexc_tag");
        e.getFieldKeys().add("fieldmatchentry.seq");
        e.getFieldKeys().add("checklogicentry");
        e.getFieldKeys().add("checklogicentry.seq");
        e.getFieldKeys().add("checklogicentry.entryfiltertype");
        e.getFieldKeys().add("checklogicentry.leftchar");
        e.getFieldKeys().add("checklogicentry.entryleftentitytype");
        e.getFieldKeys().add("checklogicentry.entryrightentitytype");
        e.getFieldKeys().add("checklogicentry.entryleftentity");
        e.getFieldKeys().add("checklogicentry.entryleftfieldnumber");
        e.getFieldKeys().add("checklogicentry.entryleftfieldname");
        e.getFieldKeys().add("checklogicentry.condition");
        e.getFieldKeys().add("checklogicentry.entryrightentity");
        e.getFieldKeys().add("checklogicentry.entryrightfieldnumber");
        e.getFieldKeys().add("checklogicentry.entryrightfieldname");
        e.getFieldKeys().add("checklogicentry.rightchar");
        e.getFieldKeys().add("checklogicentry.orand");
        e.getFieldKeys().add("checklogicentry.entryfiltervalue");
        e.getFieldKeys().add("checklogicentry.entryfiltervalue_tag");
        e.getFieldKeys().add("resultfieldentry");
        e.getFieldKeys().add("resultfieldentry.resultentityflag");
        e.getFieldKeys().add("resultfieldentry.resultfieldflag");
        e.getFieldKeys().add("resultfieldentry.resultfieldname");
        e.getFieldKeys().add("resultfieldentry.resultconverttype");
        e.getFieldKeys().add("resultfieldentry.resultsrcentityflag");
        e.getFieldKeys().add("resultfieldentry.resultsrcfieldflag");
        e.getFieldKeys().add("resultfieldentry.resultsrcfieldname");
        e.getFieldKeys().add("resultfieldentry.resultcalculateexc");
        e.getFieldKeys().add("resultfieldentry.resultcalculatetext");
        e.getFieldKeys().add("resultfieldentry.resultcalculateexc_tag");
        // The three-part keys load fields of the check item referenced by each group check row,
        // not only the reference itself.
        e.getFieldKeys().add("groupcheckentry");
        e.getFieldKeys().add("groupcheckentry.resourcecheckitem");
        //增加一个校验项字段
        e.getFieldKeys().add("groupcheckentry.resourcecheckitem.idsetfieldtag");
        e.getFieldKeys().add("groupcheckentry.resourcecheckitem.resultentitynumber");
        e.getFieldKeys().add("groupcheckentry.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new ResourceCheckValidatorPlugin());
    }



    /**
     * User fields here are set to the current user's Long id, and cleared with 0L instead of null.
     * One Date is shared by every record in the batch.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        RequestContext curUserID = RequestContext.getOrCreate();
        Long userId = curUserID.getCurrUserId();
        DynamicObject[] billDataEntities = e.getDataEntities();
        Date currentDate = new Date();
        // defMap maps a main entity key to the first default record seen in this batch.
        // mainEntityNumberSet collects the main entities that have a default record. idSet holds
        // the primary keys of every audited record in the batch, so the later query skips them.
        Map<String,DynamicObject> defMap =  new HashMap<>(16);
        java.util.Set<String> mainEntityNumberSet = new HashSet<>(16);

        Set<Long> idSet = new HashSet<>(16);
        for (DynamicObject data : billDataEntities) {
            if ("audit".equals(operateKey)) {
                data.set("auditor", userId);
                data.set("audittime", currentDate);
                // Auditing a record whose enable value is "1" also stamps the enabler and enable
                // time.
                if("1".equals(data.getString("enable"))) {
                    data.set("enableuser", userId);
                    data.set("enabletime", currentDate);
                }
                // The referenced main entity's primary key, cast to String, is the grouping key
                // for the default rule.
                String mainEntityNumber =  (String)data.getDynamicObject("mainentity").getPkValue();

                //增加校验,同一个主实体主校验项只允许存在一个默认校验项
                if(data.getBoolean("isdefault")){
                    if(defMap.containsKey(mainEntityNumber)){
                        data.set("isdefault", false);
                    }else{
                        defMap.put(mainEntityNumber,data);
                    }
                    // The main entity is added even when this record's flag was just cleared. The
                    // set only drives the later query, so a duplicate add changes nothing.
                    mainEntityNumberSet.add(mainEntityNumber);
                }
                //记录传入的记录ID
                idSet.add((Long) data.getPkValue());
            }
            // These are separate ifs rather than else-if. Because operateKey holds a single value,
            // at most one branch runs per record.
            if ("unaudit".equals(operateKey)) {
                data.set("auditor", 0L);
                data.set("audittime", null);
            }
            if ("enable".equals(operateKey)){
                data.set("enableuser", userId);
                data.set("enabletime", currentDate);
                data.set("disableuser", 0L);
                data.set("disabletime", null);
            }
            if ("disable".equals(operateKey)){
                data.set("disableuser", userId);
                data.set("disabletime", currentDate);
                data.set("enableuser", 0L);
                data.set("enabletime", null);
            }
        }
        //处理校验被校验为默认状态的记录
        if ("audit".equals(operateKey) &&  !mainEntityNumberSet.isEmpty()) {
            // Matches stored records with the same main entities that are not in this batch and
            // are still flagged default. Example: with set {X, Y}, a saved record D (main X,
            // default) is found and cleared, leaving A as X's only default.
            QFilter qfilter = new QFilter("mainentity", "in", mainEntityNumberSet);
            qfilter.and(new QFilter("id", "not in", idSet));
            qfilter.and(new QFilter("isdefault", "=", true));
            // Only the isdefault property is loaded, since that is the single field changed before
            // saving.
            DynamicObject[] ups = BusinessDataServiceHelper.load("msplan_resourcecheck", "isdefault", qfilter.toArray());
            // The save runs only when at least one matching record was found.
            if(ups != null && ups.length > 0){
                for(DynamicObject up : ups){
                    up.set("isdefault", false);
                }
                SaveServiceHelper.save(ups);
            }
        }

    }

}
