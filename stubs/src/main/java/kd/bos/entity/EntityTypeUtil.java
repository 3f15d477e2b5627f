/* Stand-in for the host platform: the filter columns of an entity type, as a filter grid takes them:
 * one map per column with "fieldName" (the field's path) and "caption". A header field is a column; a
 * base data field gives one column per field of the entity it refers to ("supplier.number",
 * caption "供应商.编码"); the primary key, entries and reference ids are none. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        MainEntityType type = parameter.getEntityType();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey() || (!parameter.isNeedAliasEmptyFieldProp() && (p.getAlias() == null || p.getAlias().isEmpty()))) {
                continue;
            }
            if (p instanceof BasedataProp) {
                DynamicObjectType ref = ((BasedataProp) p).getComplexType();
                for (IDataEntityProperty q : ref == null ? new ArrayList<IDataEntityProperty>() : ref.getProperties()) {
                    if (q instanceof FieldProp && q != ref.getPrimaryKey()) {
                        columns.add(column(p.getName() + "." + q.getName(),
                            p.getDisplayName().getLocaleValue() + "." + q.getDisplayName().getLocaleValue()));
                    }
                }
            } else if (p instanceof FieldProp) {
                columns.add(column(p.getName(), p.getDisplayName().getLocaleValue()));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String caption) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        return column;
    }
}
