/*
 * Builds field-mapping expressions for resource availability checks and fetches result columns for
 * a set of business ids. queryBizFieldData drives the main path. It splits the ids with
 * splitIdData, ORs the batches into one filter, and turns each result-field row into a select
 * expression through getTransferModel. It then joins those expressions with getSelectFields,
 * queries a DataSet, and applies custom functions via computeMapFunction when needed.
 * getDefFieldTransferMap and getDefSelectProperties derive default alias-to-field pairs per
 * entity, using getAllFieldProperty to probe which fields exist. The class holds no mutable state.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.reportext.BillTransferEntryModel;
import kd.mpscmm.msplan.mservice.service.reportext.ReportExtModelService;
import kd.mpscmm.msplan.mservice.service.reportext.ReportUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.AbstractResourceCheckExecService;

import org.apache.commons.lang.math.NumberUtils;

public class ExecUtils {
	/**
	 * Upper bound on ids per "in" filter; splitIdData cuts longer lists into batches of at most
	 * this many.
	 */
	private static final int IDBATCHMAXSIZE = 500000;
	
	/**
	 * Keys are lowercased property names, so lookups must use lowercase such as "number" or
	 * "billno". Properties with empty names are skipped, and when two names collide after
	 * lowercasing the later property wins.
	 */
	public static Map<String, IDataEntityProperty> getAllFieldProperty(String entityNumber) {
        final MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(entityNumber);
        final DataEntityPropertyCollection propColl = targetMainType.getProperties();
        final Map<String, IDataEntityProperty> fieldMap = new HashMap<>(16);
        int size = propColl.size();
        for (int j = 0; j < size; j++) {
            String proname = propColl.get(j).getName();
            if (StringUtils.isNotEmpty(proname)) {
                fieldMap.put(proname.toLowerCase(), propColl.get(j));
            }
        }
        return fieldMap;
    }
	
	/**
	 * Keys of the mapping are aliases and values are source paths, so each kept pair is written
	 * "source alias". For pdm_route with idTag "id" this yields pairs like "id bizbillid,number
	 * bizbillno,material bizmaterial", in HashMap iteration order.
	 */
	public static String getDefSelectProperties(String entityname,String idTag) {
		//编号字段映射配置
		Map<String,String> fieldMap = getDefFieldTransferMap(entityname,idTag);
		String fromField,toField;
		StringBuilder sb = new StringBuilder();
		int size = 0;
		for(Map.Entry<String, String> entrys : fieldMap.entrySet()) {
			fromField = entrys.getValue();
			toField = entrys.getKey();
			if (StringUtils.isEmpty(fromField) || StringUtils.isEmpty(toField)) {
				continue;
			}
			// The comma is only prefixed once a pair has been kept, so skipped empty entries never
			// leave a dangling separator.
			sb.append((size > 0 ? "," : "")).append(fromField).append(" ").append(toField);
			size++;
		}
		return sb.toString();
	}
	
	/**
	 * The generic defaults are written first and each branch overrides them. When idTag is "id",
	 * entry-level paths are set to "", so getDefSelectProperties drops them and the selection
	 * stays at bill level.
	 */
	public static Map<String, String> getDefFieldTransferMap(String entityname,String idTag) {
		Map<String,String> dataMap = new HashMap<>(16);
		dataMap.put("bizbillid", "id");
		dataMap.put("bizbillno", "number");
		dataMap.put("bizotherinfo", "name");
		dataMap.put("bizorg","createorg");

		boolean isIdtag = "id".equalsIgnoreCase(idTag);
		// For the two BOM entities, the header material is used with an "id" tag; otherwise the
		// entry material and entry id paths are used.
		if ("pdm_mftbom".equalsIgnoreCase(entityname) || "pdm_ecobom".equalsIgnoreCase(entityname)) {
			dataMap.put("bizmaterial",(isIdtag?"materialid":"entry.entrymaterialid"));
			dataMap.put("bizbillentryid", (isIdtag ? "" : "entry.id"));
		} else if ("bd_materialmftinfo".equalsIgnoreCase(entityname)
				|| "bd_materialpurchaseinfo".equalsIgnoreCase(entityname)
				|| "bd_materialsalinfo".equalsIgnoreCase(entityname)
				|| "bd_materialinventoryinfo".equalsIgnoreCase(entityname)
				|| "bd_inspect_cfg".equalsIgnoreCase(entityname)
		    	|| "mpdm_materialplan".equalsIgnoreCase(entityname)) {
			dataMap.put("bizmaterial","masterid");
		} else if ("pdm_route".equalsIgnoreCase(entityname) 
				|| "pdm_manuversion".equalsIgnoreCase(entityname)
				|| "msplan_matplanscop".equalsIgnoreCase(entityname)) {
			dataMap.put("bizmaterial","material");
		} else if ("pdm_bom_eco".equalsIgnoreCase(entityname)) { //结构变更单
			dataMap.put("bizbillno", "billno");
			dataMap.put("bizotherinfo", "name");
			dataMap.put("bizorg","org");
			dataMap.put("bizbillentryid",isIdtag?"":"pentry.id");
			dataMap.put("bizmaterial",isIdtag?"":"pentry.proentrymaterialid");
		} else {
			// Fallback probes the entity metadata. bizbillno prefers number, then billno, else "";
			// bizorg prefers createorg, then org. A non-"id" idTag doubles as the entry id path.
			// bizmaterial is not set in this branch.
			Map<String, IDataEntityProperty> allFieldMap = getAllFieldProperty(entityname);
			dataMap.put("bizbillno", allFieldMap.containsKey("number") ? "number" : 
				(allFieldMap.containsKey("billno") ? "billno":""));
			dataMap.put("bizotherinfo", allFieldMap.containsKey("name") ? "name" : "");
			dataMap.put("bizorg", allFieldMap.containsKey("createorg") ? "createorg" : 
				(allFieldMap.containsKey("org") ? "org":""));
			dataMap.put("bizbillentryid",isIdtag ? "":idTag);
		}
		return dataMap;
	}
	
	/**
	 * Same as the full overload with isDynamicField false.
	 */
	public static BillTransferEntryModel getTransferModel(String srcField,String destField,String type,String formula,String srcTypeName,
			Map<String, IDataEntityProperty> allFields,Long entyId) {
		return getTransferModel(srcField, destField, type, formula, srcTypeName, allFields, entyId,false);
	}
	
	/**
	 * Three cases build the column expression. A non-empty srcField is used directly and the
	 * formula is ignored. Type "2" builds a CASE expression from serialized conditions. Other
	 * types read the "expression" of a JSON formula. formulaSrcFields is passed to the
	 * DataSourceFetchDataUtil helpers and then handed to the model.
	 */
	public static BillTransferEntryModel getTransferModel(String srcField,String destField,String type,String formula,String srcTypeName,
				Map<String, IDataEntityProperty> allFields,Long entyId,boolean isDynamicField) { 
		String formulaStr;
		Set<String> formulaSrcFields = new HashSet<String>(8);
		IDataEntityProperty prop;
		CustomMethodStruct customMethod = null;
		if (StringUtils.isEmpty(srcField)) {
			if (Objects.equals(type, "2")) { // 多条件取值
				// Each condition item adds " WHEN cond THEN value". For example, two items give
				// "CASE WHEN c1 THEN v1 WHEN c2 THEN v2 END". There is no ELSE, so rows matching
				// no condition get NULL.
				CRValByConditions valByConditions = SerializationUtils.fromJsonString(formula, CRValByConditions.class);
				MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcTypeName);
				StringBuilder sb = new StringBuilder(128);
				sb.append("CASE");
				for (CRValByCondition item : valByConditions.getItems()) {
					FilterCondition filterCondition = item.getCondition().getFilterCondition();
					FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
					String[] strings = filterBuilder.buildFilterScript();
					// Only the first element of the built filter script is used as the condition
					// text.
					String conditionFormula = strings[0];
					String valFormula = item.getFormula().getExpression();
					valFormula = valFormula.replace(srcTypeName + ".", ""); // 去掉实体名
					prop = allFields.get(valFormula);
					String upperCase;
					// 目标字段为物料时，转换物料取值字段
					if ("entryentity.material".equalsIgnoreCase(destField)
							|| "entryentity.comboxmateriel".equalsIgnoreCase(destField)) {
						valFormula = DataSourceFetchDataUtil.transMaterial(null, null, allFields, valFormula);
					}
					upperCase = valFormula.toUpperCase(Locale.ENGLISH);
					// The prefix test runs on an English-locale upper-cased copy, so "now(" and
					// "NOW(" both match. The value is then wrapped in cast(... AS Timestamp).
					if (upperCase.startsWith("NOW(") || upperCase.startsWith("DATE(") || upperCase.startsWith("TO_DATE(")
							|| upperCase.startsWith("DATEADD(")) {
						valFormula = "cast(" + valFormula + " AS Timestamp)";
					}
					valFormula = DataSourceFetchDataUtil.getFormulaVariable(valFormula, formulaSrcFields);
					conditionFormula = DataSourceFetchDataUtil.getConditionFormulaVariable(conditionFormula,
							formulaSrcFields, mainEntityType);
					sb.append(" WHEN ").append(conditionFormula).append(" THEN ").append(valFormula);
				}
				formulaStr = sb.append(" END").toString();
			} else {
				// An empty formula, a missing "expression" key or an empty expression leaves
				// formulaStr null or empty; the model is still built with it.
				boolean isUnSet = StringUtils.isEmpty(formula);
				JSONObject jo = (isUnSet ? null : JSON.parseObject(formula));
				formulaStr = (jo == null ? null : jo.getString("expression"));
				if (formulaStr == null || StringUtils.isEmpty(formulaStr)) {
					// 如果转换公式为空,则视为不需要进行转换
				} else {
					formulaStr = formulaStr.replace(srcTypeName + ".", ""); // 去掉实体名
					prop = allFields.get(formulaStr);
					// 目标字段为物料时，转换物料取值字段
					if ("entryentity.material".equalsIgnoreCase(destField)
							|| "entryentity.comboxmateriel".equalsIgnoreCase(destField)) {
						formulaStr = DataSourceFetchDataUtil.transMaterial(null, null, allFields, formulaStr);
					}
					// Fixed values (type "3") that are not numeric are quoted, so abc becomes
					// 'abc' while 12.5 stays bare. Fixed values skip variable replacement, while
					// every other type goes through getFormulaVariable.
					if (Objects.equals(type, "3") && !NumberUtils.isNumber(formulaStr)) {
						formulaStr = String.format("'%s'", formulaStr);
					} else if (!Objects.equals(type, "3")) {// 不是固定值,将公式中需要替换的变量替换为临时变量
						formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);
					}
				}
			}
			// An entyId of 0 skips the custom-method lookup; entyId must be non-null here because
			// equals is called on it.
			if (!entyId.equals(0L)) {
				customMethod = CustomMethodUtils.getCustomMethodStructByCalFields(formulaStr);
			}
		} else {
			formulaStr = srcField;
			prop = allFields.get(formulaStr);
			// 目标字段为物料时，转换物料取值字段
			if ("entryentity.material".equalsIgnoreCase(destField)
					|| "entryentity.comboxmateriel".equalsIgnoreCase(destField)) {
				formulaStr = DataSourceFetchDataUtil.transMaterial(null, null, allFields, formulaStr);
			}
			formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);
		}

		// The raw srcField is stored alongside the transformed formulaStr, so the model keeps both
		// the original source field and the final expression.
		return new BillTransferEntryModel(destField,srcField, formulaStr, formulaSrcFields,type,customMethod,entyId,isDynamicField,false);
	}

	/***
	 * 按映射中的自定义函数计算数据集
	 * @param billTransNumber
	 * @param billTransMap
	 * @param reportDataSet
	 * @return
	 */
	public static DataSet computeMapFunction(String billTransNumber,Map<String, BillTransferEntryModel> billTransMap,DataSet reportDataSet) {
		// Delegates to the ReportExtModelService singleton; the bill transfer number is passed
		// through unchanged.
		return ReportExtModelService.getInstance().computeMapFunction(billTransNumber,billTransMap,reportDataSet);
	}
	
	/**
	 * Every element is cast to String, so the set must hold only strings. For example, {"a as x",
	 * "", "b as y"} gives "a as x, b as y", in set iteration order.
	 */
	public static String getSelectFields(Set<Object> fieldSet) {
		StringBuilder sb = new StringBuilder();
		for(Object field : fieldSet) {
			if (!StringUtils.isEmpty((String)field)) {
				sb.append(field).append(", ");
			}
		}
		// This drops the trailing ", ". If every field is empty or the set is empty, the builder
		// is left empty.
		if (sb.length() >= 2) {
			sb.setLength(sb.length() - 2);
		}
		return sb.toString();
	}

	/**
	 * 返回id为key 对应字段名为value 的数据体map
	 * @param bizIdSet 业务单据id集合
	 * @param resourceCheck 资源可用性检查实体
	 * @return 业务id到结果字段数据的映射
	 */
	public static Map<Long, JSONObject> queryBizFieldData(Set<Long> bizIdSet,DynamicObject resourceCheck) {
	    // Capacity is sized to the id count when ids are given; a null or empty set returns the
	    // empty map at once.
	    Map<Long, JSONObject> dataMap = new HashMap<>(bizIdSet == null ? 16 : bizIdSet.size());
		String algoKey;
	    if (bizIdSet == null || bizIdSet.isEmpty()) {
	    	//业务单据对象为空无需进行处理
	    	return dataMap;
	    }
	    
	    // idsetfieldtag names the field the ids are matched against: "id" means bill header ids,
	    // and any other value is an entry-level id path.
	    String idTag = resourceCheck.getString("idsetfieldtag");
	    String queryEntityNumber = (String)resourceCheck.getDynamicObject("mainentity").getPkValue();
	    
	  //按业务id分批构建过滤条件
		QFilter qFilter = null;
		// Each batch becomes one "in" filter and the batches are ORed together. For example,
		// 1,200,000 ids give three filters of 500000, 500000 and 200000 ids. Because the set is
		// non-empty here, at least one filter exists.
		List<List<Long>> splits = splitIdData(new ArrayList<>(bizIdSet));
		if (!splits.isEmpty()) {
			for (List<Long> list : splits) {
				if (list == null || list.isEmpty()) {continue;}
				QFilter filters = new QFilter(idTag, "in", list.toArray());
				qFilter = (qFilter == null ? filters : qFilter.or(filters));
			}
		}
		
	    boolean isId = "id".equalsIgnoreCase(idTag);
	    DynamicObjectCollection resultFieldColl = resourceCheck.getDynamicObjectCollection("resultfieldentry");
	    int loopSize = resultFieldColl.size();
	    DynamicObject fieldEntry;
	    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(queryEntityNumber);
		String mainEntityTypeName = mainEntityType.getName();
		Map<String, IDataEntityProperty> mainEntityAllFields = DataSourceFetchDataUtil.getAllEntityProp(mainEntityType);
		String convertType,srcField,destField,formula,queryFieldNumber;
		Map<String, BillTransferEntryModel> mainEntityFunctionMap = new HashMap<String, BillTransferEntryModel>(16);
		Set<Object> queryFieldSet = new HashSet<>(16);
		Set<String> resultColumnFieldSet = new HashSet<>(16);
		Set<String> resultColumnFieldSetB = new HashSet<>(16);
		BillTransferEntryModel transModel;
			
		//信息赋值
	    for (int i = 0; i < loopSize; i++) {
	    	fieldEntry = resultFieldColl.get(i);
	    	
	    	convertType = fieldEntry.getString("resultconverttype");
	    	formula = fieldEntry.getString("resultcalculateexc_tag");
	    	destField = fieldEntry.getString("resultfieldflag");	    	
	    	srcField = fieldEntry.getString("resultsrcfieldflag");	
	    	
	    	//没有拖出字段映射不管(结果列)
    		if (!StringUtils.isEmpty(formula)) {
    			//构建BillTransferEntryModel
    			transModel = getTransferModel(srcField, destField, convertType, formula, mainEntityTypeName, mainEntityAllFields,
    					(Long)fieldEntry.getPkValue());
    			transModel.setSrcRenameField(destField);
    			if (transModel.getCustomMethodStruct() != null) {
    				mainEntityFunctionMap.put(destField, transModel);
    				Set<String> paramSet = transModel.getFormulaSrcFields();
					if (!ReportUtils.isNullSet(paramSet)) {
						for(String field : paramSet) {
							// Each parameter field is aliased to itself so computeMapFunction can
							// find it by its own name in the dataset.
							queryFieldSet.add(field+" as "+field);
						}
					}
    				
				} else {
					queryFieldNumber = transModel.getFormulaStr();
					if (!StringUtils.isEmpty(queryFieldNumber)) {
						queryFieldSet.add(queryFieldNumber+" as "+destField);
					}
				}
			} else {
				if (!StringUtils.isEmpty(srcField)) {
					queryFieldSet.add(srcField+" as "+destField);
				}
			}
    		// Every destination field is recorded even if nothing was selected for it; the
    		// presence check after the query filters these out.
    		resultColumnFieldSet.add(destField);
	    }
	    
	    String selectProperties = getSelectFields(queryFieldSet);
	    algoKey = AbstractResourceCheckExecService.class.getName() + "_queryResultFields";
	    //最后生成一张带自定义方法的结果字段表
	    DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
				mainEntityTypeName, selectProperties, new QFilter[] { qFilter }, "");
	    // Custom functions run only when at least one result column resolved to a custom method.
	    if (!ReportUtils.isNullMap(mainEntityFunctionMap)) {
	    	//自定义方法解析(维度)
	    	dataSet = computeMapFunction("", mainEntityFunctionMap, dataSet);
		} 
		
	    // Only result columns actually present in the final dataset are copied into the per-id
	    // JSON objects.
	    for(String fieldNumber : resultColumnFieldSet) {
	    	if (ReportUtils.isContainsField(fieldNumber, dataSet)) {
	    		resultColumnFieldSetB.add(fieldNumber);
	    	}
	    }
	    
	  //判断结果和要求是否一致
	    if (!resultColumnFieldSetB.isEmpty()) {
	    	Object billId, billEntryId;
	    	// When the entry id column is absent, entry id 0 is used instead. In that case an
	    	// entry-keyed lookup (isId false) maps every row to key 0.
	    	boolean isContainEntryId = (ReportUtils.isContainsField("bizbillentryid", dataSet));
	    	while (dataSet.hasNext()) {
	    		Row arow = dataSet.next();
	    		billId = arow.get("bizbillid");
	    		billEntryId = (isContainEntryId ?  arow.get("bizbillentryid"):Long.valueOf(0L));
	    		// The selected id values must be Long for these casts. When several rows share one
	    		// id, such as many entries of one bill with isId true, the last row overwrites
	    		// earlier ones in the map.
	    		Long bizId = isId ? (Long)billId:(Long)billEntryId;
	    		JSONObject dataJsonObject = new JSONObject(16);
	    		for(String fieldNumber : resultColumnFieldSetB) {
	    			if (ReportUtils.isContainsField(fieldNumber, dataSet)) {
	    				dataJsonObject.put(fieldNumber, arow.get(fieldNumber));
	    			}
	    		}
	    		dataMap.put(bizId, dataJsonObject);
			}
		}
	    // The dataset is closed after iteration, and also when no result column matched and the
	    // loop was skipped.
	    dataSet.close();
	    
	    return dataMap;
	    
	}
	
    /**
     * 对id集合进行分割,分割批次大小为IDBATCHMAXSIZE
     * @param isList 原list
     */
    public static List<List<Long>> splitIdData(List<Long> isList) {
    	// A list no longer than the batch size is returned as the only batch, so an empty list
    	// yields one empty batch. Larger lists are cut into subList views of the input. For
    	// example, 1,200,000 ids give times = 2 + 1 = 3, with ranges [0,500000), [500000,1000000)
    	// and [1000000,1200000).
    	int size = isList.size(),batchSize = IDBATCHMAXSIZE;
    	List<List<Long>> splitList = new ArrayList<>(16);
    	if (size <= batchSize) {
    		splitList.add(isList);
    		return splitList;
		}
    	
    	int times = size/batchSize;
    	if (size% batchSize > 0) {
			times++;
		}
    	List<Long> subList = null;
    	for (int i = 1; i <= times; i++) {
    		if (i < times) {
    			subList = isList.subList(batchSize*(i-1), (batchSize*i));
			} else {
				subList = isList.subList(batchSize*(i-1), size);
			}
    		splitList.add(subList);
		}
    	
    	return splitList;
    }
}
