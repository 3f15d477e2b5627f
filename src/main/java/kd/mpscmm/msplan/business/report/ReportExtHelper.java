/*
 * Builds a runtime entity type from cached report extension model configurations, and picks which
 * configuration applies to a report. getReportModelConfig(formId, function) loads
 * msplan_reportextmodel records for the report form that have status C and enable 1, then hands
 * them to matchReportModelConfig, which uses the caller's function to read the current value of
 * each record's range field. createMainEntityType walks the chosen configuration's column entries
 * and adds one property for each filter column whose JSON parameters name a known field type. Both
 * loaders share the select list from getSelectFields, so the configuration they return carries the
 * columns createMainEntityType reads.
 */
package kd.mpscmm.msplan.business.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.util.ConvertUtils;

public class ReportExtHelper {

    /**
     * Name given to every entity type built by createMainEntityType, so all generated types share
     * it.
     */
    private static final String DYNAMIC_ENTITY_NUMBER = "dynamicmainentity";

    /**
     * 创建主实体类型
     *
     * @param reportModelConfig 单据模型配置数据包
     * @return MainEntityType实例
     */
    public static MainEntityType createMainEntityType(final DynamicObject reportModelConfig) {
        MainEntityType mainEntityType = new MainEntityType();
        mainEntityType.setName(DYNAMIC_ENTITY_NUMBER);

        DynamicObjectCollection entryEntities = reportModelConfig.getDynamicObjectCollection("columnentryentity");
        for (DynamicObject entryEntity : entryEntities) {
            // Column entries whose isfilterfield flag is false are skipped, so only filter columns
            // become properties.
            boolean isFilterField = entryEntity.getBoolean("isfilterfield");
            if (!isFilterField) {
                continue;
            }

            // 字段参数配置
            String configJson = entryEntity.getString("fieldparam_tag");
            // fieldparam_tag holds a JSON object, and its fieldtype key selects the creator; when
            // FieldType.get gives null the column is skipped.
            Map<String, Object> configMap = SerializationUtils.fromJsonString(configJson, Map.class);
            FieldType fieldType = FieldType.get(ConvertUtils.toString(configMap.get("fieldtype")));
            // 不是筛选字段类型
            if (fieldType == null) {
                continue;
            }

            String number = entryEntity.getString("fieldnumber");
            String name = entryEntity.getString("fieldname");
            // The column's fieldnumber becomes the property id and fieldname its display name;
            // type-specific settings are added below before each creator is built.
            DynamicFieldBo dynamicFieldBo = new DynamicFieldBo();
            dynamicFieldBo.setId(number);
            dynamicFieldBo.setName(name);

            DynamicFieldCreator dynamicFieldCreator = null;
            switch (fieldType) {
                case TEXT:
                    dynamicFieldCreator = new TextDynamicFieldCreator(dynamicFieldBo);
                    break;
                case BASEDATA:
                    // Base data columns also take refprop and entityobject from the JSON, set on
                    // the bo before the creator is constructed.
                    dynamicFieldBo.setRefProp(ConvertUtils.toString(configMap.get("refprop")));
                    dynamicFieldBo.setBaseEntityId(ConvertUtils.toString(configMap.get("entityobject")));
                    dynamicFieldCreator = new BaseDataDynamicFieldCreator(dynamicFieldBo);
                    break;
                case DECIMAL:
                    dynamicFieldCreator = new DecimalDynamicFieldCreator(dynamicFieldBo);
                    break;
                case COMBO:
                    List<ComboItem> comboItems = new ArrayList<>(10);
                    // statusentryentity is a list of maps, and each map's list index becomes the
                    // ComboItem sequence, e.g. the third map gets sequence 2.
                    List<Map<String, Object>> comboItemMapList = (List<Map<String, Object>>)configMap.get("statusentryentity");
                    int comboItemMapListSize = comboItemMapList.size();
                    for (int i = 0; i < comboItemMapListSize; i++) {
                        Map<String, Object> comboItemMap = comboItemMapList.get(i);
                        String itemName = ConvertUtils.toString(comboItemMap.get("combstatusname"));
                        String itemValue = ConvertUtils.toString(comboItemMap.get("combstatusvalue"));
                        comboItems.add(new ComboItem(i, new LocaleString(itemName), itemValue));
                    }
                    dynamicFieldBo.setComboItems(comboItems);
                    dynamicFieldCreator = new ComboDynamicFieldCreator(dynamicFieldBo);
                    break;
                case DATE:
                    String dateType = ConvertUtils.toString(configMap.get("dateformatmask"));
                    // Only the mask value "B" gives a date-only property; any other mask,
                    // including a missing one, gives a date-time property.
                    if ("B".equals(dateType)) {
                        dynamicFieldCreator = new DateDynamicFieldCreator(dynamicFieldBo);
                    } else {
                        dynamicFieldCreator = new DateTimeDynamicFieldCreator(dynamicFieldBo);
                    }
                    break;
                case CHECKBOX:
                    dynamicFieldCreator = new CheckBoxDynamicFieldCreator(dynamicFieldBo);
                    break;
                case INTEGER:
                    dynamicFieldCreator = new IntegerDynamicFieldCreator(dynamicFieldBo);
                    break;
                case BIGINTEGER:
                    dynamicFieldCreator = new BigIntegerDynamicFieldCreator(dynamicFieldBo);
                    break;
                default:
            }

            // A field type the switch does not handle leaves the creator null and adds nothing to
            // the type.
            if (dynamicFieldCreator != null) {
                mainEntityType.addProperty(dynamicFieldCreator.createProperty());
                // Base data properties also register the reference id property from getRefIdProp
                // as a simple property, so the referenced id is part of the type alongside the
                // base data field.
                if (dynamicFieldCreator instanceof BaseDataDynamicFieldCreator) {
                    mainEntityType.registerSimpleProperty(((BaseDataDynamicFieldCreator)dynamicFieldCreator).getRefIdProp());
                }
            }
        }
        return mainEntityType;
    }

