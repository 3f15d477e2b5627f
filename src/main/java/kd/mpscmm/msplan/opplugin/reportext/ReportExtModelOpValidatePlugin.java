/*
 * Validates report extension models for four operations. On save and submit, each model goes
 * through a fixed sequence of stages. First the dataset field rows are checked and their codes
 * collected. Then the extension-object rows and their match dimensions are checked and mapped by
 * data source code. Last, the display field rows are checked against both results, and the first
 * failing stage adds one error and skips the model. On enable and audit, each model's range field
 * value is compared with enabled models of the same report object in the database and with models
 * earlier in the same batch, and overlaps are reported.
 */
package kd.mpscmm.msplan.opplugin.reportext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.common.util.ReportExtUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * 报表扩展模型保存/提交校验：
 * 1、数据集字段分录的字段编码唯一性及字段参数校验
 * 2、维度匹配的目标字段是否存在数据集字段分录中
 * 3、计算公式解析后，字段是否为组织类型字段
 * 4、组织管控维度的字段类型校验，且只允许一条组织管控维度
 * 5、字段匹配数量判断
 * 启用/审核校验：同一报表对象下范围字段值不允许重复
 */
public class ReportExtModelOpValidatePlugin extends AbstractValidator {

    /**
     * Application number passed to every ResManager.loadKDString call here so the localized
     * message texts are found.
     */
    public static final String APPNUMBER = "mpscmm-msplan-opplugin";

