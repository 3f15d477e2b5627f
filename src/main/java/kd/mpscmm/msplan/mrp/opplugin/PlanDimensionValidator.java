/*
 * Validates plan dimension records for the operation being run and reports problems through
 * addErrorMessage rather than throwing. For save and submit it checks each record's entry rows of
 * association objects: there must be no repeats, a business unit must be paired with material or
 * material group, and material group must come with its classification standard. For unaudit and
 * disable it blocks system-preset records and records referenced from msplan_invlevel.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * 计划维度的校验类
 */
public class PlanDimensionValidator extends AbstractValidator {
    /**
     * Public keys for the preset flag, the entry field that holds the association object, and the
     * entity checked for references.
     */
    public static final String KEY_ISSYSTEMPRESET = "issystempreset";
    public static final String KEY_ASSOCIATIONOBJECT = "associationobject";
    public static final String KEY_MSPLAN_INVLEVEL = "msplan_invlevel";

    private static final String KEY_SAVE = "save";
    private static final String KEY_SUBMIT = "submit";
    private static final String KEY_UNAUDIT = "unaudit";
    private static final String KEY_DISABLE = "disable";

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        // Limits the reference check below to msplan_invlevel, so references from other entities
        // do not block unaudit or disable.
        Set<String> invlevelSet = new HashSet<>();
        invlevelSet.add(KEY_MSPLAN_INVLEVEL);
        switch (operate) {
            case KEY_SAVE:
            case KEY_SUBMIT:
                // The label lets a duplicate jump straight to the next record, so a record with
                // repeated objects gets only that one error.
                entities:
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    //关联对象
                    Set<String> originSet =  new HashSet<>(8);
                    // 检验逻辑，关联对象是否重复
                    for(int j = 0; j <obj.getDynamicObjectCollection("entryentity").size(); j++) {
                        DynamicObject entryObj=obj.getDynamicObjectCollection("entryentity").get(j);
                        DynamicObject associationobject =(DynamicObject) entryObj.get(KEY_ASSOCIATIONOBJECT);
                        String number = associationobject.getString("number");
                        // Objects are compared by number, and the first repeat stops the scan of
                        // this record.
                        if (originSet.size() > 0 && originSet.contains(number)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("单据体中存在重复的关联对象，请修改。","PlanDimensionValidator_9","mpscmm-msplan-opplugin", new Object[0]));
                            continue entities;
                        }
                        originSet.add(number);
                    }
                    // The record passes only with bos_org plus bd_material or bd_materialgroup;
                    // for example, {bos_org, bd_materialgroup} passes here but then fails below
                    // for lacking bd_materialgroupstandard.
                    boolean condition= originSet.contains("bos_org") && (originSet.contains("bd_material") || originSet.contains("bd_materialgroup"));
                    // Same rule as for submit, but with a save-specific message.
                    if(!condition && operate.equals(KEY_SAVE)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("关联对象为“业务单元”加“物料”或“物料分类”的维度才允许保存。","PlanDimensionValidator_10","mpscmm-msplan-opplugin", new Object[0]));
                        continue;
                    }
                    // This is reached only for submit, because a failing save already continued
                    // above.
                    if(!condition) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("关联对象为“业务单元”加“物料”或“物料分类”的维度才允许提交。","PlanDimensionValidator_11","mpscmm-msplan-opplugin", new Object[0]));
                        continue;
                    }
                    // Material group and its classification standard must appear together, and at
                    // most one of these two errors is added.
                    if(originSet.contains("bd_materialgroup") && !originSet.contains("bd_materialgroupstandard")){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("关联对象缺少“物料分类标准”。","PlanDimensionValidator_12","mpscmm-msplan-opplugin", new Object[0]));
                    } else if(!originSet.contains("bd_materialgroup") && originSet.contains("bd_materialgroupstandard")){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("关联对象缺少“物料分类”。","PlanDimensionValidator_13","mpscmm-msplan-opplugin", new Object[0]));
                    }
                }
                break;
            case KEY_UNAUDIT:
            case KEY_DISABLE:
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    //业务规则
                    // □系统预置 ——无法反审核
                    // □被库存水位维度引用 ——无法反审核
                    DynamicObject obj = dataEntity.getDataEntity();
                    boolean issystempreset = obj.getBoolean(KEY_ISSYSTEMPRESET);
                    BasedataEntityType dataEntityType = (BasedataEntityType) obj.getDataEntityType();
                    // The primary key is cast to Long and checked on its own.
                    Long[] pkValue = {(Long) obj.getPkValue()};

                    // A non-empty map means some msplan_invlevel record references this one.
                    Map map = BaseDataRefrenceHelper.checkRefrenced(dataEntityType, pkValue, null, invlevelSet, null);

                    // Unaudit can add both the preset and the referenced error, while disable
                    // reports only the preset error when both apply.
                    if(operate.equals(KEY_UNAUDIT)) {
                        if (issystempreset) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预置数据不允许反审核。","PlanDimensionValidator_14","mpscmm-msplan-opplugin", new Object[0]));
                        }
                        if (map.size() != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("被引用的库存水位维度不允许反审核。","PlanDimensionValidator_15","mpscmm-msplan-opplugin", new Object[0]));
                        }
                    } else {
                        if (issystempreset) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预置数据不允许禁用。","PlanDimensionValidator_16","mpscmm-msplan-opplugin", new Object[0]));
                        } else if (map.size() != 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("被引用的库存水位维度不允许禁用。","PlanDimensionValidator_17","mpscmm-msplan-opplugin", new Object[0]));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
