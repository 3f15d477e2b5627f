/*
 * Applies a report's head filters to a data set that has already been built, narrowing it with one
 * data-set filter per head filter. setHeadFilter picks a path for each filter from its value and
 * the column type. Date values are bound as named parameters through getDateFilter. Fields mapped
 * to a base-data entity are turned into an ID "in" list by getBaseDynamicObjectSql, which queries
 * that entity. Timestamp equality on a date string becomes a one-day range. Other values are
 * converted from strings to the column's type before the filter text is applied.
 */
package kd.mpscmm.msplan.reportext;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class ReportExtHeadFilterHelper {
    private static final Log log = LogFactory.getLog(ReportExtHeadFilterHelper.class);
    private static final String QUERY_CACHE_ENTITYMAP = "querycacheentity";
    /**
     * Upper limit on the number of IDs that one base-data lookup may put into an "in" list; more
     * than this raises a business exception.
     */
    private static final int IDBATCHMAXSIZE = 50000;

    /**
     * Reads the field-to-entity map from the "querycacheentity" custom parameter, which holds a
     * Base64 serialized map, and returns an empty map when the parameter is absent.
     */
    private static Map<String, String> getDynamicObjectCache(ReportQueryParam queryParam) {
        String serialized = (String) queryParam.getCustomParam().get("querycacheentity");
        if (StringUtils.isEmpty(serialized)) {
            return new HashMap<>(16);
        } else {
            return (Map) SerializationUtils.deSerializeFromBase64(serialized);
        }
    }

    /**
     * Names are upper-cased so that head-filter properties match columns regardless of letter
     * case.
     */
    private static Set<String> getAllFiledSet(RowMeta rowMeta) {
        Field[] allFields = rowMeta.getFields();
        Set<String> fieldSet = new HashSet<>(allFields.length);

        for (Field field : allFields) {
            fieldSet.add(field.getName().toUpperCase());
        }

        return fieldSet;
    }

    public static DataSet setHeadFilter(ReportQueryParam reportQueryParam, DataSet srcData) {
        List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
        if (headFilters != null && !headFilters.isEmpty()) {
            Map<String, String> fieldEntityMap = getDynamicObjectCache(reportQueryParam);
            RowMeta rowMeta = srcData.getRowMeta();
            Set<String> allFieldSet = getAllFiledSet(rowMeta);

            for (QFilter headFilter : headFilters) {
                Object value = headFilter.getValue();
                String fieldNumber = headFilter.getProperty();
                // Filters on columns that the data set does not have are skipped rather than
                // applied.
                if (StringUtils.isEmpty(fieldNumber) || !allFieldSet.contains(fieldNumber.toUpperCase())) {
                    continue;
                }
                Field field = rowMeta.getField(fieldNumber);
                DataType dataType = field.getDataType();
                if (value instanceof Date) {
                    Map<String, Object> params = new HashMap<>(1);
                    srcData = srcData.filter(getDateFilter(headFilter, params), params);
                    continue;
                }

                // The map holds two keys per field: "<field>_entity" for the base-data entity and
                // "<field>_field" for the property to match, with "number" used when no property
                // is given.
                String entityId = fieldEntityMap.get(fieldNumber + "_entity");
                String entityField = fieldEntityMap.get(fieldNumber + "_field");
                if (!StringUtils.isEmpty(entityId)) {
                    String baseFilter = getBaseDynamicObjectSql(headFilter, entityId, fieldNumber, entityField);
                    if (baseFilter != null && !"".equals(baseFilter)) {
                        srcData = srcData.filter(baseFilter);
                    }
                    continue;
                }

                // Null checks need no operand, so the value is cleared before the filter is turned
                // into text.
                if ("is null".equals(headFilter.getCP()) || "is not null".equals(headFilter.getCP())) {
                    headFilter.__setValue(null);
                    srcData = srcData.filter(headFilter.toString());
                    continue;
                }

                // An equality on a date string for a timestamp column becomes a day range: value d
                // turns into ">= d" plus a nested "< d + 1 day", which covers any time on that
                // day.
                if (DataType.TimestampType.equals(dataType) && "=".equals(headFilter.getCP()) && headFilter.getValue() instanceof String) {
                    Date startDate = parseDate(headFilter.getValue().toString());
                    headFilter.__setCP(">=");
                    headFilter.__setValue(startDate);
                    Date endDate = addDate(startDate, 1);
                    headFilter.and(headFilter.getProperty(), "<", endDate);
                    Map<String, Object> params = new HashMap<>(1);
                    srcData = srcData.filter(getDateFilter(headFilter, params), params);
                    continue;
                }

                // Head-filter values come in as strings here, so each is parsed to the column's
                // type; for example "12.5" on a BigDecimal column becomes 12.5.
                if (DataType.BigDecimalType.equals(dataType)) {
                    headFilter.__setValue(new BigDecimal((String) headFilter.getValue()));
                } else if (DataType.LongType.equals(dataType)) {
                    headFilter.__setValue(Long.parseLong((String) headFilter.getValue()));
                } else if (DataType.IntegerType.equals(dataType)) {
                    headFilter.__setValue(Integer.parseInt((String) headFilter.getValue()));
                } else if (DataType.BooleanType.equals(dataType)) {
                    if ("1".equals(headFilter.getValue())) {
                        headFilter.__setValue(true);
                    } else {
                        // A boolean value other than "1" or "0" drops that filter entirely.
                        if (!"0".equals(headFilter.getValue())) {
                            continue;
                        }

                        headFilter.__setValue(false);
                    }
                }

                String condition = headFilter.toString();
                srcData = srcData.filter(condition);
            }
        }
        return srcData;
    }

    private static Date addDate(Date date, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Field 5 is Calendar.DATE, so this adds whole days.
        calendar.add(5, day);
        return calendar.getTime();
    }

    /**
     * Returns null for an empty string and also when the text does not parse as yyyy-MM-dd,
     * logging the parse error in that case.
     */
    private static Date parseDate(String dateStr) {
        Date date = null;
        if (StringUtils.isEmpty(dateStr)) {
            return null;
        } else {
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");

            try {
                date = sd.parse(dateStr);
            } catch (ParseException e) {
                log.error(e);
            }

            return date;
        }
    }

    /**
     * Builds parameterized filter text, numbering the main value date1 and each nested value
     * date2, date3 and so on; for the day range this gives "prop >= date1 <op> prop < date2", with
     * both dates put in params.
     */
    private static String getDateFilter(QFilter headFilter, Map<String, Object> params) {
        StringBuilder filter = new StringBuilder();
        int i = 1;
        Date date = (Date) headFilter.getValue();
        params.put("date1", date);
        filter.append(headFilter.getProperty()).append(" ").append(headFilter.getCP()).append(" ").append("date1").append(" ");
        List<QFilter.QFilterNest> nests = headFilter.getNests(true);

        for (QFilter.QFilterNest nest : nests) {
            QFilter qFilter = nest.getFilter();
            params.put("date" + (i + 1), qFilter.getValue());
            filter.append(nest.getOp()).append(" ").append(qFilter.getProperty()).append(" ").append(qFilter.getCP()).append(" ").append("date").append(i + 1).append(" ");
            i++;
        }

        return filter.toString();
    }

    /**
     * Returns "field = 0" for null checks and "field > 0" for not-null checks. Otherwise it points
     * the filter and each nested filter at the entity's match property, queries that entity's ids,
     * and returns a clause such as "field in (101,102)".
     */
    private static String getBaseDynamicObjectSql(QFilter qFilter, String entityName, String filed, String baseFieldName) {
        StringBuilder partSql = new StringBuilder();
        String filterCP = qFilter.getCP();
        if (filterCP.contains("is null")) {
            return filed + " = 0";
        } else if (filterCP.contains("not null")) {
            return filed + " > 0";
        } else {
            String filterField = StringUtils.isEmpty(baseFieldName) ? "number" : baseFieldName;
            qFilter.__setProperty(filterField);
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            if (nests != null) {
                // Nests are cleared and added back so that each nested filter also uses the
                // rewritten property.
                qFilter.clearNests();

                for (QFilter.QFilterNest qFilterNest : nests) {
                    QFilter filter = qFilterNest.getFilter();
                    filter.__setProperty(filterField);
                    qFilter.addFirstNest(filter, qFilterNest.getOp());
                }
            }

            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "id", qFilter.toArray());
            Iterator<DynamicObject> iterator = dynamicObjects.iterator();
            List<String> longs = new ArrayList<>(64);

            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                longs.add(next.getString("id"));
            }

            // With no matching rows, the list gets "0", so the clause becomes "field in (0)"
            // rather than an empty "in ()".
            if (longs.isEmpty()) {
                longs.add("0");
            }

            int size = longs.size();
            if (size > IDBATCHMAXSIZE) {
                throw new KDBizException(new ErrorCode("ReportExtBaseQueryPlugin", String.format(ResManager.loadKDString("实体“%1$s”下的字段“%2$s”在依据过滤条件“%3$s”进行ID查询时数据量超过了最大值%4$s，请调整。", "ReportExtHeadFilterHelper_0", "mpscmm-msplan-report", new Object[0]), entityName, filed, qFilter, IDBATCHMAXSIZE)), new Object[0]);
            } else {
                partSql.append(filed).append(" in (");
                // One id is appended as is, while several are joined with commas and the trailing
                // comma is removed.
                if (size == 1) {
                    partSql.append(longs.get(0));
                } else {
                    for (String aLong : longs) {
                        partSql.append(aLong).append(",");
                    }

                    partSql.deleteCharAt(partSql.length() - 1);
                }

                partSql.append(')');
                return partSql.toString();
            }
        }
    }
}
