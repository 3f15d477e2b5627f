package kd.mpscmm.msplan.resourcecheck.utils;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 资源检查工具类：实体元数据与字段名称
 */
public class ResourceCheckUtils {

    /**
     * 实体的元数据
     */
    public static MainEntityType getMainEntityType(String entityNumber) {
        return MetadataServiceHelper.getDataEntityType(entityNumber);
    }

    /**
     * 字段的显示名称：字段路径（如 entryentity.material.name）各级字段名以“.”相连，如“物料.名称”；找不到时为字段路径本身
     */
    public static String getFieldName(String entityNumber, String fieldPath) {
        return BillFieldEntityHelper.buildPropFullCaption(getMainEntityType(entityNumber), fieldPath);
    }
}
