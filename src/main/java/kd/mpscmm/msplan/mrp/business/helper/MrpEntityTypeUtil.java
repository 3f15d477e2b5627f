/*
 * Builds the list of columns a filter grid can offer for a main entity by walking its properties
 * depth-first. Header fields come in declared order, and each entry's fields are placed where the
 * entry property sits, with the entry's name and caption as dotted prefixes. Only stored field and
 * basedata properties become columns, and basedata also yields two text columns for its number and
 * name. Each column is an insertion-ordered map, so callers read fieldName, caption and type in
 * that order.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

/**
 * 实体类型工具：过滤控件（FilterGrid）可用的字段列。
 */
public class MrpEntityTypeUtil {

    /**
     * 单据头及各分录的存储字段，各为一列：fieldName（分录字段为“分录.字段”，基础资料另有其编码与名称列
     * “字段.number”“字段.name”）、caption（显示名称）、type（字段类型名称）。
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType mainEntityType) {
        List<Map<String, Object>> cols = new ArrayList<>();
        // A null entity gives an empty list rather than an exception.
        if (mainEntityType != null) {
            addColumns(mainEntityType, "", "", cols);
        }
        return cols;
    }

    private void addColumns(DynamicObjectType entity, String prefix, String captionPrefix, List<Map<String, Object>> cols) {
        for (IDataEntityProperty property : entity.getProperties()) {
            // The prefix uses the entry type's own name, so field qty in entry e1 becomes e1.qty,
            // and a nested entry sub chains to e1.sub.qty.
            if (property instanceof EntryProp) {
                DynamicObjectType entry = ((EntryProp) property).getItemType();
                addColumns(entry, prefix + entry.getName() + ".", caption(property) + ".", cols);
            } else if ((property instanceof FieldProp || property instanceof BasedataProp) && !property.isDbIgnore()) {
                String name = prefix + property.getName();
                String caption = captionPrefix + caption(property);
                // The cast relies on every FieldProp and BasedataProp here being a
                // DynamicProperty.
                cols.add(column(name, caption, BillFieldEntityHelper.getMetaDataFieldType((DynamicProperty) property)));
                if (property instanceof BasedataProp) {
                    cols.add(column(name + ".number", caption + ".编码", "文本"));
                    cols.add(column(name + ".name", caption + ".名称", "文本"));
                }
            }
        }
    }

    private static Map<String, Object> column(String fieldName, String caption, String type) {
        Map<String, Object> col = new LinkedHashMap<>(4);
        col.put("fieldName", fieldName);
        col.put("caption", caption);
        col.put("type", type);
        return col;
    }

    private static String caption(IDataEntityProperty property) {
        // Falls back to the property name when there is no display name or no locale text for it.
        return property.getDisplayName() == null || property.getDisplayName().getLocaleValue() == null
            ? property.getName() : property.getDisplayName().getLocaleValue();
    }
}
