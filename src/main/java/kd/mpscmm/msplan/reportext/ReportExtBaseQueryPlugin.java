/*
 * Builds report columns at run time from a configured field set and post-processes the rows that a
 * subclass queries. getColumns takes the framework's columns and loads the field set for the
 * report entity, which comes from getReportEntity or else the "reportentity" custom parameter. It
 * reuses or creates one column per configured entry, then stores a map of basedata columns in the
 * query's custom parameters. query takes the subclass's doQuery result through model conversion, a
 * customization hook, head filtering, dynamic-condition filtering and sorting. Any failure in
 * those steps sets a message on the query parameter and returns an empty one-column result instead
 * of throwing.
 */
package kd.mpscmm.msplan.reportext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BaseUnitqtyProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FlexReportColumn;
import kd.bos.entity.report.MulBasedataReportColumn;
import kd.bos.entity.report.MulComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TimeReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.common.util.ConvertUtils;
import kd.mpscmm.common.util.ReportExtUtils;
import kd.mpscmm.msplan.business.helper.DataSetFilterHelper;
import kd.mpscmm.msplan.business.report.ReportExtHelper;
import kd.mpscmm.msplan.mservice.service.reportext.ReportExtModelService;

/**
 * @Description 报表扩展查询插件
 *              1、根据字段集构建动态列及查询报表数据
 */
