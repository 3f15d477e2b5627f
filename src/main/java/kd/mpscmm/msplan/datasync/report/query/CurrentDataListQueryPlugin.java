/*
 * Queries the target entity named by etStr directly, limited by the filters stored on the selected
 * version's active history entry for the given settings. doQuery strips the entity prefix from the
 * requested fields, adds each filtered property to the select list, and builds a default filter
 * from matching history sub-entries. It queries ordered by id descending, casts every requested
 * column to String and records the row metadata. The overload taking hisEntryId delegates to it,
 * and query passes the parent's result through the parent's sortAndFilter.
 */
package kd.mpscmm.msplan.datasync.report.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.func.DataSyncRunnable;

import org.apache.log4j.Logger;

public class CurrentDataListQueryPlugin extends SyncDataListQueryPlugin {
    private static Logger logger = Logger.getLogger(CurrentDataListQueryPlugin.class);

    @Override
    protected DataSet doQuery(Long versionId, Long setid, String etStr, List<String> selectFields, QFilter[] filters) {
        // Example: with etStr "bd_material", "bd_material.number" becomes "number", and fields
        // with any other prefix are kept. The caller's selectFields list is rewritten in place,
        // while viewFields keeps only the requested columns for the final cast.
        List<String> viewFields = new ArrayList<>(selectFields.size());
        for (String f : selectFields) {
            if (f.startsWith(etStr + '.')) {
                f = f.substring(etStr.length() + 1);
            }
            viewFields.add(f);
        }
        selectFields.clear();
        selectFields.addAll(viewFields);
        String fields = "id, datasyncselector.fbasedataid, hisentity.syncstatus, hisentity.startdatetime, hisentity.activestatus";
        fields += ", subentryentity.hissettings," +
                "subentryentity.hismainentity, subentryentity.hisfilter_tag, subentryentity.hisstatus";
        DynamicObject dataVer = BusinessDataServiceHelper.loadSingleFromCache(versionId, "msplan_ds_version", fields);
        DynamicObjectCollection hisEntrys = dataVer.getDynamicObjectCollection("hisentity");
        DynamicObject hisEntry = null;
        // Takes the first history entry with activestatus "A"; if there is none, hisEntry stays
        // null and no default filter is built.
        for (DynamicObject e : hisEntrys) {
            if ("A".equals(e.getString("activestatus"))) {
                hisEntry = e;
                break;
            }
        }
        // Each property named by a recombined sub-filter is added to the query columns, except
        // "1", id and properties already selected. These extra columns are dropped again by the
        // cast select, which lists only viewFields.
        Set<String> addedCols = new HashSet<>(selectFields);
        if (filters != null) {
            for (QFilter f : filters) {
                QFilter[] allFilters = f.recombine();
                for (QFilter sub : allFilters) {
                    String p = sub.getProperty();
                    if (!"1".equals(p) && !"id".equalsIgnoreCase(p) && !addedCols.contains(p)) {
                        selectFields.add(p);
                        addedCols.add(p);
                    }
                }
            }
        }
        StringBuilder filterStr = new StringBuilder();
        QFilter f;
        QFilter defFilter = null;
        if (hisEntry != null) {
            DynamicObjectCollection hisSettings = hisEntry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject hisSettingsEntry : hisSettings) {
                // A sub-entry counts only when its settings pk equals setid, its main entity
                // number equals etStr, its status is "S" and its filter tag is non-empty. The tag
                // is JSON for a FilterCondition, turned into a QFilter against etStr's metadata.
                if (!hisSettingsEntry.getDynamicObject("hissettings").getPkValue().equals(setid)) {
                    continue;
                }
                DynamicObject entityType = hisSettingsEntry.getDynamicObject("hismainentity");
                if (!etStr.equals(entityType.getString("number"))) {
                    continue;
                }
                String status = hisSettingsEntry.getString("hisstatus");
                if (!"S".equals(status)) {
                    continue;
                }
                String filterVal = hisSettingsEntry.getString("hisfilter_tag");
                if (StringUtils.isEmpty(filterVal)) {
                    continue;
                }
                FilterCondition filterCondition = SerializationUtils.fromJsonString(filterVal, FilterCondition.class);
                f = DataSyncRunnable.parse2QFilter(MetadataServiceHelper.getDataEntityType(etStr), filterCondition);
                // The first matching filter becomes defFilter and is pushed into the ORM query.
                // Every later non-null one is ORed into defFilter.
                if (defFilter == null) {
                    defFilter = f;
                    continue;
                }
                if (f != null) {
                    defFilter = defFilter.or(f);
                } else {
                    filterStr.setLength(0);
                    break;
                }
            }
        }
        // Requires at least one selected field, since the first one seeds the column list.
        StringBuilder sb = new StringBuilder(selectFields.get(0));
        for (int i = 1; i < selectFields.size(); i++) {
            sb.append(", ").append(selectFields.get(i));
        }
        // 默认按id desc排序
        if (filters == null) {
            // With null caller filters, the array holds defFilter alone, which is null when no
            // sub-entry matched.
            filters = new QFilter[]{defFilter};
        } else if (defFilter != null) {
            // For example, two caller filters become a three-element array with defFilter at index
            // 0.
            QFilter[] copy = new QFilter[filters.length + 1];
            copy[0] = defFilter;
            System.arraycopy(filters, 0, copy, 1, filters.length);
            filters = copy;
        }

        DataSet ds = ORM.create().queryDataSet(CurrentDataListQueryPlugin.class.getName(), etStr, sb.toString(), filters, "id desc");
        logger.warn(String.format("mmc-datasync-realtime-datas-query, defaultFilter: [%s]", filterStr));
        if (filterStr.length() > 0) {
            ds = ds.filter(filterStr.toString());
        }

        // cast all columns to string
        sb.setLength(0);
        // For example, viewFields [number, name] gives "Cast(number as String) as number,
        // Cast(name as String) as name".
        sb.append("Cast(").append(viewFields.get(0)).append(" as String) as ").append(viewFields.get(0));
        for (int i = 1; i < viewFields.size(); i++) {
            sb.append(", ").append("Cast(").append(viewFields.get(i)).append(" as String) as ").append(viewFields.get(i));
        }
        ds = ds.select(sb.toString());
        // rowMeta is a field from the parent class; it is set to the metadata of the cast result.
        rowMeta = ds.getRowMeta();
        return ds;
    }

    @Override
    protected DataSet doQuery(Long versionId, Long hisEntryId, Long setid, String etStr, List<String> selectFields, QFilter[] filters) {
        // hisEntryId is not used here; the active entry is always taken from the version itself.
        return doQuery(versionId, setid, etStr, selectFields, filters);
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object append) throws Throwable {
        return super.sortAndFilter(queryParam, super.query(queryParam, append));
    }
}
