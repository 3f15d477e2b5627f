/*
 * Column strategy for demand bills. It lists stored plain and base data fields, and under each
 * base data field it lists the number and name columns when the referenced entity has them.
 */
package kd.mpscmm.common.colsAssist;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

/**
 * 需求单据列选择策略：列出需求单据存储的字段（普通字段与基础资料字段），基础资料字段下列出其编码与名称。
 */
public class DemandSelectStrategy implements IColsSelectStrategy {

    @Override
    public boolean filterPro(IDataEntityProperty pro) {
        // Fields marked isDbIgnore are left out.
        return (pro instanceof FieldProp || pro instanceof BasedataProp) && !pro.isDbIgnore();
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        Set<String> cols = new LinkedHashSet<>(2);
        MainEntityType baseType = EntityMetadataCache.getDataEntityType(baseDataNo);
        // The LinkedHashSet keeps number before name. A referenced entity without a name property
        // yields only {number}, and one with neither yields an empty set.
        for (String col : new String[] {"number", "name"}) {
            if (baseType.findProperty(col) != null) {
                cols.add(col);
            }
        }
        return cols;
    }
}