    @Override
    public void validate() {
        // Operation keys other than save, submit, enable and audit match neither branch below, so
        // no check runs for them.
        String operateKey = this.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                DynamicObject obj = extendedDataEntity.getDataEntity();
                if ("submit".equals(operateKey)) {
                    //提交时，数据对象缺少匹配维度字段则重新加载完整数据对象
                    obj = reLoadObj(obj);
                }
                // Filled by getDsColumnFieldSet with the dataset field codes; the match-dimension
                // and display-field checks both look codes up here, so this stage has to run
                // first.
                Set<String> dsFieldNumberSet = new HashSet<>(16);
                // A non-empty return is the error message for the first bad dataset row; an empty
                // string means the stage passed.
                String dsChkMsg = getDsColumnFieldSet(obj, dsFieldNumberSet);
                if (!StringUtils.isEmpty(dsChkMsg)) {
                    addErrorMessage(extendedDataEntity, dsChkMsg);
                    continue;
                }
                // Maps each extension-object data source code to its extension entity object;
                // getEntryentitySet puts a code here only after its row passed every check.
                Map<String, Object> dsNumberMap = new HashMap<>(16);
                dsChkMsg = getEntryentitySet(obj, dsNumberMap, dsFieldNumberSet);
                if (!StringUtils.isEmpty(dsChkMsg)) {
                    addErrorMessage(extendedDataEntity, dsChkMsg);
                    continue;
                }
                DynamicObjectCollection columnColl = obj.getDynamicObjectCollection("columnentryentity");
                // A model without display field rows is rejected before any row-level check.
                if (columnColl == null || columnColl.isEmpty()) {
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("报表显示字段分录未录入数据。",
                                    "ReportExtModelOpValidatePlugin_01", APPNUMBER));
                    continue;
                }
                Set<String> fieldNumberSet = new HashSet<>(16);
                //取值数据源SrcDsNumber
                Set<String> usedDsNumberSet = new HashSet<>(16);
                //取值数据源SrcDsNumber与取值来源对象主键对应表
                Map<String, Object> srcDsNumberMap = new HashMap<>(16);
                // Rows are checked in order; the empty, duplicate and unknown code checks stop the
                // loop with break, so at most one of those messages is added per model, while a
                // missing source object only adds a message and the loop goes on.
                for (int i = 0; i < columnColl.size(); i++) {
                    DynamicObject columnEntry = columnColl.get(i);
                    String fieldNumber = columnEntry.getString("fieldnumber");
                    if (StringUtils.isEmpty(fieldNumber)) {
                        addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("报表显示字段分录：第“%1$s”行“字段编码”不允许为空。",
                                                "ReportExtModelOpValidatePlugin_02", APPNUMBER),
                                        i + 1));
                        break;
                    }
                    // Set.add returns false for a code already seen, so codes a, b, a fail at row
                    // 3.
                    if (!fieldNumberSet.add(fieldNumber)) {
                        addErrorMessage(extendedDataEntity,
                                String.format(
                                        ResManager.loadKDString("报表显示字段分录：第“%1$s”行字段编码“%2$s”存在重复数据。",
                                                "ReportExtModelOpValidatePlugin_03", APPNUMBER),
                                        i + 1, fieldNumber));
                        break;
                    }
                    // Dynamic fields are exempt from the dataset lookup; any other code must have
                    // been collected from the dataset field rows.
                    boolean isDynamicField = columnEntry.getBoolean("isdynamicfield");
                    if (!isDynamicField && !dsFieldNumberSet.contains(fieldNumber)) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                                        "报表显示字段分录：第“%1$s”行字段编码“%2$s”在数据集字段分录中不存在。",
                                        "ReportExtModelOpValidatePlugin_04", APPNUMBER)
                                , i + 1,
                                fieldNumber));
                        break;
                    }
                    DynamicObject datasourceentity = columnEntry.getDynamicObject("datasourceentity");
                    String srcDsNumber = columnEntry.getString("srcdsnumber");
                    // Only rows naming a data source code take part in the source comparison
                    // below. The code is recorded even when the source object is empty, so such a
                    // code has no entry in srcDsNumberMap and is later compared as a null key.
                    if (!StringUtils.isEmpty(srcDsNumber)) {
                        usedDsNumberSet.add(srcDsNumber);
                        if (datasourceentity == null) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("报表显示字段分录：第“%1$s”行字段编码“%2$s”的取值来源对象为空。",
                                                    "ReportExtModelOpValidatePlugin_05", APPNUMBER),
                                            i + 1, fieldNumber));
                        } else {
                            // When several rows share a code, the last row's source object key
                            // overwrites the earlier ones, so only that one is compared below.
                            srcDsNumberMap.put(srcDsNumber, datasourceentity.getPkValue());
                        }
                    }
                }
                // Each used code must exist among the extension-object rows, and the source object
                // picked on the display rows must have the same primary key as the extension
                // entity mapped to that code; the map value is stored as Object, hence the casts.
                if (!usedDsNumberSet.isEmpty()) {
                    //校验数据源编码对应的取值来源对象和扩展数据对象分录，取值来源相同问题。
                    for (String dsNumber : usedDsNumberSet) {
                        Object srcDsPk = srcDsNumberMap.get(dsNumber);
                        Object dsPk = dsNumberMap.get(dsNumber);
                        if (dsPk == null) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(
                                            ResManager.loadKDString("取值数据源编码“%1$s”不存在扩展数据对象分录中。",
                                                    "ReportExtModelOpValidatePlugin_06", APPNUMBER),
                                            dsNumber));
                        } else if (!Objects.equals(srcDsPk, ((DynamicObject) dsPk).getPkValue())) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(
                                            ResManager.loadKDString(
                                                    "取值数据源编码“%1$s”对应的取值来源对象“%2$s”与扩展数据对象中的来源“%3$s”对象不匹配。",
                                                    "ReportExtModelOpValidatePlugin_07", APPNUMBER),
                                            dsNumber, srcDsPk, ((DynamicObject) dsPk).getPkValue()));
                        }
                    }
                }
            }
        } else if ("enable".equals(operateKey) || "audit".equals(operateKey)) {
            //范围字段值，key为<报表对象主键,范围字段编码>，value为<BillNo,该范围字段下值>
            Map<List<Object>, List<Tuple<String, String>>> rangeFieldValueMap = new HashMap<>(16);
            // The map lives across this loop so models in one batch are compared with each other;
            // a List key works because lists compare by content.
            for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                DynamicObject obj = extendedDataEntity.getDataEntity();
                DynamicObject reportEntity = obj.getDynamicObject("reportentity");
                Long id = obj.getLong("id");
                String rangeFieldNumber = obj.getString("reportrangefieldnumber");
                String rangeFieldValue = obj.getString("reportrangefieldvalue");
                // Null or blank number and value become "", so the query filter and the batch key
                // both use "" for them.
                if (StringUtils.isEmpty(rangeFieldNumber)) {
                    rangeFieldNumber = "";
                }
                if (StringUtils.isEmpty(rangeFieldValue)) {
                    rangeFieldValue = "";
                }
                //查询启用保存到数据库中的扩展模型的数据
                QFilter qfilter = new QFilter("reportentity", "=", reportEntity.getPkValue());
                qfilter.and(new QFilter("reportrangefieldnumber", "=", rangeFieldNumber));
                qfilter.and(new QFilter("enable", "=", "1"));
                qfilter.and(new QFilter("status", "=", "C"));
                qfilter.and(new QFilter("id", "<>", id));
                // try-with-resources closes the DataSet even though every matching record is
                // checked, so one model can collect several messages here.
                try (DataSet ds = QueryServiceHelper.queryDataSet(ReportExtModelOpValidatePlugin.class.getName(),
                        "msplan_reportextmodel", "number, reportrangefieldvalue", new QFilter[]{qfilter}, "id");) {
                    while (ds.hasNext()) {
                        Row row = ds.next();
                        String number = row.getString("number");
                        String matchedValue = row.getString(1);
                        checkSameRangeFieldValue(extendedDataEntity, matchedValue, rangeFieldValue, reportEntity,
                                number);
                    }
                }
                // Models in the same batch are not yet enabled in the database, so each one is
                // also checked against earlier entities of this operation with the same report
                // object and range field number; the list is keyed by the report object and the
                // normalised number, so a missing number groups with "".
                List<Tuple<String, String>> tupleList = rangeFieldValueMap.computeIfAbsent(
                        Arrays.asList(reportEntity.getPkValue(), rangeFieldNumber),
                        k -> new ArrayList<Tuple<String, String>>(10));
                //查看本次操作中已校验的数据
                for (Tuple<String, String> tuple : tupleList) {
                    String number = tuple.item1;
                    String matchedValue = tuple.item2;
                    checkSameRangeFieldValue(extendedDataEntity, matchedValue, rangeFieldValue, reportEntity, number);
                }
                // Added after the comparison, so a model is never compared with itself, and only
                // later models in the batch are compared with it.
                tupleList.add(new Tuple<>(extendedDataEntity.getBillNo(), rangeFieldValue));
            }
        }
    }

    /**
     * Two range values clash when both are empty, or when both are non-empty and one contains the
     * other as a substring. For example, existing "1001,1002" and new "1002" clash, while existing
     * "" and new "1002" do not. The message names the report object's primary key and the clashing
     * model's number.
     */
    private void checkSameRangeFieldValue(ExtendedDataEntity extendedDataEntity, String matchedValue,
                                          String rangeFieldValue, DynamicObject reportEntity, String number) {
        if (StringUtils.isEmpty(matchedValue)) {
            if (StringUtils.isEmpty(rangeFieldValue)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("报表对象“{0}”已经存在相同范围字段值的模型编码“{1}”。",
                        "ReportExtModelOpValidatePlugin_08", APPNUMBER,
                        new Object[]{reportEntity.getPkValue(), number}));
            }
        } else {
            if (StringUtils.isNotEmpty(rangeFieldValue)
                    && (rangeFieldValue.contains(matchedValue) || matchedValue.contains(rangeFieldValue))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("报表对象“{0}”已经存在相同范围字段值的模型编码“{1}”。",
                        "ReportExtModelOpValidatePlugin_08", APPNUMBER,
                        new Object[]{reportEntity.getPkValue(), number}));
            }
        }
    }

    /**
     * 数据集字段分录的字段编码唯一性校验，并收集字段编码
     */
    private String getDsColumnFieldSet(DynamicObject obj, Set<String> fieldSet) {
        // Returns the message for the first bad row, checked in this order: empty code, repeated
        // code, then missing field parameter, where "{}" counts as missing. Codes are added to
        // fieldSet as rows pass, so on error the set is partial.
        DynamicObjectCollection dscolumnColl = obj.getDynamicObjectCollection("entryentitydscolumn");
        if (dscolumnColl != null && !dscolumnColl.isEmpty()) {
            for (int i = 0; i < dscolumnColl.size(); i++) {
                DynamicObject entry = dscolumnColl.get(i);
                String fieldNumber = entry.getString("dsfieldnumber");
                if (StringUtils.isEmpty(fieldNumber)) {
                    return String.format(ResManager.loadKDString("数据集字段分录第“%1$s”行，字段编码不允许为空。",
                            "ReportExtModelOpValidatePlugin_15", APPNUMBER), i + 1);
                }
                if (!fieldSet.add(fieldNumber)) {
                    return String.format(ResManager.loadKDString("数据集字段分录第“%1$s”行的字段编码“%2$s”存在重复数据。",
                            "ReportExtModelOpValidatePlugin_16", APPNUMBER), i + 1, fieldNumber);
                }
                String fieldParam = entry.getString("dsfieldparam_tag");
                if (StringUtils.isEmpty(fieldParam) || "{}".equals(fieldParam)) {
                    return String.format(
                            ResManager.loadKDString("数据集字段分录第“%1$s”行的字段编码“%2$s”未设置字段参数。",
                                    "ReportExtModelOpValidatePlugin_17", APPNUMBER), i + 1, fieldNumber);
                }
            }
        }
        // Also catches a missing or empty collection, since nothing was added to the set then.
        if (fieldSet.isEmpty()) {
            return ResManager.loadKDString("未录入数据集字段数据。", "ReportExtModelOpValidatePlugin_14",
                    APPNUMBER);
        }
        return "";
    }

    /**
     * Fixed upper limit of match-dimension rows per extension-object row; with 5, a row holding 6
     * match rows fails in getEntryentitySet.
     */
    private int getMatchMaxSize() {
        //默认最多五个
        return 5;
    }

    /**
     * 1、匹配数量判断
     * 2、分录的数据源编码是否存在重复
     * 3、字段匹配维度分录：
     * 1）目标字段是否存在，不存在的话，返回错误
     * 2）组织管控维度，字段是否为组织类型字段，且只允许一条组织管控维度
     * 4、返回数据源编码和扩展实体对象对应关系
     *
     * @param dsNumberMap 数据源编码与扩展实体对象对应关系
     * @param dsFieldNumberSet 数据集字段编码
     */
    private String getEntryentitySet(DynamicObject obj, Map<String, Object> dsNumberMap, Set<String> dsFieldNumberSet) {
        //匹配维度最多的个数
        int maxSize = getMatchMaxSize();
        // Having no extension-object rows passes here. dsNumberMap then stays empty, so any
        // display row naming a data source code later fails the lookup in validate.
        DynamicObjectCollection dscolumnColl = obj.getDynamicObjectCollection("entryentity");
        if (dscolumnColl == null || dscolumnColl.isEmpty()) {
            return "";
        }
        //分录的数据源编码是否重复
        Set<String> dsNumberSet = new HashSet<>(16);
        // Every check returns at once with its message, so only the first problem is reported, and
        // dsNumberMap holds only the rows before the failing one.
        for (int i = 0; i < dscolumnColl.size(); i++) {
            DynamicObject entry = dscolumnColl.get(i);
            String dsNumber = entry.getString("dsnumber");
            // A code repeated on a later row fails at that row, so codes X, Y, X fail at row 3.
            if (!dsNumberSet.add(dsNumber)) {
                return String.format(ResManager.loadKDString(
                                "扩展对象设置分录第“%1$s”行的数据源编码“%2$s”存在重复数据。",
                                "ReportExtModelOpValidatePlugin_18", APPNUMBER), i + 1,
                        dsNumber);
            }
            DynamicObject extEntity = entry.getDynamicObject("extentity");
            if (extEntity == null) {
                return String.format(
                        ResManager.loadKDString(
                                "扩展对象设置分录第“%1$s”行的数据源编码“%2$s”对应的“扩展实体对象”为空。",
                                "ReportExtModelOpValidatePlugin_19", APPNUMBER), i + 1,
                        dsNumber);
            }
            //字段匹配的维度
            DynamicObjectCollection matchColl = entry.getDynamicObjectCollection("fieldmatchentry");
            if (matchColl == null || matchColl.isEmpty()) {
                return String.format(
                        ResManager.loadKDString("扩展对象设置分录第“%1$s”行的数据源编码“%2$s”未设置匹配维度数据。",
                                "ReportExtModelOpValidatePlugin_20", APPNUMBER), i + 1,
                        dsNumber);
            }
            // Counts match rows flagged for organization control in this extension-object row;
            // more than one is rejected after the loop.
            int ctrlCount = 0;
            for (int j = 0; j < matchColl.size(); j++) {
                DynamicObject matchEntry = matchColl.get(j);
                String targetfieldnumber = matchEntry.getString("targetfieldnumber");
                String calculateExc = matchEntry.getString("matchcalculateexc_tag");
                // A match row needs a target dataset field or a calculation formula. With only a
                // formula, its fields are checked solely in the organization-control branch below,
                // so a formula-only row without that flag gets no field check.
                if (StringUtils.isEmpty(targetfieldnumber)) {
                    if (StringUtils.isEmpty(calculateExc)) {
                        return String.format(ResManager.loadKDString(
                                        "数据源编码“%1$s”对应的第“%2$s”行匹配维度分录，未设置数据集字段或计算公式。",
                                        "ReportExtModelOpValidatePlugin_21", APPNUMBER), dsNumber,
                                j + 1);
                    }
                    //未设置目标字段时，在设置组织管控时，解析公式，再校验字段
                } else {
                    //目标字段是否存在，不存在的话，返回错误
                    if (!dsFieldNumberSet.contains(targetfieldnumber)) {
                        return String.format(ResManager.loadKDString(
                                        "数据源编码“%1$s”对应的第“%2$s”行匹配维度分录，字段编码“%3$s”在数据集字段分录中不存在。",
                                        "ReportExtModelOpValidatePlugin_22", APPNUMBER),
                                dsNumber, j + 1, targetfieldnumber);
                    }
                }
                //组织管控时，两侧字段均需为组织类型字段
                if (matchEntry.getBoolean("matchisorgctrl")) {
                    ctrlCount++;
                    String orgFieldnumber = matchEntry.getString("srcfieldnumber");
                    // The extension entity's primary key is cast to String and used as the entity
                    // number for the metadata lookup.
                    if (!isOrgField((String) extEntity.getPkValue(), orgFieldnumber)) {
                        return String.format(ResManager.loadKDString(
                                        "数据源编码“%1$s”对应的第“%2$s”行匹配维度分录，启用了组织管控过滤，但扩展对象字段编码“%3$s”不是组织类型字段。",
                                        "ReportExtModelOpValidatePlugin_24", APPNUMBER), dsNumber,
                                j + 1, orgFieldnumber);
                    }
                    if (!StringUtils.isEmpty(targetfieldnumber)) {
                        if (!isOrgFieldByDs(obj, targetfieldnumber)) {
                            return String.format(ResManager.loadKDString(
                                            "数据源编码“%1$s”对应的第“%2$s”行匹配维度分录，启用了组织管控过滤，但数据集字段编码“%3$s”不是组织类型字段。",
                                            "ReportExtModelOpValidatePlugin_25", APPNUMBER), dsNumber,
                                    j + 1, targetfieldnumber);
                        }
                    } else {
                        // The fields referenced by the formula's expression; finding none is
                        // itself an error.
                        Set<String> fields = getFormulaStrFields(calculateExc);
                        if (fields == null || fields.isEmpty()) {
                            return String.format(ResManager.loadKDString(
                                            "数据源编码“%1$s”对应的第“%2$s”行匹配维度分录，启用了组织管控过滤，但计算公式“%3$s”解析字段为空。",
                                            "ReportExtModelOpValidatePlugin_26", APPNUMBER), dsNumber,
                                    j + 1, calculateExc);
                        }
                        //解析后，是否都是组织类型字段
                        for (String orgField : fields) {
                            if (!isOrgFieldByDs(obj, orgField)) {
                                return String.format(ResManager.loadKDString(
                                                "数据源编码“%1$s”对应的第“%2$s”行匹配维度分录，启用了组织管控过滤，但数据集字段编码“%3$s”不是组织类型字段。",
                                                "ReportExtModelOpValidatePlugin_25", APPNUMBER),
                                        dsNumber, j + 1, orgField);
                            }
                        }
                    }
                }
            }
            //匹配的维度数量大于设置的最大值，返回错误
            if (matchColl.size() > maxSize) {
                return String.format(ResManager.loadKDString(
                                "数据源编码“%1$s”的匹配维度分录行数“%2$s”超过了系统设定的最大数“%3$s”，请调整数据。",
                                "ReportExtModelOpValidatePlugin_23", APPNUMBER), dsNumber,
                        matchColl.size(), maxSize);
            }
            if (ctrlCount > 1) {
                return String.format(ResManager.loadKDString("数据源编码“%1$s”的匹配维度分录存在多条管控组织过滤数据。",
                        "ReportExtModelOpValidatePlugin_27", APPNUMBER), dsNumber);
            }
            // Reached only when the row passed every check; validate later compares this extension
            // entity's primary key with the display rows' source object.
            dsNumberMap.put(dsNumber, extEntity);
        }
        return "";
    }

    /**
     * True only when the named entity's metadata has a property with this code and it is an
     * OrgProp; an unknown code gives false, as instanceof is false for null.
     */
    private boolean isOrgField(String extEntityNumber, String fieldNumber) {
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(extEntityNumber);
        DynamicProperty prop = mainType.getProperty(fieldNumber);
        if (prop instanceof OrgProp) {
            return true;
        }
        return false;
    }

    /**
     * 根据数据集字段分录的字段参数，返回字段是否是组织字段
     */
    private boolean isOrgFieldByDs(DynamicObject obj, String dsFieldNumber) {
        // Uses the first dataset row whose code equals dsFieldNumber ignoring case, and judges it
        // by that row's field parameter JSON; no matching row gives false.
        DynamicObjectCollection dscolumnColl = obj.getDynamicObjectCollection("entryentitydscolumn");
        if (dscolumnColl == null || dscolumnColl.isEmpty()) {
            return false;
        }
        for (int i = 0; i < dscolumnColl.size(); i++) {
            DynamicObject entry = dscolumnColl.get(i);
            String fieldNumber = entry.getString("dsfieldnumber");
            if (dsFieldNumber.equalsIgnoreCase(fieldNumber)) {
                String fieldParam = entry.getString("dsfieldparam_tag");
                return isOrgParam(fieldParam);
            }
        }
        return false;
    }

    private boolean isOrgParam(String fieldParam) {
        // Empty and "{}" parameters count as non-organization without parsing; otherwise the
        // parsed JSON object is handed to ReportExtUtils.isOrgBaseDataProp.
        if (!StringUtils.isEmpty(fieldParam) && !"{}".equals(fieldParam)) {
            return ReportExtUtils.isOrgBaseDataProp(JSON.parseObject(fieldParam));
        }
        return false;
    }

    /**
     * 提交时，若匹配维度分录缺少目标字段属性，则按完整实体类型重新加载数据对象，否则返回原对象
     */
    private DynamicObject reLoadObj(DynamicObject obj) {
        // Only the first match row of the first extension-object row is probed for the
        // targetfieldnumber property. If it is absent, a new empty object of the same entity is
        // created just to get the full dynamic object type, and the model is reloaded by primary
        // key with that type.
        DynamicObjectCollection dscolumnColl = obj.getDynamicObjectCollection("entryentity");
        if (dscolumnColl != null && !dscolumnColl.isEmpty()) {
            DynamicObject entry = dscolumnColl.get(0);
            //字段匹配的维度
            DynamicObjectCollection matchColl = entry.getDynamicObjectCollection("fieldmatchentry");
            if (matchColl != null && !matchColl.isEmpty()) {
                DynamicObject matchEntry = matchColl.get(0);
                if (!matchEntry.containsProperty("targetfieldnumber")) {
                    DynamicObject allDy = BusinessDataServiceHelper.newDynamicObject(obj.getDataEntityType().getName());
                    obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), allDy.getDynamicObjectType());
                }
            }
        }
        return obj;
    }

    /**
     * 解析公式中字段
     */
    private Set<String> getFormulaStrFields(String formula) {
        // The formula is a JSON object whose expression text is passed with this set to
        // DataSourceFetchDataUtil.getFormulaVariable, the only call that can fill it; an empty
        // formula or missing expression returns an empty set.
        Set<String> formulaSrcFields = new HashSet<>(8);
        boolean isUnSet = StringUtils.isEmpty(formula);
        JSONObject jo = isUnSet ? null : JSON.parseObject(formula);
        String formulaStr = jo == null ? null : jo.getString("expression");
        if (formulaStr != null && !StringUtils.isEmpty(formulaStr)) {
            formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);
        }
        return formulaSrcFields;
    }
}
