/*
 * Serves a report list of snapshot data that a data-sync process saved for one version and one
 * sync setting. query finds the version's history entry, picks the detail row for the chosen
 * setting, turns each recorded column path into readable captions via entity metadata, then reads
 * the rows through MMCSnapDataVisitor with every column cast to a string. getColumns builds text
 * columns from the rowMeta that the query stored, and caches a map from underscore names to dotted
 * names in the page cache. sortAndFilter, called inside query, uses the map that an earlier
 * getColumns call cached to rewrite filter and sort expressions. The shared fields rowMeta,
 * propMap and pageCacheId carry state between these calls, so getColumns returns no columns until
 * a query on the same instance has set rowMeta.
 */
package kd.mpscmm.msplan.datasync.report.query;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

import org.apache.log4j.Logger;

public class SyncDataListQueryPlugin extends AbstractReportListDataPlugin {
    private static Logger logger = Logger.getLogger(SyncDataListQueryPlugin.class);

    /**
     * Sort order passed to the snapshot reader, so the newest ids come first before any user sort
     * is applied.
     */
    protected static final String orderBys = "id desc";

    protected RowMeta rowMeta;
    /**
     * Maps each column path from the history detail to its display names joined with dots;
     * getColumns uses it for captions and falls back to the raw field name.
     */
    protected Map<String, String> propMap = new HashMap<>(2);

    protected String instId;
    /**
     * A field-less data set, returned whenever no version, detail row or snapshot matches.
     */
    protected DataSetBuilder builder = Algo.create(SyncDataListQueryPlugin.class.getName()).createDataSetBuilder(new RowMeta(new Field[0]));
    protected DataSet empty = builder.build();

