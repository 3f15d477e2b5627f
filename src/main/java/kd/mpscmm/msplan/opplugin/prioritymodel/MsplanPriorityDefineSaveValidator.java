/*
 * Rejects saving a priority definition that duplicates another stored definition. For each record
 * with both a priority type and an element object, it builds filters on type, element object and
 * element name that exclude the record's own id. It then asks the database whether a matching row
 * exists under the shared control strategy or under the same creation org. The shared check is
 * tried first, and the org check runs only if it finds nothing, so a record gets at most one error
 * message.
 */
package kd.mpscmm.msplan.opplugin.prioritymodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MsplanPriorityDefineSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // Validation only runs when the operation option carries a non-null verify variable;
        // otherwise every record passes without any query.
        if(this.getOption().containsVariable("verify") && this.getOption().getVariableValue("verify") !=null ) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                if(dynamicObject.get("prioritytype") == null || dynamicObject.get("elementobject") == null){
                    continue;
                }
                // New records without an id use 0 in the exclusion filter; a saved record uses its
                // own id, so it never matches itself.
                long id = dynamicObject.get("id") == null ? 0 : dynamicObject.getLong("id");
                String ctrlstragety = "";
                if(dynamicObject.get("ctrlstrategy") != null){
                    ctrlstragety = dynamicObject.getString("ctrlstrategy");
                }
                // Without a creation org, the org filter compares against 0 and the message shows
                // an empty org number.
                long createOrg = 0;
                String createOrgNumber = "";
                if(dynamicObject.get("createorg") != null){
                    DynamicObject dependDataObj =  dynamicObject.getDynamicObject("createorg");
                    createOrg = dependDataObj.getLong("id");
                    createOrgNumber = dependDataObj.getString("number");
                }

                DynamicObject priorityType = dynamicObject.getDynamicObject("prioritytype");
                DynamicObject elementObject = dynamicObject.getDynamicObject("elementobject");

                long priorityTypeId = priorityType.getLong("id");
                String elementObjectId = elementObject.getString("id");
                String elementName = elementObject.getString("name");
                String name = dynamicObject.getString("elementname");
                QFilter idFilter = new QFilter("id","!=",id);
                QFilter createOrgFilter = new QFilter("createorg","=",createOrg);
                QFilter typeFilter = new QFilter("prioritytype","=",priorityTypeId);
                QFilter elementFilter = new QFilter("elementobject","=",elementObjectId);
                QFilter nameFilter = new QFilter("elementname","=",name);
                // control strategy "5": globally shared
                QFilter ctrlFilter = new QFilter("ctrlstrategy","=",'5');
                // The shared-strategy query has no org filter, so a clash is reported whichever
                // org created the other record.
                if(QueryServiceHelper.exists("msplan_priority_define", new QFilter[]{idFilter,typeFilter,elementFilter,nameFilter,ctrlFilter})){
                    String number = priorityType.getString("number");
                    String message = String.format(ResManager.loadKDString("已存在优先级类型为“%1$s”，且要素对象为“%2$s”，且要素名称为“%3$s”，且管控策略为“全局共享”的优先级类型定义数据，请重新维护。", "MsplanPriorityDefineSaveValidator_0", "mpscmm-msplan-opplugin"), number, elementName, name);
                    addErrorMessage(extendedDataEntity, message);
                }else if(QueryServiceHelper.exists("msplan_priority_define", new QFilter[]{idFilter,typeFilter,elementFilter,nameFilter,createOrgFilter})){
                    String number = priorityType.getString("number");
                    String message = String.format(ResManager.loadKDString("已存在创建组织为“%1$s”，且优先级类型为“%2$s”，且要素对象为“%3$s”，且要素名称为“%4$s”的优先级类型定义数据，请重新维护。", "MsplanPriorityDefineSaveValidator_1", "mpscmm-msplan-opplugin"),createOrgNumber, number, elementName, name);
                    addErrorMessage(extendedDataEntity, message);
                }
            }
        }
    }
}
