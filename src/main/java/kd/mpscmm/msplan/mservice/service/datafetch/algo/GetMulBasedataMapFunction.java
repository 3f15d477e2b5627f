/*
 * Fills one column of each dataset row with the ids of a multi-select basic data field, joined as
 * comma-separated text. The constructor follows billIdField to the main entity, an entry or a
 * sub-entry, and checks that mulBaseField names a multi-select basic data property at that level.
 * It records that level's primary key column and the property's table alias, then reads that table
 * once into a map from owner id to basic data ids. map later only looks up each row's key in the
 * map and copies every other column unchanged.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;

/**
 * <p>多选基础资料取值函数</p>
 */
public class GetMulBasedataMapFunction extends MapFunction {
    /**
     * Layout of both input and output rows; getResultRowMeta returns it as is, so the target
     * column stays at its declared position.
     */
    private final RowMeta rowMeta;
    private final int targetFieldIndex;

    /**
     * A dotted path: one segment resolves to the main entity, two to the named entry, and three or
     * more to the sub-entry named by the second segment. Its value in each row is the key looked
     * up in fid2basedataIds.
     */
    private final String billIdField;
    private final String dbRouteKey;
    private final String sourceEntityKey;
    /**
     * Primary key column of the resolved level and the multi-select data table;
     * initPrimaryKeyAndTableName sets both before initMulBaseDataValue uses them.
     */
    private String fid;
    private String tableName;

    /**
     * key：主表、分录记录对应的主键id，value：多选基础资料数据表中对应记录的多选基础资料id列表
     */
    private final Map<Long, List<Long>> fid2basedataIds = new HashMap<>(16);

    public GetMulBasedataMapFunction(RowMeta rowMeta, String targetField, MainEntityType sourceEntityType, String billIdField, String mulBaseField) {
        this.rowMeta = rowMeta;
        this.targetFieldIndex = rowMeta.getFieldIndex(targetField);
        this.billIdField = billIdField;
        this.sourceEntityKey = sourceEntityType.getName();
        this.dbRouteKey = sourceEntityType.getDBRouteKey();
        // Example: "entry.id" splits into two keys, so the entry "entry" is looked up on the
        // source entity and its item type is searched for mulBaseField.
        String[] keys = billIdField.split("\\.");
        if (keys.length > 1) {
            EntryProp entryProp = (EntryProp) sourceEntityType.getProperty(keys[0]);
            if (entryProp == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("函数“GetMulBasedata”配置有误，源实体“%1$s”不存在分录“%2$s”。", "GetMulBasedataMapFunction_01", "mpscmm-msplan-mservice", new Object[0]), sourceEntityKey, keys[0]));
            }
            DynamicObjectType entryType = entryProp._collectionItemPropertyType;
            if (keys.length > 2) {
                EntryProp subEntryProperty = (EntryProp) entryType.getProperty(keys[1]);
                if (subEntryProperty == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("函数“GetMulBasedata”配置有误，源实体“%1$s”不存在分录“%2$s”。", "GetMulBasedataMapFunction_01", "mpscmm-msplan-mservice", new Object[0]), String.format("%s.%s", sourceEntityKey, entryType.getName()), keys[1]));
                }
                initPrimaryKeyAndTableName(subEntryProperty._collectionItemPropertyType, mulBaseField);
            } else {
                initPrimaryKeyAndTableName(entryType, mulBaseField);
            }
        } else {
            initPrimaryKeyAndTableName(sourceEntityType, mulBaseField);
        }
        // Runs only after fid and tableName are set; the data is read once per instance, so table
        // changes made afterwards are not seen by map.
        initMulBaseDataValue();
    }

    private void initPrimaryKeyAndTableName(DynamicObjectType entityType, String mulBaseField) {
        // Only the last segment of mulBaseField is used, so the level searched is fixed by
        // billIdField, not by any prefix in mulBaseField.
        this.fid = entityType.getPrimaryKey().getAlias();
        String[] keys = mulBaseField.split("\\.");
        DynamicProperty mulProperty = entityType.getProperty(keys[keys.length - 1]);
        if (mulProperty == null) {
            // The message names either the entity or "entity.level", so a wrong path can be traced
            // to the level it was resolved against.
            throw new KDBizException(String.format(ResManager.loadKDString("函数“GetMulBasedata”配置有误，源实体“%1$s”不存在字段属性“%2$s”。", "GetMulBasedataMapFunction_02", "mpscmm-msplan-mservice", new Object[0]), sourceEntityKey.equals(entityType.getName()) ? sourceEntityKey : String.format("%s.%s", sourceEntityKey, entityType.getName()), keys[keys.length - 1]));
        }
        if (!(mulProperty instanceof MulBasedataProp)) {
            throw new KDBizException(String.format(ResManager.loadKDString("函数“GetMulBasedata”配置有误，源实体“%1$s”中字段属性“%2$s”类型不是多选基础资料。", "GetMulBasedataMapFunction_03", "mpscmm-msplan-mservice", new Object[0]), sourceEntityKey.equals(entityType.getName()) ? sourceEntityKey : String.format("%s.%s", sourceEntityKey, entityType.getName()), keys[keys.length - 1]));
        }
        this.tableName = ((MulBasedataProp) mulProperty).getAlias();
    }

    private void initMulBaseDataValue() {
        DBRoute dbRoute = new DBRoute(dbRouteKey);
        // Reads the whole table, limited only to rows whose owner id is positive, rather than just
        // the ids present in the dataset.
        String querySql = String.format("select %s,fbasedataid from %s where %s > 0", this.fid, this.tableName, this.fid);
        try (
                DataSet dataSet = DB.queryDataSet(this.getClass().getSimpleName(), dbRoute, querySql)
        ) {
            dataSet.forEach(row -> {
                // Each owner id gets one list and each table row appends to it, so a basedata id
                // stored twice for one owner appears twice in the output.
                List<Long> basedataIds = fid2basedataIds.computeIfAbsent(row.getLong(this.fid), k -> new ArrayList<>(2));
                basedataIds.add(row.getLong("fbasedataid"));
            });
        }
    }

    @Override
    public Object[] map(Row row) {
        // Stays null when row or rowMeta is null, so the function then yields null instead of a
        // row.
        Object[] newRow = null;

        if (row != null && this.rowMeta != null) {
            int fieldCount = this.rowMeta.getFieldCount();
            newRow = new Object[fieldCount];
            for (int i = 0; i < this.rowMeta.getFieldCount(); i++) {
                if (targetFieldIndex == i) {
                    newRow[i] = getValue(row);
                } else {
                    // Other columns are copied by position, which assumes input rows follow the
                    // layout of rowMeta.
                    newRow[i] = row.get(i);
                }
            }
        }

        return newRow;
    }

    private Object getValue(Row row) {
        //key
        Long id = row.getLong(this.billIdField);
        //所有key对应的basedata id列表
        List<Long> basedataIds = fid2basedataIds.get(id);
        // Example: ids [101, 205] give "101,205". A key with no rows in the table, or a null key,
        // gives an empty string, never null.
        StringBuilder stringBuilder = new StringBuilder();
        if (basedataIds != null) {
            for (Long basedataId : basedataIds) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(',');
                }
                stringBuilder.append(basedataId);
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