    protected String pageCacheId;
    private static final String CACHE_COL_MAP = "colNameMap";
    /**
     * A lazy copy of the cached column map, loaded once by getColMap.
     */
    private Map<String, String> colMap;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object append) throws Throwable {
        // Identifies the page cache shared by getColumns (which writes the column map) and
        // replaceColName (which reads it).
        pageCacheId = (String) queryParam.getCustomParam().get("_pageCacheId");
        FilterInfo filter = queryParam.getFilter();
        Long versionId = filter.getLong("dataversion");
        Long settingsId = filter.getLong("syncsettings");
        // 加载同步设置信息，后续需要
        DynamicObject selectedSettings = QueryServiceHelper.queryOne("msplan_ds_settings",
        "id, materialfield", new QFilter[]{new QFilter("id", "=", settingsId)});

        // 加载版本信息
        QFilter qfilter = new QFilter("id", "=", versionId);
        // A nonzero hisno selects that exact history entry; zero selects the version's entry whose
        // active status is "A".
        if (!Objects.equals(filter.getLong("hisno"), 0L)) {
            qfilter.and("hisentity.id", "=", filter.getLong("hisno"));
        } else {
            qfilter.and("hisentity.activestatus", "=", "A");
        }

        DataSet hisDs = ORM.create().queryDataSet(this.getClass().getName(), "msplan_ds_version", "id, hisentity.id, hisentity.activestatus",
                qfilter.toArray());
        try (hisDs) {
            // Only the first matching history row is used; any further rows are ignored.
            if (hisDs.hasNext()) {
                // 只处理第一条历史记录
                Row row = hisDs.next();

                Long entryId = row.getLong("hisentity.id");
                // Each detail row holds a setting id, the entity name and a JSON array of column
                // paths for that history entry.
                String sql = "select fhissettings, fhisentity, fhisfilter_tag, fhiscols_tag, fhisstatus from t_msplan_dv_detail " +
                        "where fentryid = " + entryId;
                DataSet dataSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm"), sql);
                try (dataSet) {
                    QFilter[] filters = null;
                    DynamicObjectCollection selectedMaterials = filter.getDynamicObjectCollection("materials");
                    
                    String materialField = selectedSettings.getString("materialfield");
                    List<String> selectedFields = new ArrayList<>();
                    // 保存已添加到列列表中的列，防止重复添加
                    HashSet<String> addedCols = new HashSet<>();
                    // The material filter applies only when the setting names a material field and
                    // the user picked materials. That field is added first so it leads the column
                    // list, and it is marked as added so the loop below skips it.
                    if (!StringUtils.isEmpty(materialField) && selectedMaterials != null && selectedMaterials.size() > 0) {
                        // 收集所选物料ID
                        HashSet<Long> ids = new HashSet<>();
                        for (DynamicObject m : selectedMaterials) {
                            ids.add(m.getLong("id"));
                        }
                        QFilter materialFilter = new QFilter(materialField, "in", ids);
                        filters = new QFilter[]{materialFilter};
                        selectedFields.add(materialField);
                        
                        addedCols.add(materialField);
                    }

                    
                    while (dataSet.hasNext()) {
                        row = dataSet.next();
                        // The first detail row whose setting matches decides the result; the
                        // method returns from inside the loop.
                        if (settingsId.equals(row.getLong("fhissettings"))) {
                            String etStr = row.getString("fhisentity");
                            String colStr = row.getString("fhiscols_tag");
                            List<String> cols = JSON.parseArray(colStr, String.class);

                            MainEntityType type = MetadataServiceHelper.getDataEntityType(etStr);
                            for (String col : cols) {
                                if (addedCols.contains(col)) {
                                    continue;
                                } else {
                                    addedCols.add(col);
                                }
                                // Split on a literal dot, e.g. "ent.entry.qty" gives tags [ent,
                                // entry, qty], which getLeafProp walks level by level.
                                String[] tags = col.split("\\.");
                                Set<String> names = new LinkedHashSet<>(2);
                                DynamicProperty prop = getLeafProp(type, tags, 0, names);
                                // 过滤掉多层集合或没有标识的字段
                                if (prop == null || StringUtils.isEmpty(prop.getAlias())) {
                                    continue;
                                }
                                // E.g. for ent.entry.qty the names might be the entry property,
                                // its row type and the qty field, giving a caption like
                                // "Entry.Entry Row.Qty".
                                propMap.put(col, Joiner.on(".").join(names));
                                selectedFields.add(col);
                            }
                            logger.warn(String.format("mmc-datasync-match-sync-hisentry, vid: %s, sid: %s, fields: %s",
                                    versionId, settingsId, colStr));

                            // Zero reads the version-level snapshot without an entry id; otherwise
                            // the chosen entry's id is passed so that history entry's snapshot is
                            // read.
                            if (Objects.equals(filter.getValue("hisno"), 0L)) {
                                return sortAndFilter(queryParam, doQuery(versionId, settingsId, etStr, selectedFields, filters));
                            } else {
                                return sortAndFilter(queryParam, doQuery(versionId, entryId, settingsId, etStr, selectedFields, filters));
                            }
                        }
                    }
                    
                    logger.warn(String.format("mmc-datasync-no-match-sync-entity, vid: %s, sid: %s", versionId, settingsId));

                }
            } else {
                logger.warn(String.format("mmc-datasync-no-match-sync-hisentry, vid: %s", versionId));
            }
            // Reached when no version row matched or no detail row had the selected setting.
            return empty;
        }
    }

    private DynamicProperty getLeafProp(IDataEntityType rootType, String[] tags, int idx) {
        return null;
    }

    /**
     * Walks tags from idx through nested entity types, appending each display name to names in
     * order; the LinkedHashSet drops repeats, so the second add for a simple property has no
     * effect. It returns null for a non-dynamic type, a missing property, a complex property
     * without alias, a collection whose row type has no alias, or a path that ends at the root
     * name. It returns early with a simple property even if tags remain.
     */
    private DynamicProperty getLeafProp(IDataEntityType rootType, String[] tags, int idx, Set<String> names) {
        if (!(rootType instanceof DynamicObjectType)) {
            return null;
        }
        // A leading tag equal to the entity name is skipped, so paths work with or without the
        // entity prefix.
        if (rootType.getName().equals(tags[idx])) {
            idx++;
        }
        if (idx == tags.length) {
            return null;
        }
        DynamicProperty prop = ((DynamicObjectType) rootType).getProperty(tags[idx]);
        if (prop != null && prop.getDisplayName() != null) {
            names.add(prop.getDisplayName().getLocaleValue());
        }
        if (prop == null) {
            return null;
        }
        if (idx == tags.length - 1) {
            return prop;
        }
        IDataEntityType subType = null;
        if (prop instanceof DynamicComplexProperty) {
            DynamicComplexProperty dcp = (DynamicComplexProperty) prop;
            if (StringUtils.isEmpty(dcp.getAlias())) {
                return null;
            }
            subType = dcp.getComplexType();
        } else if (prop instanceof DynamicCollectionProperty) {
            DynamicCollectionProperty dcp = (DynamicCollectionProperty) prop;
            subType = dcp.getItemType();
            if (StringUtils.isEmpty(subType.getAlias())) {
                return null;
            }
        }
        if (subType == null) {
            if (prop != null && prop.getDisplayName() != null) {
                names.add(prop.getDisplayName().getLocaleValue());
            }
            return prop;
        }
        // Each nested level adds its type's display name, then recursion resumes one tag deeper on
        // that type.
        names.add(subType.getDisplayName().getLocaleValue());
        idx++;
        return getLeafProp(subType, tags, idx, names);
    }
         
    
    /**
     * Builds one text column per field of the last query's rowMeta, captioned from propMap.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        if (columns == null) {
            columns = new ArrayList<>();
        }
        if (rowMeta == null) {
            return columns;
        }
        // A local map that shadows the field; the field is filled only from the cache, in
        // getColMap.
        Map<String, String> colMap = new HashMap<>(rowMeta.getFieldCount());
        for (int i = 0, len = rowMeta.getFieldCount(); i < len; i++) {
            Field field = rowMeta.getField(i);
            ReportColumn endRpt = new ReportColumn();
            String name = field.getName();
            endRpt.setCaption(propMap.containsKey(name) ? new LocaleString(propMap.get(name)) : new LocaleString(name));
            endRpt.setFieldKey(name);
            endRpt.setZeroShow(true);
            endRpt.setFieldType("text");
            endRpt.setScale(10);
            columns.add(endRpt);

            // 列名映射
            colMap.put(name.replace('.', '_'), name);
        }

        // 缓存列名Map
        PageCache pageCache = new PageCache(pageCacheId);
        String serializedColMap = SerializationUtils.serializeToBase64(colMap);
        pageCache.put(CACHE_COL_MAP, serializedColMap);
        return columns;
    }

    /**
     * Reads one history entry's snapshot. selectFields must not be empty, because get(0) is used
     * unconditionally.
     */
    protected DataSet doQuery(Long versionId, Long hisEntryId, Long settingsId, String etStr, List<String> selectFields,
            QFilter[] filters) {
        // 处理字段，去掉实体名称前缀
        selectFields = selectFields.stream().map(x -> x.replace(etStr + ".", "")).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder(selectFields.get(0));
        for (int i = 1; i < selectFields.size(); i++) {
            sb.append(", ").append(selectFields.get(i));
        }

        // The latest entry is used only as an existence check; without one the empty set is
        // returned and rowMeta keeps its previous value.
        DynamicObject latestVersion = MMCSnapDataVisitor.loadLatestHisEntry(versionId);
        if (latestVersion == null) {
            return empty;
        }
        DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, hisEntryId, settingsId, etStr, sb.toString(), filters, orderBys);

        sb.setLength(0);
        // Each column becomes "Cast(x as String) as x", so every value is text, matching the text
        // type set in getColumns, and keeps its own name.
        sb.append("Cast(").append(selectFields.get(0)).append(" as String) as ").append(selectFields.get(0));
        for (int i = 1; i < selectFields.size(); i++) {
            sb.append(", ").append("Cast(").append(selectFields.get(i)).append(" as String) as ").append(selectFields.get(i));
        }
        ds = ds.select(sb.toString());
        // Stored so that getColumns can build columns that match this result.
        rowMeta = ds.getRowMeta();
        return ds;
    }

    
    /**
     * Same as the entry-specific form, but passes a null entry id to read the version-level
     * snapshot.
     */
    protected DataSet doQuery(Long versionId, Long settingsId, String etStr, List<String> selectFields,
            QFilter[] filters) {
        // 处理字段，去掉实体名称前缀
        selectFields = selectFields.stream().map(x -> x.replace(etStr + ".", "")).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder(selectFields.get(0));
        for (int i = 1; i < selectFields.size(); i++) {
            sb.append(", ").append(selectFields.get(i));
        }

        DynamicObject latestVersion = MMCSnapDataVisitor.loadLatestHisEntry(versionId);
        if (latestVersion == null) {
            return empty;
        }
        DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(versionId, null, settingsId, etStr, sb.toString(), filters, orderBys);

        sb.setLength(0);
        sb.append("Cast(").append(selectFields.get(0)).append(" as String) as ").append(selectFields.get(0));
        for (int i = 1; i < selectFields.size(); i++) {
            sb.append(", ").append("Cast(").append(selectFields.get(i)).append(" as String) as ").append(selectFields.get(i));
        }
        ds = ds.select(sb.toString());
        rowMeta = ds.getRowMeta();
        return ds;
    }

    /**
     * Applies each header filter in turn, then the sort info, after mapping the first token of
     * each to the dotted field name.
     */
    protected DataSet sortAndFilter(ReportQueryParam queryParam, DataSet dataSet) {
        if (queryParam.getFilter().getHeadFilters() != null && !queryParam.getFilter().getHeadFilters().isEmpty()) {
            String filterText;
            for (QFilter qf : queryParam.getFilter().getHeadFilters()) {
                filterText = qf.toString();
                // Filter text containing null '' is rewritten to plain null before the data set
                // parses it.
                if (filterText.contains("null ''")) { // 去掉''替换为null
                    filterText = filterText.replace("null ''", "null");
                }
                filterText = replaceColName(filterText);
                dataSet = dataSet.filter(filterText);
            }
        }
        String sortInfo = queryParam.getSortInfo();
        if (sortInfo != null) {
            sortInfo = replaceColName(sortInfo);
            dataSet = dataSet.orderBy(new String[]{sortInfo});
        }
        return dataSet;
    }

    /**
     * Splits on spaces and replaces only the first token, e.g. "entry_qty > 5" becomes "entry.qty
     * > 5"; the text is returned unchanged when no map is cached.
     */
    private String replaceColName(String filterColName) {
        Map<String, String> colMap = getColMap();
        if (colMap == null) {
            return filterColName;
        }

        String[] split = filterColName.split(" ");
        split[0] = colMap.get(split[0]);
        filterColName = String.join(" ", split);
        return filterColName;
    }

    /**
     * Deserializes the map from the page cache on first use and keeps it in the field; returns
     * null when getColumns has not cached one yet.
     */
    private Map<String, String> getColMap() {
        if (colMap != null) {
            return colMap;
        }
        PageCache pageCache = new PageCache(pageCacheId);
        String serializedMap = pageCache.get(CACHE_COL_MAP);
        if (serializedMap == null) {
            return null;
        }
        colMap = (Map<String, String>)SerializationUtils.deSerializeFromBase64(serializedMap);
        return colMap;
    }

}