    /**
     * 获取单据模型配置
     *
     * @param formId 表单标识
     * @param function 根据字段Key拿字段值
     * @return 单据模型配置数据包
     */
    public static DynamicObject getReportModelConfig(String formId, Function<String, String> function) {
        Map<Object, DynamicObject> cacheMap = getReportModelConfigFromCache(formId, getSelectFields());
        // No cached configuration for the form gives null; otherwise matching chooses one record.
        if (cacheMap.isEmpty()) {
            return null;
        }
        return matchReportModelConfig(cacheMap, function);
    }

    /**
     * 获取单据模型配置
     *
     * @param id 主键ID
     * @return 单据模型配置数据包
     */
    public static DynamicObject getReportModelConfig(Long id) {
        // Loads by primary key with the same select fields, without any range matching.
        return BusinessDataServiceHelper.loadSingleFromCache(id, "msplan_reportextmodel", getSelectFields());
    }

    /**
     * 从缓存中获取单据模型配置
     *
     * @param formId      表单标识
     * @param selectProps 查询字段列表
     * @return 单据模型配置数据包集合
     */
    public static Map<Object, DynamicObject> getReportModelConfigFromCache(String formId, String selectProps) {
        QFilter[] filters = new QFilter[] {
            new QFilter("reportentity", "=", formId),
            new QFilter("status", "=", "C"),
            new QFilter("enable", "=", "1")
        };
        return BusinessDataServiceHelper.loadFromCache("msplan_reportextmodel", selectProps, filters);
    }

    private static String getSelectFields() {
        // Both loaders use this list: createMainEntityType reads the columnentryentity fields and
        // matchReportModelConfig reads the two range fields, so any field they start to read must
        // be added here.
        return "reportrangefieldnumber, reportrangefieldvalue, columnentryentity.fieldnumber, "
                + "columnentryentity.fieldname, columnentryentity.datatype, columnentryentity.isfilterfield, "
                + "columnentryentity.fieldparam_tag";
    }

    private static DynamicObject matchReportModelConfig(Map<Object, DynamicObject> cacheMap, Function<String,
            String> function) {
        DynamicObject reportModelConfig = null;
        DynamicObject tempReportModelConfig = null;
        // Records with an empty range field number are kept as the fallback, and the last such
        // record in iteration order wins. For the others, the caller's function gives the current
        // value of that field, and the record matches when its reportrangefieldvalue contains that
        // value wrapped in commas; the first match ends the loop. Example: a stored value ",A,B,"
        // and a current value B match because ",B," is contained, so stored values must start and
        // end with a comma for their first and last items to match.
        for (DynamicObject dynamicObject : cacheMap.values()) {
            String matchedKey = dynamicObject.getString("reportrangefieldnumber");
            if (StringUtils.isEmpty(matchedKey)) {
                tempReportModelConfig = dynamicObject;
                continue;
            }
            String matchedValue = function.apply(matchedKey);
            String resultValue = dynamicObject.getString("reportrangefieldvalue");
            if (StringUtils.isBlank(matchedKey)) {
                if (!StringUtils.isBlank(matchedKey)) {
                    continue;
                } else {
                    reportModelConfig = dynamicObject;
                }
            } else if (resultValue.contains("," + matchedValue + ",")) {
                reportModelConfig = dynamicObject;
            } else {
                continue;
            }
            break;
        }
        // A matched record wins over the fallback; the result is null only when neither was found.
        return reportModelConfig == null ? tempReportModelConfig : reportModelConfig;
    }

}
