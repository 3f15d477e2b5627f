/*
 * Resolves the main entity type of an entity-object record by passing its primary key, as text, to
 * the metadata service as the entity number.
 */
package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 控件相关工具。
 */
public class ControlUtil {

    /**
     * @param entityObjectRecord 实体对象（bos_entityobject）的数据，其主键为实体编码
     * @return 该实体的主实体类型；没有实体对象时为 null
     */
    public static MainEntityType getMainEntityType(DynamicObject entityObjectRecord) {
        // A null record gives null before the metadata service is reached.
        if (entityObjectRecord == null) {
            return null;
        }
        return MetadataServiceHelper.getDataEntityType(String.valueOf(entityObjectRecord.getPkValue()));
    }
}