public class ReportExtBaseQueryPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(ReportExtBaseQueryPlugin.class);
    /**
     * Separator appended after each entry in the build log and the error text that buildDynColumn
     * collects.
     */
    public static final String SPLITCHAR = "\r\n";

    private static final String NULLVALUE = "";

    /**
     * Custom-parameter key under which setDynamicObjectCache stores the Base64-serialized map of
     * basedata columns to entities.
     */
    private static final String QUERY_CACHE_ENTITYMAP = "querycacheentity";

    /**
     * 获取报表标识
     *
     * @params
     * @return
     */
    public String getReportEntity(ReportQueryParam queryParam) {
        // Default is empty, so getReportFrom falls back to the "reportentity" custom parameter;
        // subclasses return their own report entity here.
        return "";
    }

    /**
     * 获取报表标识
     *
     * @params queryParam
     * @return String
     */
    private String getReportFrom(ReportQueryParam queryParam) {
        // A non-empty value from the subclass wins; the custom parameter is consulted only when
        // this is null or empty.
        String entityNumber = getReportEntity(queryParam);
        if (StringUtils.isEmpty(entityNumber)) {
            // When neither source gives a value, the empty result of getReportEntity is returned
            // unchanged and the model lookup gets that value.
            Object param = queryParam.getCustomParam().get("reportentity");
            if (null != param) {
                entityNumber = param.toString();
            }
        }
        return entityNumber;
    }

    /**
     * 查询主方法
     * 
     * @param param
     *            查询参数,包含了各种设置，排序字段，筛选字段，当前加载的页数，每页记录数，还有单据头过滤条件
     * @param extParam
     *            扩展的参数对象，此对象会在setSum方法，setTarget方法回传回来
     * @return 报表数据
     */
    public DataSet query(ReportQueryParam param, Object extParam) throws Throwable {
        // 默认报表扩展查询方法，返回有值的字段，...
        DataSet dataSet = doQuery(param, extParam);
        // Post-processing runs only on a non-null, non-empty data set; a null from doQuery is
        // returned as null, and an empty set is returned untouched.
        if (dataSet != null && !dataSet.isEmpty()) {
            // 根据模型取值方式查询取值，转换为每个字段的值
            try {
                // Converts each field through the model service using the field-set id; that id is
                // 0 when no field set is found for the report.
                dataSet = dealModelField(dataSet, param);
            } catch (Exception e) {
                logger.error(e);
                // Resolves the field set again only to put its number into the message, so a
                // broken configuration can be located.
                String reportExtModelNumber = getReportExtModelNumber(param);
                String msg = String.format(ResManager.loadKDString("字段集编码为“%1$s”的报表扩展配置解析错误，请检查配置：%2$s。", "ReportExtBaseQueryPlugin_04",
                    "mpscmm-msplan-report", new Object[0]), reportExtModelNumber, e.getMessage());
                // The message travels back on the query parameter and the caller gets an empty
                // result instead of an exception; the same pattern repeats for the two later
                // steps.
                param.setMessage(msg);
                return buildNullResult(param, extParam);
            }
            // 处理二次开发添加的字段结果
            try {
                // Hook for subclasses; it runs after model conversion, so it sees converted field
                // values.
                dataSet = dealDataSetCustomerExt(dataSet);
            } catch (Exception e) {
                logger.error(e);
                String msg =
                    String.format(ResManager.loadKDString("二次开发接口处理发生错误：%1$s。", "ReportExtBaseQueryPlugin_05",
                        "mpscmm-msplan-report", new Object[0]), e.getMessage());
                param.setMessage(msg);
                return buildNullResult(param, extParam);
            }
            // Filtering and sorting come last, so they act on the converted and customized
            // columns.
            try {
                // 处理二次排序及过滤
                dataSet = filterAndSort(dataSet, param);
            } catch (Exception e) {
                logger.error(e);
                String msg =
                    String.format(ResManager.loadKDString("排序及过滤处理发生错误：%1$s。", "ReportExtBaseQueryPlugin_06",
                        "mpscmm-msplan-report", new Object[0]), e.getMessage());
                param.setMessage(msg);
                return buildNullResult(param, extParam);
            }
        }
        return dataSet;
    }

    /**
     * 封装空结果
     *
     * @params param, extParam
     * @return
     */
    private DataSet buildNullResult(ReportQueryParam param, Object extParam) {
        // The result has a single long column "id" and no rows, which gives the report a valid but
        // empty data set after an error.
        Algo algo = Algo.create(this.getClass().getName());
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("id", DateType.LongType)});
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        return builder.build();
    }

    /**
     * 获取报表扩展模型ID
     * 
     * @param queryParam
     * @return Long
     */
    private Long getReportExtModelId(ReportQueryParam queryParam) {
        DynamicObject reportExtModel = getReportExtModel(queryParam);
        // Returns 0 when no field set exists; convertDataSet then receives 0 as the model id.
        return (null == reportExtModel) ? Long.valueOf(0L) : Long.valueOf(reportExtModel.getLong("id"));
    }

    /**
     * 获取报表扩展模型编码
     * 
     * @param queryParam
     * @return String
     */
    private String getReportExtModelNumber(ReportQueryParam queryParam) {
        DynamicObject reportExtModel = getReportExtModel(queryParam);
        // Returns an empty string when no field set exists, so the error message still formats.
        return (null == reportExtModel) ? "" : reportExtModel.getString("number");
    }

    /**
     * 获取报表扩展模型
     * 
     * @param queryParam
     * @return reportextmodel
     */
    private DynamicObject getReportExtModel(ReportQueryParam queryParam) {
        // Each call resolves the report entity and queries the field set again; nothing is kept
        // between calls.
        String reportObj = getReportFrom(queryParam);
        return ReportExtUtils.queryReportExtModel(queryParam, reportObj);
    }

    /**
     * 根据报表扩展模型转换结果集中的字段
     * 
     * @param dataSet
     * @param queryParam
     * @return DataSet
     */
    private DataSet dealModelField(DataSet dataSet, ReportQueryParam queryParam) {
        // Delegates the whole conversion to the model service, keyed by the field-set id from the
        // current query parameter.
        return ReportExtModelService.getInstance().convertDataSet(dataSet, getReportExtModelId(queryParam));
    }

    /**
     * 处理二次开发
     * 
     * @param dataSet
     * @return
     */
    public DataSet dealDataSetCustomerExt(DataSet dataSet) {
        // Default returns the data set unchanged; an override may add or reshape columns, and any
        // exception it throws is turned into a message by query.
        return dataSet;
    }

    /**
     * 报表扩展字段查询,产品自己查询出结果集返回
     * 
     * @param param
     *            查询参数
     * @param extParam
     *            扩展参数
     * @return DataSet
     */
    public DataSet doQuery(ReportQueryParam param, Object extParam) throws Throwable {
        // Default returns null, which makes query return null; subclasses must override this to
        // supply the base rows.
        return null;
    }

    /**
     * 获取报表列,查询的时候会执行此方法
     * 
     * @param reportColumns
     *            列对象,产品可以在reportColumns做修改，比如增加，删除，更新报表字段
     * @return List
     * @throws Throwable
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> reportColumns) throws Throwable {
        // Starts from the columns the framework builds from the report design; buildDynColumn then
        // rewrites this list in place.
        List<AbstractReportColumn> columnList = super.getColumns(reportColumns);
        // The same query parameter carries the report entity in, and carries error messages and
        // the basedata cache map out.
        ReportQueryParam queryParam = getQueryParam();
        // 构建动态报表字段列表
        buildDynColumn(queryParam, columnList);
        // 缓存报表动态字段中的基础资料字段
        setDynamicObjectCache(queryParam, columnList);
        return columnList;
    }

    /**
     * 获取字段集里字段列表,并对其按seq进行排序
     *
     * @params reportext
     * @return
     */
    private DynamicObjectCollection getColumnFields(DynamicObject reportext) {
        // The collection belongs to the loaded field-set object and is sorted in place, so the
        // column order follows each entry's "seq" value.
        DynamicObjectCollection coll = reportext.getDynamicObjectCollection("columnentryentity");
        // With zero or one entry there is nothing to order, so the sort is skipped.
        if (coll.size() > 1) {
            coll.sort(Comparator.comparing((o) -> o.getInt("seq")));
        }
        return coll;
    }

    /**
     * 根据字段集配置构建动态字段信息
     * 
     * @params queryParam 查询参数
     * @return 构造完后的列集
     */
    private void buildDynColumn(ReportQueryParam queryParam, List<AbstractReportColumn> columnList) {
        // 获取报表扩展模型
        DynamicObject reportExtModelObj = getReportExtModel(queryParam);
        // Without a field set the framework columns are left exactly as they are; getColumns still
        // stores the basedata map afterwards.
        if (reportExtModelObj == null) {
            return;
        }
        // 从缓存读取完整的字段集
        DynamicObject reportExtModel = getReportExtModelFromCache(reportExtModelObj.getLong("id"));

        // Start time for the duration logged on both exit paths.
        long starttime = System.currentTimeMillis();

        // 字段集实体中，需要对列信息按顺序读取构建
        DynamicObjectCollection fieldsColl = getColumnFields(reportExtModel);
        // The model number is logged with the entry count so the build can be traced per field
        // set.
        String modelNumber = reportExtModel.getString("number");
        logger.info("-------ReportExtBaseQueryPlugin---------reortExtModel.number=" + modelNumber + ",fieldsColl.size="
            + fieldsColl.size());

        // 获取基础报表字段列表
        Map<String, ReportColumn> existColumnMap = getExistsColumnMap(columnList);

        // 用于返回
        List<AbstractReportColumn> retColumnList = new ArrayList<>(16);
        // 用于在循环结束之后检查已存在的字段是否需要被隐藏
        Set<String> displayFieldNumberSet = new HashSet<>(64);
        // 用于记录日志信息及异常信息
        StringBuilder errorStr = new StringBuilder();
        // Build log; the header always makes it non-empty, so it is always written to the log on
        // the normal exit path.
        StringBuilder buildStr = new StringBuilder();
        buildStr.append("reortExtModel:").append(modelNumber).append(SPLITCHAR);
        // Entries arrive in "seq" order and retColumnList is filled in that same order, which
        // becomes the final column order.
        for (DynamicObject entry : fieldsColl) {
            // 要显示的字段
            String fieldNumber = entry.getString("fieldnumber");
            String captionName = entry.getString("fieldname");
            // Hidden entries still produce a column, but they are never added to the display set
            // below.
            boolean fieldunvisible = entry.getBoolean("fieldunvisible");
            boolean isShowSummary = entry.getBoolean("showsummary");
            String fieldParam = entry.getString("fieldparam_tag");
            // Entries without parameters are skipped entirely, so no column is produced for them;
            // an existing column with that key is hidden after the loop and dropped from the list.
            if (fieldParam == null || "".equals(fieldParam) || "{}".equals(fieldParam)) {
                buildStr.append("fieldParam is null,continue :").append(fieldNumber).append(SPLITCHAR);
                continue;
            }
            // Only visible entries are recorded; a reused column whose entry is hidden is not
            // hidden inside the loop but by the hiding pass after it.
            if (!fieldunvisible) {
                displayFieldNumberSet.add(fieldNumber);
            }
            try {
                // Malformed JSON throws here and lands in the catch, which stops the whole build.
                JSONObject fieldParamjson = JSON.parseObject(fieldParam);
                // The builders read the key and caption from the JSON, and getFieldKey uses
                // "fieldnumer" when no entity property is passed.
                fieldParamjson.put("fieldnumer", fieldNumber);
                fieldParamjson.put("fieldname", captionName);
                // 如果之前字段集存在过相同的字段时，更新标题名称及关键属性即可
                ReportColumn addReportColumn = null;
                // Framework columns are matched by field key, so a field-set entry with the same
                // key reuses the designed column instead of creating a new one.
                ReportColumn existsColumn = existColumnMap.get(fieldNumber);
                if (null != existsColumn) {
                    // The caption always comes from the field set, overriding the designed
                    // caption.
                    existsColumn.setCaption(new LocaleString(captionName));
                    // 更新其关键属性
                    resetExistsColumnProp(existsColumn, fieldParamjson, isShowSummary);
                    // The reused column keeps its designed type and gets only the properties
                    // resetExistsColumnProp changes; hiding is left to the pass after the loop.
                    retColumnList.add(existsColumn);
                    continue;
                }
                // 未存在时，根据生成规则创建
                addReportColumn = genColumnByFieldParam(fieldParamjson);
                // A null column means the entry had an empty or unknown field type; such an entry
                // is silently left out of the report.
                if (null != addReportColumn) {
                    // 设置不启用时隐藏信息
                    if (fieldunvisible) {
                        // Newly created columns are hidden here directly, because the hiding pass
                        // after the loop covers only existing columns.
                        addReportColumn.setHide(true);
                        buildStr.append("fieldNumber:").append(fieldNumber).append(" setHide = true.")
                            .append(SPLITCHAR);
                    }
                    // Sets the caption for every new column; for type H this repeats what
                    // genBaseDataPropColumn already set.
                    addReportColumn.setCaption(new LocaleString(captionName));
                    // 设置是否合计信息
                    if (addReportColumn instanceof DecimalReportColumn) {
                        ((DecimalReportColumn)addReportColumn).setSummary(isShowSummary ? 1 : 0);
                    }
                    // Only columns added to retColumnList survive, because columnList is replaced
                    // with this list at the end.
                    retColumnList.add(addReportColumn);
                }
            } catch (Exception e) {
                // The exception is logged in full, while the user message carries only the short
                // text from getSimpleExceptionString.
                logger.error(e);
                String error = getSimpleExceptionString(e);
                errorStr
                    .append(String
                        .format(ResManager.loadKDString("字段“%1$s”%2$s在构建报表列时发生错误：%3$s。", "ReportExtBaseQueryPlugin_02",
                            "mpscmm-msplan-report", new Object[0]), fieldNumber, captionName, error))
                    .append(SPLITCHAR);
                // The first failing entry stops the loop, so later entries are never processed and
                // the message names only that one field.
                break;
            }
        }
        // On error the method returns before replacing columnList, so the framework columns stay,
        // though any reused columns processed earlier already carry their new captions and
        // properties.
        if (null != errorStr && errorStr.length() > 0) {
            // 如果有异常信息处理
            queryParam.setMessage(errorStr.toString());
            // The duration is logged on the error path too; the build log is not written on this
            // path.
            long enddate = System.currentTimeMillis() - starttime;
            logger.info("mpscmm-msplan-ReportExtBaseQueryPlugin,build dynamic column allCost:" + enddate + "ms");
            return;
        }
        // 对于已存在但当前字段集不显示的字段，设置隐藏
        if (!existColumnMap.isEmpty()) {
            for (Map.Entry<String, ReportColumn> existsMap : existColumnMap.entrySet()) {
                String fieldNumber = existsMap.getKey();
                ReportColumn reportColumn = existsMap.getValue();
                // 已经不启用或当前选择的字段列表中不存在
                if (!reportColumn.isHide() && !displayFieldNumberSet.contains(fieldNumber)) {
                    reportColumn.setHide(true);
                    buildStr.append("fieldNumber:").append(fieldNumber).append(" setHide = true.").append(SPLITCHAR);
                }
            }
        }
        // The list is cleared and refilled rather than reassigned, because getColumns returns this
        // same list object; designed columns not in the field set drop out here.
        columnList.clear();
        columnList.addAll(retColumnList);
        // The header appended before the loop makes this always true, so the log is always
        // written.
        if (null != buildStr && buildStr.length() > 0) {
            logger.info(buildStr.toString());
        }
        long enddate = System.currentTimeMillis() - starttime;
        logger.info("mpscmm-msplan-ReportExtBaseQueryPlugin,build dynamic column allCost:" + enddate + "ms");
    }

    // 获取基础资料字段对应显示字段
    private String getDisplayProp(BasedataProp prop, JSONObject fieldParamjson) {
        // Precedence is the configured "displayprop", then the property's own display property,
        // then "name".
        String displayProp = "";
        if (fieldParamjson.containsKey("displayprop")) {
            displayProp = fieldParamjson.getString("displayprop");
        }
        // The property default is used only when the configuration gives no value or an empty one.
        if (prop != null && StringUtils.isEmpty(displayProp)) {
            displayProp = prop.getDisplayProp();
        }
        // For example, with no configured value and no property, the column displays "name".
        return StringUtils.isEmpty(displayProp) ? "name" : displayProp;
    }

    /**
     * 获取字段Key
     * 
     * @param prop
     * @param fieldParamjson
     * @return String
     */
    private String getFieldKey(IDataEntityProperty prop, JSONObject fieldParamjson) {
        // With an entity property, its name is the key; otherwise the "fieldnumer" value copied in
        // by buildDynColumn is used.
        return (null == prop) ? fieldParamjson.getString("fieldnumer") : prop.getName();
    }

    /**
     * 构建基础资料类型列
     * 
     * @params prop,fieldParamjson
     * @return
     */
    private ReportColumn genBaseDataColumn(BasedataProp prop, JSONObject fieldParamjson) {
        String fieldKey = getFieldKey(prop, fieldParamjson);
        // The basedata entity comes from the property, or from the configured "entityobject" when
        // built from the field set alone.
        String entityId = (null == prop) ? fieldParamjson.getString("entityobject") : prop.getBaseEntityId();
        ReportColumn column = ReportColumn.createBaseDataColumn(fieldKey, entityId);
        // The display property follows the precedence in getDisplayProp.
        column.setDisplayProp(getDisplayProp(prop, fieldParamjson));
        // Property-specific settings apply only when an entity property is passed; callers in this
        // class always pass null.
        if (prop != null) {
            column.setFieldProperty(prop);
            // 设置基础资料的字段类型,支持根据字段类型设置样式
            if (prop instanceof UnitProp) {
                // Unit and currency basedata get their own field types so style can depend on
                // them.
                column.setFieldType("unit");
            }
            if (prop instanceof CurrencyProp) {
                column.setFieldType("currency");
            }
        }
        return column;
    }

    /**
     * 构建基础资料类型子属性列
     * 
     * @param fieldParamjson
     * @return
     */
    public ReportColumn genBaseDataPropColumn(JSONObject fieldParamjson) {
        // Type H builds a column that shows one property of a referenced basedata column, named by
        // "refbasedataprop" and "displayprop".
        String fieldKey = fieldParamjson.getString("fieldnumer");
        String refBasedataProp = fieldParamjson.getString("refbasedataprop");
        String displayProp = fieldParamjson.getString("displayprop");
        ReportColumn column = ReportColumn.createBaseDataPropColumn(fieldKey, refBasedataProp, displayProp);
        // The caption is set here because this builder is public and may be called without
        // buildDynColumn setting it afterwards.
        column.setCaption(new LocaleString(fieldParamjson.getString("fieldname")));
        return column;
    }

    /**
     * 构建金额类型列
     * 
     * @params prop,fieldParamjson
     * @return
     */
    private ReportColumn genAmountColumn(AmountProp prop, JSONObject fieldParamjson) {
        // 金额类似同浮点类型，只是多了货币字段
        DecimalReportColumn column = genDecimalColumn(prop, fieldParamjson);
        // Overrides the "decimal" type that genDecimalColumn set.
        column.setFieldType("amount");
        // The currency field comes only from the property's control property; when built from the
        // field set alone no currency field is set.
        if (prop != null && prop.getControlPropName() != null) {
            column.setCurrencyField(prop.getControlPropName());
        }
        return column;
    }

    /**
     * 构建价格类型列
     * 
     * @params prop,fieldParamjson
     * @return
     */
    private ReportColumn genPriceColumn(PriceProp prop, JSONObject fieldParamjson) {
        // 价格属性同float属性，只是多了货币字段
        DecimalReportColumn column = genDecimalColumn(prop, fieldParamjson);
        // Overrides the "decimal" type; the currency link follows the same rule as for amounts.
        column.setFieldType("price");
        if (prop != null && prop.getControlPropName() != null) {
            column.setCurrencyField(prop.getControlPropName());
        }
        return column;
    }

    /**
     * 构建数量类型列
     * 
     * @params prop,fieldParamjson
     * @return
     */
    private ReportColumn genQtyColumn(QtyProp prop, JSONObject fieldParamjson) {
        // Scale and zero display come from genDecimalColumn before the quantity-specific settings
        // are applied.
        DecimalReportColumn column = genDecimalColumn(prop, fieldParamjson);
        // A configured "measureunitfield" wins; otherwise the property's related unit is used, or
        // empty when there is no property.
        String unitField = getMeasureUnitField(prop, fieldParamjson);
        // An empty unit field is not applied, so the column keeps no unit link.
        if (!StringUtils.isEmpty(unitField)) {
            column.setMeasureUnitField(unitField);
        }
        // Overrides the "decimal" type that genDecimalColumn set.
        column.setFieldType("qty");
        return column;
    }

    /**
     * 构建浮点类型列
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private DecimalReportColumn genDecimalColumn(DecimalProp prop, JSONObject fieldParamjson) {
        // Shared base for decimal, amount, price, quantity and base-unit quantity columns; callers
        // change the field type afterwards.
        DecimalReportColumn column = new DecimalReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            // The property is optional; the configuration alone is enough to build the column.
            column.setFieldProperty(prop);
        }
        // 是否隐藏小数位末尾的0，false：按指定位数显示
        column.setNoDisplayScaleZero(false);
        // 值为0时是否显示
        column.setZeroShow(getIsZeroShow(prop, fieldParamjson));
        // 设置浮点位数
        column.setScale(getScale(prop, fieldParamjson));
        // Default type; the amount, price, qty and baseunitqty builders overwrite it.
        column.setFieldType("decimal");
        return column;
    }

    /**
     * 构建日期时间类型列
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private ReportColumn genDateTimeColumn(DateTimeProp prop, JSONObject fieldParamjson) {
        // Builds date-time columns whose display format is chosen by getDateTimeFormatMask.
        DateTimeReportColumn column = new DateTimeReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        column.setFieldType("date");
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        // With a null property the mask depends only on "dateformatmask" or the default.
        column.setMask(getDateTimeFormatMask(prop, fieldParamjson));
        return column;
    }

    private ReportColumn genTimeColumn(TimeProp prop, JSONObject fieldParamjson) {
        // Time columns carry only key, type and optional property; no mask is set.
        TimeReportColumn column = new TimeReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        column.setFieldType("time");
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        return column;
    }

    /**
     * 获取日期时间的格式
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private String getDateTimeFormatMask(DateTimeProp prop, JSONObject fieldParamjson) {
        // Default mask used when neither the configuration nor the property gives one.
        String defMask = "yyyy-MM-dd HH:mm:ss";
        // A present "dateformatmask" key decides on its own, ahead of the property's mask.
        if (fieldParamjson != null && fieldParamjson.containsKey("dateformatmask")) {
            String type = fieldParamjson.getString("dateformatmask");
            // "A" means the full date and time; any other value, including an empty one, gives
            // date only, for example "B" gives "yyyy-MM-dd".
            return "A".equals(type) ? defMask : "yyyy-MM-dd";
        }
        // Without the configuration key, the property's mask wins when non-empty, otherwise the
        // default applies.
        return (prop != null && !StringUtils.isEmpty(prop.getMask())) ? prop.getMask() : defMask;
    }

    /**
     * 构建多选类型
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private ReportColumn genMulComboReportColumn(MulComboProp prop, JSONObject fieldParamjson) {
        // Multi-select combo columns get only a key and the optional property.
        MulComboReportColumn column = new MulComboReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        return column;
    }

    /**
     * 构建多选基础资料类型
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private ReportColumn genMulBasedataReportColumn(MulBasedataProp prop, JSONObject fieldParamjson) {
        // Multi-select basedata columns get only a key and the optional property.
        MulBasedataReportColumn column = new MulBasedataReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        return column;
    }

    /**
     * 构建辅助属性类型
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private ReportColumn genFlexReportColumn(MulBasedataProp prop, JSONObject fieldParamjson) {
        // Builds a flex column from a multi-select basedata property, with only a key and the
        // optional property.
        FlexReportColumn column = new FlexReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            column.setFieldProperty(prop);
        }
        return column;
    }

    /**
     * 构建大整型类型列
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private ReportColumn genBigIntColumn(BigIntProp prop, JSONObject fieldParamjson) {
        // Uses the "bigint" type, the same one genLongColumn uses.
        ReportColumn column = genCommonColumn(prop, fieldParamjson, "bigint");
        // Zero display follows the precedence in getIsZeroShow.
        column.setZeroShow(getIsZeroShow(prop, fieldParamjson));
        return column;
    }

    private boolean getIsZeroShow(IDataEntityProperty prop, JSONObject fieldParamjson) {
        // A configured "zeroshow" value wins over any property setting.
        if (fieldParamjson != null && fieldParamjson.containsKey("zeroshow")) {
            return fieldParamjson.getBooleanValue("zeroshow");
        }
        // Decimal and long properties carry their own zero-display setting.
        if (prop instanceof DecimalProp) {
            return ((DecimalProp)prop).isZeroShow();
        }
        if (prop instanceof LongProp) {
            return ((LongProp)prop).isZeroShow();
        }
        // Without configuration or a matching property, zero values are not shown.
        return Boolean.FALSE;
    }

    /**
     * 获取浮点精度
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private int getScale(DecimalProp prop, JSONObject fieldParamjson) {
        // A configured "bigdecimalscale" wins; for example, a value of 4 gives four decimal
        // places.
        if (fieldParamjson != null && fieldParamjson.containsKey("bigdecimalscale")) {
            return fieldParamjson.getInteger("bigdecimalscale");
        }
        // Without configuration the property's scale is used, or 0 with no property, which shows
        // whole numbers.
        return (prop != null) ? prop.getScale() : 0;
    }

    /**
     * 获取计量单位
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private String getMeasureUnitField(QtyProp prop, JSONObject fieldParamjson) {
        // A present "measureunitfield" key wins, even when its value is empty.
        if (fieldParamjson != null && fieldParamjson.containsKey("measureunitfield")) {
            return fieldParamjson.getString("measureunitfield");
        }
        // Falls back to the property's related unit, or an empty string with no property.
        return (prop != null) ? prop.getRelatedUnit() : "";
    }

    /**
     * 构建布尔类型列
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private ReportColumn genBooleanColumn(BooleanProp prop, JSONObject fieldParamjson) {
        // Boolean fields are shown as checkbox columns.
        ReportColumn column = genCommonColumn(prop, fieldParamjson, "checkbox");
        // 0或不填：默认，这里全部支持是否
        column.setCheckBoxReportShowStyle(0);
        return column;
    }

    /**
     * 计量单位转换数量类型列
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private ReportColumn genBaseUnitqtyColumn(BaseUnitqtyProp prop, JSONObject fieldParamjson) {
        // Base-unit quantities reuse the decimal settings and then set their own field type.
        DecimalReportColumn column = genDecimalColumn(prop, fieldParamjson);
        column.setFieldType("baseunitqty");
        // Unlike genQtyColumn, the unit field is set even when empty.
        column.setMeasureUnitField(getMeasureUnitField(prop, fieldParamjson));
        // 设置居右
        ColumnStyle columnStyle = new ColumnStyle();
        // Right alignment is set explicitly through a column style.
        columnStyle.setTextAlign("right");
        column.setStyle(columnStyle);
        return column;
    }

    /**
     * 构建文本类型
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private ReportColumn genTextColumn(TextProp prop, JSONObject fieldParamjson) {
        // Text columns need only key, type and optional property.
        return genCommonColumn(prop, fieldParamjson, "text");
    }

    /**
     * 构建单选类型列
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private ReportColumn genCombColumn(ComboProp prop, JSONObject fieldParamjson) {
        // Single-select columns carry their option list, built from configuration or from the
        // property.
        ComboReportColumn column = new ComboReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));

        // 下拉选项值：未传入字段属性时使用字段集中配置的选项值，否则使用字段属性的选项值
        // 去除重复的下拉选项值
        List<ValueMapItem> addItemList = new ArrayList<>(16);
        // Tracks option values already added, so only the first option with a given value is kept.
        Set<String> valueSet = new HashSet<>(16);
        // Without a property, the options come from the configured "statusentryentity" array.
        if (null == prop) {
            JSONArray js = fieldParamjson.getJSONArray("statusentryentity");
            for (int i = 0; i < js.size(); i++) {
                JSONObject item = js.getJSONObject(i);
                // For example, configured values "1", "1", "2" produce two options, and the first
                // caption for "1" is kept.
                if (valueSet.add(item.getString("combstatusvalue"))) {
                    ValueMapItem vi = new ValueMapItem(null, item.getString("combstatusvalue"),
                        new LocaleString(item.getString("combstatusname")));
                    addItemList.add(vi);
                }
            }
        } else {
            // With a property, its own options are used, skipping null items and repeated values.
            List<ValueMapItem> itemList = prop.getComboItems();
            for (ValueMapItem vi : itemList) {
                if (vi != null && valueSet.add(vi.getValue())) {
                    addItemList.add(vi);
                }
            }
        }
        column.setComboItems(addItemList);
        // Combo columns always display "name".
        column.setDisplayProp("name");
        column.setFieldType("combofield");
        return column;
    }

    /**
     * 构建整型
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private ReportColumn genIntegerColumn(IntegerProp prop, JSONObject fieldParamjson) {
        // Integer columns use the "integer" type and the usual zero-display precedence.
        ReportColumn column = genCommonColumn(prop, fieldParamjson, "integer");
        column.setZeroShow(getIsZeroShow(prop, fieldParamjson));
        return column;
    }

    /**
     * 构建长整型
     * 
     * @params prop, fieldParamjson
     * @return
     */
    private ReportColumn genLongColumn(LongProp prop, JSONObject fieldParamjson) {
        // Long columns share the "bigint" type with genBigIntColumn.
        ReportColumn column = genCommonColumn(prop, fieldParamjson, "bigint");
        column.setZeroShow(getIsZeroShow(prop, fieldParamjson));
        return column;
    }

    /**
     * 构建通用类型
     * 
     * @params prop, fieldParamjson, fieldtype
     * @return
     */
    private ReportColumn genCommonColumn(IDataEntityProperty prop, JSONObject fieldParamjson, String fieldType) {
        // Shared base for the text, boolean, integer, long and big-integer builders.
        ReportColumn column = new ReportColumn();
        column.setFieldKey(getFieldKey(prop, fieldParamjson));
        if (prop != null) {
            // The property is cast to DynamicProperty because setFieldProperty is called with that
            // type here.
            column.setFieldProperty((DynamicProperty)prop);
        }
        column.setFieldType(fieldType);
        return column;
    }

    /**
     * 根据字段类型创建
     * 
     * @params fieldParamjson
     * @return
     */
    private ReportColumn genColumnByFieldParam(JSONObject fieldParamjson) {
        // 根据字段类型及参数创建字段明细
        ReportColumn column = null;
        // The one-letter type code comes from the field-set configuration; an empty code returns
        // null and the entry is left out.
        String fieldType = fieldParamjson.getString("fieldtype");
        if (StringUtils.isEmpty(fieldType)) {
            return column;
        }
        switch (fieldType) {
            case "A":
                column = genTextColumn(null, fieldParamjson);
                break;
            case "B":
                // Type B becomes a quantity column only when a non-empty "measureunitfield" is
                // configured; otherwise it is a plain decimal.
                if (isQtyField(fieldParamjson)) {
                    column = genQtyColumn(null, fieldParamjson);
                } else {
                    column = genDecimalColumn(null, fieldParamjson);
                }
                break;
            case "C":
                column = genBooleanColumn(null, fieldParamjson);
                break;
            case "D":
                column = genIntegerColumn(null, fieldParamjson);
                break;
            case "E":
                column = genDateTimeColumn(null, fieldParamjson);
                break;
            case "F":
                column = genCombColumn(null, fieldParamjson);
                break;
            case "G":
                // Every builder here gets a null property, so all settings come from the
                // configuration JSON.
                column = genBaseDataColumn(null, fieldParamjson);
                break;
            case "H":
                column = genBaseDataPropColumn(fieldParamjson);
                break;
            case "I":
                column = genLongColumn(null, fieldParamjson);
                break;
        }
        return column;
    }

    /**
     * 从缓存中获取指定字段集
     * 
     * @param reportExtModelId
     * @return DynamicObject
     */
    private DynamicObject getReportExtModelFromCache(Long reportExtModelId) {
        // Loads the complete field set through the platform cache by id, so the entry collection
        // is available for getColumnFields.
        return BusinessDataServiceHelper.loadSingleFromCache(reportExtModelId, "msplan_reportextmodel");
    }

    /**
     * 构建基础报表中已存在的字段属性MAP
     * 
     * @params columnList
     * @return
     */
    private Map<String, ReportColumn> getExistsColumnMap(List<AbstractReportColumn> columnList) {
        // 记录基础报表中已存在的字段属性MAP
        Map<String, ReportColumn> existColumnMap = new HashMap<>(16);
        // Only ReportColumn instances are indexed; other column kinds can never be matched and
        // reused by buildDynColumn.
        if (!columnList.isEmpty()) {
            for (int i = 0; i < columnList.size(); i++) {
                Object columnObj = columnList.get(i);
                if (columnObj instanceof ReportColumn) {
                    ReportColumn existColumn = (ReportColumn)columnObj;
                    // Keyed by field key; if two columns share a key, the later one in the list is
                    // kept.
                    existColumnMap.put(existColumn.getFieldKey(), existColumn);
                }
            }
        }
        return existColumnMap;
    }

    /**
     * 设置基础资料字段的缓存
     * 
     * @param queryParam
     * @param columnList
     */
    private void setDynamicObjectCache(ReportQueryParam queryParam, List<AbstractReportColumn> columnList) {
        // Runs after buildDynColumn, so the map reflects the final list including the dynamic
        // basedata columns.
        Map<String, String> entityMap = getDynamicObjectEntityMap(queryParam, columnList);
        // The map is stored as a Base64 string, so whatever reads it from the custom parameters
        // must deserialize it the same way.
        String entityMapStr = SerializationUtils.serializeToBase64(entityMap);
        queryParam.getCustomParam().put(QUERY_CACHE_ENTITYMAP, entityMapStr);
    }

    /**
     * 获取动态报表中所有基础类型列与实体对应的MAP
     * 
     * @param columnList
     * @return Map<String, String>
     */
    private Map<String, String> getDynamicObjectEntityMap(ReportQueryParam queryParam,
        List<AbstractReportColumn> columnList) {
        // For each basedata column with an entity, two entries are written.
        Map<String, String> entityMap = new HashMap<>(16);
        if (!columnList.isEmpty()) {
            for (int i = 0; i < columnList.size(); i++) {
                Object columnObj = columnList.get(i);
                if (columnObj instanceof ReportColumn) {
                    ReportColumn existColumn = (ReportColumn)columnObj;
                    // Matches the basedata field type without regard to case; other columns add
                    // nothing.
                    if ("basedata".equalsIgnoreCase(existColumn.getFieldType())) {
                        String entityId = existColumn.getEntityId();
                        // Columns without an entity id add nothing.
                        if (!StringUtils.isEmpty(entityId)) {
                            // For example, field key "k" with entity "E" gives "k_entity" mapped
                            // to "E" and "k_field" mapped to "number".
                            entityMap.put(existColumn.getFieldKey() + "_entity", entityId);
                            entityMap.put(existColumn.getFieldKey() + "_field", "number");
                        }
                    }
                }
            }
        }
        // 提供一个接口，二次开发可在后期添加其它基础资料字段的缓存
        setDefaultBaseDataMap(entityMap, getReportEntity(queryParam));
        return entityMap;
    }

    /**
     * 提供个方法，用于接入开发预留默认基础资料缓存结果
     * 
     * @param entityMap
     * @param reportEntity
     */
    public void setDefaultBaseDataMap(Map<String, String> entityMap, String reportEntity) {}

    /**
     * 获取异常的简易信息
     * 
     * @param ex
     * @return String
     */
    private String getSimpleExceptionString(Exception ex) {
        // The message alone is used when present, which keeps error text short.
        String msg = ex.getMessage();
        // 如果异常信息为空时，取异常栈信息
        if (StringUtils.isEmpty(msg)) {
            // An empty message falls back to the stack trace text, so the user still sees
            // something.
            msg = ExceptionUtils.getExceptionStackTraceMessage(ex);
        }
        return msg;
    }

    /**
     * 根据表头过滤条件过滤并排序数据
     * 
     * @param dataSet
     * @param queryParam
     * @return
     */
    private DataSet filterAndSort(DataSet dataSet, ReportQueryParam queryParam) {
        // The head filter runs first, then the dynamic condition, then sorting, so the sort works
        // only on rows that passed both filters.
        dataSet = ReportExtHeadFilterHelper.setHeadFilter(queryParam, dataSet);
        dataSet = filterByFilterCondition(queryParam, dataSet);
        return sortData(dataSet, queryParam);
    }

    /**
     * 虚拟字段过滤
     * 
     * @params queryParam, dataset
     * @return
     */
    private DataSet filterByFilterCondition(ReportQueryParam queryParam, DataSet dataSet) {
        // Both the filter condition and the configuration id are read from the query's custom
        // parameters.
        Map<String, Object> customParam = queryParam.getCustomParam();
        String condition = ConvertUtils.toString(customParam.get("dynamicFilterCondition"));
        // With no condition, rows pass through unchanged and no configuration is loaded.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(condition)) {
            return dataSet;
        }
        // The condition is stored as JSON and turned back into a FilterCondition.
        FilterCondition filterCondition =
            SerializationUtils.fromJsonString(condition, FilterCondition.class);
        Long reportModelConfigId = ConvertUtils.toLong(customParam.get("reportModelConfigId"));
        // The filter needs an entity type built from the report model configuration so it can
        // resolve the field names in the condition.
        DynamicObject reportModelConfig = ReportExtHelper.getReportModelConfig(reportModelConfigId);
        MainEntityType mainEntityType = ReportExtHelper.createMainEntityType(reportModelConfig);
        return DataSetFilterHelper.filterByFilterCondition(dataSet, filterCondition, mainEntityType);
    }

    /**
     * 排序
     * 
     * @params dataSet, param
     * @return
     */
    private DataSet sortData(DataSet dataSet, ReportQueryParam queryParam) {
        // The sort information is passed as one order-by expression; without it the row order is
        // kept.
        if (null != queryParam.getSortInfo()) {
            return dataSet.orderBy(new String[] {queryParam.getSortInfo()});
        }
        return dataSet;
    }

    /**
     * 判断是否为数量类型字段
     * 
     * @params fieldParamjson
     * @return
     */
    private boolean isQtyField(JSONObject fieldParamjson) {
        // True only for type B with a non-empty "measureunitfield"; genColumnByFieldParam and
        // resetExistsColumnProp both decide quantity handling by this.
        return ("B".equals(fieldParamjson.getString("fieldtype"))
            && fieldParamjson.containsKey("measureunitfield")
            && !StringUtils.isEmpty(fieldParamjson.getString("measureunitfield")));
    }

    /**
     * 更新报表中已存在的动态列属性信息
     * 
     * @params existsColumn, fieldParamjson, isShowSummary
     * @return
     */
    private void resetExistsColumnProp(ReportColumn existsColumn, JSONObject fieldParamjson, boolean isShowSummary) {
        // Without a "fieldtype" key nothing type-specific is changed, but the summary flag is
        // still applied.
        if (fieldParamjson != null && fieldParamjson.containsKey("fieldtype")) {
            String fieldType = fieldParamjson.getString("fieldtype");
            switch (fieldType) {
                case "A":
                    // 仅标题及必要属性调整即可
                    break;
                // Decimal settings come only from the configuration, since no property is passed;
                // for example, with no "bigdecimalscale" the scale becomes 0 and zero values are
                // hidden.
                case "B":
                    if (isQtyField(fieldParamjson)) {
                        // The unit link is replaced only when a non-empty unit field is
                        // configured, so an existing link is otherwise kept.
                        String unitField = getMeasureUnitField(null, fieldParamjson);
                        if (!StringUtils.isEmpty(unitField)) {
                            existsColumn.setMeasureUnitField(unitField);
                        }
                    }
                    existsColumn.setZeroShow(getIsZeroShow(null, fieldParamjson));
                    existsColumn.setScale(getScale(null, fieldParamjson));
                    break;
                case "C":
                    break;
                case "D":
                    break;
                // The cast expects the reused column to be a DateTimeReportColumn; an exception
                // here is caught and reported by buildDynColumn.
                case "E":
                    ((DateTimeReportColumn)existsColumn).setMask(getDateTimeFormatMask(null, fieldParamjson));
                    break;
                case "F":
                    break;
                case "G":
                    // Only the display property changes for reused basedata columns, using the
                    // configured value or "name".
                    existsColumn.setDisplayProp(getDisplayProp(null, fieldParamjson));
                    break;
                case "H":
                    break;
                // The other codes change nothing beyond the caption that buildDynColumn already
                // set and the summary flag applied next.
                default:
                    break;
            }
        }
        // 合计属性值调整
        if (existsColumn instanceof DecimalReportColumn) {
            ((DecimalReportColumn)existsColumn).setSummary(isShowSummary ? 1 : 0);
        }
    }

}
