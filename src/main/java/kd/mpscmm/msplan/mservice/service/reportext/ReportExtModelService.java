/*
 * Extends a report data set according to a stored report extension model. Columns are added by
 * formula or custom method on the report rows, filled from other entities through left joins, or
 * computed from other columns. The entry point loads the model, checks that the data set carries
 * the model's columns, then sorts each column entry into report-side functions,
 * per-source-data-set custom functions or plain query fields. Match entries then pair each source
 * data set with an extension entity and its field mappings; distinct values of the report-side key
 * fields become "in" filters for querying that entity, optionally once per organisation. Each
 * result is null-filled on its keys, left-joined onto the report rows and projected, and an added
 * sequence field restores the row order before column-computation entries run last.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;
import kd.mpscmm.common.util.ReportExtUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodStruct;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.CustomMethodUtils;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;
import kd.mpscmm.msplan.mservice.service.resourcecheck.task.ExecUtils;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Apart from constants and the shared instance the class has no fields, so each call works only on
 * its arguments and local variables.
 */
public class ReportExtModelService {
	private static final Log log = LogFactory.getLog(ReportExtModelService.class);
	/**
	 * Name of the row-sequence field added before the extension joins and used as the final sort
	 * key.
	 */
	private static final String ADDSORTSEQFIELD = "datasetsortseqfield";
	/**
	 * Largest number of values put into one "in" filter; splitIdData cuts bigger value sets into
	 * batches of this size, which buildQFilter joins with or.
	 */
	private static final int IDBATCHMAXSIZE=50000;
	/**
	 * Shared instance, created by the first call to getInstance.
	 */
	private static ReportExtModelService impl;

	public static ReportExtModelService  getInstance(){
		if(impl==null){
			impl=new ReportExtModelService();
		}
		return impl;
	}
	/**
	 * 按报表扩展模型转换报表数据集
	 * @param reportDataSet
	 * @param reportModelId
	 * @return
	 */
	public DataSet convertDataSet(DataSet reportDataSet, Long reportModelId){
		// A null or zero model id means no extension model applies, so the data set passes through
		// unchanged.
		if (reportModelId==null||reportModelId.equals(0L)){
			return reportDataSet;
		}
		// The model is loaded from cache; a null result also leaves the data set unchanged.
		DynamicObject reportModel=getReportExtModel(reportModelId);
		if(reportModel==null){
			return reportDataSet;
		}else{
			return genModelExtDataSet(reportModel, reportDataSet);
		}
	}
	
	/**
	 * Builds the extended data set in three passes over the model: classify the column entries,
	 * query and join the extension data, then run column computations. Each DataSet step returns a
	 * new set, which is assigned back to resultDataSet.
	 */
	private DataSet genModelExtDataSet(DynamicObject reportModel,DataSet reportDataSet)
	{
		DynamicObjectCollection columnColl=reportModel.getDynamicObjectCollection("columnentryentity");
		DynamicObjectCollection matchColl =reportModel.getDynamicObjectCollection("entryentity");
		// Fails early with a business exception when a model column is missing, before any query
		// or join is built.
		checkDataSetContainModelCol(reportModel, reportDataSet);
		int size=columnColl.size();
		Set<String> srcDsNumberSet=new HashSet<>(16); //模型中所有的数据集标识，非映射的
		// Per source data-set number, the select expressions used to query its extension entity;
		// it later also receives the join key fields.
		Map<String, Set<Object>> queryDsMap=new HashMap<>(16);//明细实体对应的查询字段
		// Per source data-set number, the ordered field expressions taken from the extension
		// result into the joined output.
		Map<String, List<String>> queryDsSelectFieldMap=new HashMap<>(16);
		// Report-side fields (no source data set) that need a custom method or are dynamic, keyed
		// by target field.
		Map<String, BillTransferEntryModel> reportFunctionMap=new HashMap<>(16);  //funtion 字段
		// Per source data set, the custom-method fields that are computed on the queried extension
		// data rather than on the report rows.
		Map<String,  Map<String, BillTransferEntryModel>> extFunctionMap=new HashMap<>(16);// businessfield
		boolean hasColumnCompute=false;
		// Entity whose fields describe report columns; report-side formulas are parsed against it
		// together with fieldTypeMap.
		String reportTypeName="msplan_reportdsfield";
		Map<String, JSONObject> fieldTypeMap=buildFieldJsonMap(reportModel);
		for(int i=0;i<size;++i)
		{
			DynamicObject entry=columnColl.get(i);
			boolean isNa=entry.getBoolean("fieldunvisible");
			if(isNa){
				continue; //忽略掉的字段，不做任何操作
			}
			if(isNullParam(entry)){
				continue; //无字段参数
			}
			
			String srcDsNumber=entry.getString("srcdsnumber");
			DynamicObject srcDataSourceEntity=entry.getDynamicObject("datasourceentity");
			String destField=entry.getString("fieldnumber");
			String srcField="";
			String formula=entry.getString("calculateexc_tag");
			String type=entry.getString("converttype");
			boolean isDynamicField = entry.getBoolean("isdynamicfield");
			// Type 6 columns refer to other output columns, so here they are only flagged;
			// addField computes them after all joins.
			if ("6".equals(type)) {   //字段计算，不计算在内
				hasColumnCompute=true;
				continue;
			}
			// A column with no source data set is a report-side formula; if it has no formula
			// either, nothing can be produced for it.
			if(StringUtils.isEmpty(srcDsNumber)||srcDataSourceEntity==null) {
				if (StringUtils.isEmpty(formula)){
					continue;
				}
			}else{  //非指标字段
				// The source column is resolved against the data source entity's metadata, and its
				// data-set number is recorded so that matching entries are processed later.
				MainEntityType srcType = MetadataServiceHelper.getDataEntityType(srcDataSourceEntity.getString("id"));
				String srcTypeName = srcType.getName();
				Map<String, IDataEntityProperty> allFields = DataSourceFetchDataUtil.getAllEntityProp(srcType);
				srcDsNumberSet.add(srcDsNumber);
				// isReportExtModelDs is true only for null, and the entity is non-null here, so
				// this branch runs for every column that has a source entity.
				if (!isReportExtModelDs(srcDataSourceEntity)) { //增加扩展的映射字段或是计算字段
					// srcField is always empty at this point, so the transfer model is built from
					// the formula.
					BillTransferEntryModel transModel = ExecUtils.getTransferModel(srcField, destField, type, formula, srcTypeName,
							allFields, (Long) entry.getPkValue(), isDynamicField);
					transModel.setSrcRenameField(destField);
					// Custom-method columns can't be queried directly. Their source fields are
					// queried under a data-set prefix, and the method runs on the query result
					// later; for example, source field qty of data set ds1 is queried as qty and
					// selected as "qty as ds1.qty".
					if (transModel.getCustomMethodStruct() != null){ //扩展字段，运算
						Map<String,BillTransferEntryModel> extMap=extFunctionMap.get(srcDsNumber);
						// The per-data-set map is reused or created; the put that follows
						// registers a newly created map.
						if(extMap==null){
							extMap=new HashMap<String,BillTransferEntryModel>(16);
						}
						extMap.put(destField, transModel);
						extFunctionMap.put(srcDsNumber, extMap);
						Set<String> paramSet = transModel.getFormulaSrcFields();
						if (!ReportUtils.isNullSet(paramSet)) {
							for (String field : paramSet) {
								addValueToMap(queryDsMap, srcDsNumber, field);
								String renameFields = field + " as "+srcDsNumber+"." + field;
								addValueToListMap(queryDsSelectFieldMap, srcDsNumber, renameFields);
							}
						}
					}else { //增加扩展的映射字段
						// For a plain mapping the formula string itself is the query expression,
						// aliased to the target field so the join output carries it under the
						// column's name; for example, formula price with target unitprice is
						// queried as "price as unitprice".
						String queryFieldNumber = transModel.getFormulaStr();
						if (!StringUtils.isEmpty(queryFieldNumber)) {
							String renameFields = queryFieldNumber + " as " + destField;
							addValueToMap(queryDsMap, srcDsNumber, renameFields);
							renameFields = destField + " as " + destField;
							addValueToListMap(queryDsSelectFieldMap, srcDsNumber, renameFields);
						}
					}
				}
				// Columns with a source data set never reach the report-side model below.
				continue;
			}
			// Only report-side formula columns get here; srcField is empty and isOrgCtrl is false.
			BillTransferEntryModel reportTransModel = getTransferModel(srcField, destField, type, formula, reportTypeName,
					fieldTypeMap, (Long) entry.getPkValue(), isDynamicField, false);
			// Plain formulas with no custom method that aren't dynamic are dropped here.
			if(reportTransModel.getCustomMethodStruct()!=null||isDynamicField){ //扩展字段
				reportTransModel.setSrcRenameField(destField);
				reportFunctionMap.put(destField, reportTransModel);
			}
		}
		DataSet resultDataSet=reportDataSet;
		// Report-side functions run first, so their fields already exist when the match entries
		// check for their key fields.
		if(!ReportUtils.isNullMap(reportFunctionMap)){
			resultDataSet = computeMapFunction("reportextmodel_A",reportFunctionMap, resultDataSet);//普通字段计算
		}
		Set<String> allReportFilterFieldSet=new HashSet(16);
		Map<String, EntityQueryModel> dsFilterModelMap = new HashMap<>(16);//过滤数据、 dsNumber
		if(matchColl!=null && !matchColl.isEmpty()){
			int dsCollSize=matchColl.size();
			for(int i=0;i<dsCollSize;++i)
			{
				DynamicObject dsEntry=matchColl.get(i);
				String dsNumber=dsEntry.getString("dsnumber");
				// Match entries for data sets that no column uses are skipped, since nothing would
				// be selected from them.
				if (!srcDsNumberSet.contains(dsNumber)) {   //获取包含映射的数据集的明细
					continue;
				}
				DynamicObject extEntity=dsEntry.getDynamicObject("extentity");
				// The extension entity's primary key serves as its entity number for the metadata,
				// filter and query calls.
				String extEntityNumber=(String) extEntity.getPkValue();
				String filterrulevalue=dsEntry.getString("filterrulevalue_tag");
				QFilter extFilter = null; 
				// An empty filter rule leaves extFilter null, which mergeQFilter ignores.
				if (null != filterrulevalue && !"".equals(filterrulevalue)) {
					extFilter = getQFilter(filterrulevalue, extEntityNumber);
				}
				Map<String, BillTransferEntryModel> billTransMap = genBillTransEntryData(reportModel, dsEntry, fieldTypeMap);
				// Custom-method mapping fields are computed on the report rows so they can serve
				// as join keys; the data-set number and entity key together only name the step in
				// the log.
				resultDataSet=computeMapFunction(dsNumber+"_"+extEntity.getPkValue(),billTransMap, resultDataSet);
				Set<String> reportFilterFieldSet = getFilterReportEntityFieldSet(reportModel, billTransMap);           //主实体过滤字段
				boolean isFieldFull=true;
				for(String reportFields:reportFilterFieldSet){
					// If any report-side key field is missing, this data set is neither queried
					// nor joined, and its columns stay absent from the output.
					if(!ReportUtils.isContainsField(reportFields, resultDataSet)){
						isFieldFull=false;
						break;
					}
				}
				if(isFieldFull){ //所有字段都存在，可以继续计算
					// The extension-side key fields are the mapping keys; adding them to the query
					// set makes the query return the join keys alongside the mapped columns.
					Set<String> extFilterFieldSet = getFilterExtEntityFieldSet(reportModel, billTransMap);  //set整理成set表里关联字段 
					ReportUtils.addToSet(allReportFilterFieldSet, reportFilterFieldSet);
					Set<Object> extQueryFieldSet = queryDsMap.get(dsNumber);
					// extQueryFieldSet comes from queryDsMap and is created empty when no column mapped
					// fields of this data set.
					if (extQueryFieldSet == null) {
						extQueryFieldSet = new HashSet<>(16);
						queryDsMap.put(dsNumber, extQueryFieldSet);
					}
					ReportUtils.addToSet(extQueryFieldSet, extFilterFieldSet);
					//构造字段查询字符串
					String extSelectProperties = getSelectFields(extQueryFieldSet);
					// Algorithm key for the query, unique per extension entity.
					String algoStr = ReportExtModelService.class.getName()+"_query_"+extEntityNumber;
					EntityQueryModel queryModel = new EntityQueryModel(dsNumber, extSelectProperties, extEntityNumber, extFilter, billTransMap, dsEntry, algoStr);
					// Keyed by data-set number, so a later match entry with the same number
					// replaces an earlier one.
					dsFilterModelMap.put(dsNumber, queryModel);
				}
			}
		}
		// Distinct values of every report-side key field, read once from the current result, feed
		// the "in" filters of all extension queries.
		Map<String,Set<Object>> reportFieldIdMap = getReportFieldIdSet(allReportFilterFieldSet, resultDataSet);          //主实体过滤取Id
		// Returns an empty map when there are no key fields or no query models, which skips the
		// whole join block.
		Map<String, DataSet> extDsMap = queryExtEntityDataSet(reportFieldIdMap, dsFilterModelMap, extFunctionMap, queryDsSelectFieldMap);
		if(extDsMap!=null&&!extDsMap.isEmpty())
		{
			// A balance field over the constant 1 gives each row a sequence number, which the
			// final orderBy uses to restore the row order after the joins.
			resultDataSet= resultDataSet.addBalanceField("1", ADDSORTSEQFIELD);
			// Shared across data sets, so each report key field is null-filled only once even when
			// several extension data sets join on it.
			Set<String> execUpSet=new HashSet<>(16);
			for (Map.Entry<String, DataSet> ext : extDsMap.entrySet()) {
				String dsNumber=ext.getKey();
				DataSet extDs=ext.getValue();
				if (extDs != null) {
					List<String> extList = queryDsSelectFieldMap.get(dsNumber);
					// A data set with no select list adds no columns, so its join is skipped.
					if (ReportUtils.isNullList(extList)) {
						continue;
					}
					// Read again on each pass, because earlier joins add fields to the result.
					String[] reportFields = getRowMetaFields(resultDataSet);
					String[] extFields = extList.toArray(new String[extList.size()]);
					EntityQueryModel queryModel = dsFilterModelMap.get(dsNumber);
					boolean isSrcReport = isSrcReport(queryModel.getMatchEntry());
					Map<String, BillTransferEntryModel> billTransMap=queryModel.getBillTransMap();
					// Null keys are replaced with type defaults on both sides before the join is
					// built, so rows with null keys can still match.
					resultDataSet=updateWhereNullData(resultDataSet,billTransMap,isSrcReport,true,execUpSet);//主数据集给关联字段补null值
					extDs=updateWhereNullData(extDs,billTransMap,isSrcReport,false,execUpSet);//拓展数据集给关联字段补null值
					JoinDataSet js = resultDataSet.leftJoin(extDs);
					//缺值字段的处理
					js = buildDataSetOnValue(js,billTransMap,isSrcReport);
					// Keeps every current report field plus this extension's select list; other
					// fields of the extension result are dropped.
					resultDataSet = js.select(reportFields, extFields).finish();
				}
			}
			resultDataSet = resultDataSet.orderBy(new String[] {ADDSORTSEQFIELD});
		}
		
		if(hasColumnCompute){
			for(int i=0;i<size;++i)
			{
				DynamicObject entry=columnColl.get(i);
				boolean isNa=entry.getBoolean("fieldunvisible");
				if(isNa){
					continue;
				}
				// Uses the plain calculateexc value, unlike the _tag formula read in the first
				// pass.
				String formula=entry.getString("calculateexc");
				String type=entry.getString("converttype");
				if(!"6".equals(type)){ //非字段计算，不计算在内
					continue;
				}
				if(StringUtils.isEmpty(formula)){
					continue;
				}
				String destField=entry.getString("fieldnumber");
				if(isNullParam(entry)){//无字段参数
					continue;
				}
				// Runs in model order, so a computed column can use columns added earlier in this
				// loop.
				resultDataSet = resultDataSet.addField(formula, destField);
			}
		}
		
		
		return resultDataSet;
	}
	
	/**
	 * Collects every column that has parameters, is not dynamic and has a field number but is
	 * absent from the data set, and reports all of them in one exception.
	 */
	private void checkDataSetContainModelCol(DynamicObject reportModel, DataSet reportDataSet) {
		DynamicObjectCollection coll = reportModel.getDynamicObjectCollection("columnentryentity");
		List<String> errorFieldNumberList = new ArrayList<>(16);
		for (DynamicObject entry : coll) {
			String fieldNumber = entry.getString("fieldnumber");
			if (isNullParam(entry)) { //无字段参数
				continue;
			}
			// Dynamic fields are produced by computation, so the input can't be expected to
			// contain them.
			if (entry.getBoolean("isdynamicfield")){
			    continue;
            }
			if (StringUtils.isEmpty(fieldNumber)){
				continue;
			}
			if (reportDataSet.getRowMeta().getField(fieldNumber, false) == null){
				errorFieldNumberList.add(fieldNumber);
			}
		}
		if (!errorFieldNumberList.isEmpty()) {
			// Turns the list text into a plain comma list; for example, [a, b] becomes a, b.
			String fields = errorFieldNumberList.toString();
			fields = fields.replace("[", "");
			fields = fields.replace("]", "");
			throw new KDBizException(new ErrorCode("checkDataSetContainModelCol", String.format(ResManager.loadKDString(
					"报表扩展模型“%1$s”中数据集字段“%2$s”，在本次查询数据集中不存在，请检查数据。", "ReportExtModelService_01",
					"mpscmm-msplan-mservice", new Object[0]), reportModel.getString("number"), fields)), new Object[0]);
		}
	}
	
	
	/**
	 * key:fieldNumber
	 * @param reportModel
	 * @return
	 */
	private Map<String, JSONObject> buildFieldJsonMap(DynamicObject reportModel){
		// The returned map is keyed by field number.
		return ReportExtUtils.buildFieldJsonMap(reportModel);
	}
	
	/**
	 * 计算字段
	 * @param billTransNumber
	 * @param billTransMap
	 * @param reportDataSet
	 * @return
	 */
	public DataSet computeMapFunction(String billTransNumber,Map<String, BillTransferEntryModel> billTransMap, DataSet reportDataSet) {
		// Adds one field per custom-method or dynamic model. The result has the added fields
		// first, then the original fields in their original order.
		DataSet reportDataSetA = reportDataSet;
		String[] reportFields = getRowMetaFields(reportDataSetA);
		List<String> addFieldList = new ArrayList<>(16);
		for(Map.Entry<String, BillTransferEntryModel> mps : billTransMap.entrySet())
		{
			long startTime = System.currentTimeMillis();
			BillTransferEntryModel fieldModel = mps.getValue();
			String functionFieldNumber=fieldModel.getSrcRenameField();
			String formulaStr = fieldModel.getFormulaStr();
			CustomMethodStruct customMethod = fieldModel.getCustomMethodStruct();
			// Without a custom method, only a dynamic field with a non-empty formula is added, as
			// a plain expression.
			if (customMethod == null){
				if (fieldModel.isDynamicField() && !StringUtils.isEmpty(formulaStr)){//动态字段
					reportDataSetA=reportDataSetA.addField(formulaStr, functionFieldNumber);
					addFieldList.add(functionFieldNumber);
				}
				continue;
			}
			// The null field is added first so that the map function, built from the current row
			// meta, has a slot to write the computed value into.
			reportDataSetA=reportDataSetA.addNullField(functionFieldNumber);
			addFieldList.add(functionFieldNumber);
			String targetField = functionFieldNumber;
			MapFunction function = CustomMethodUtils.buildAlgoMapFunction(reportDataSetA.getRowMeta(), targetField, customMethod);
			// When no function can be built, the field stays null.
			if (function != null){
				reportDataSetA = reportDataSetA.map(function);
			}
			long enddate = System.currentTimeMillis() - startTime;
			log.info("---ReportExtModelService.computeMapFunction---matchDimensions:"+billTransNumber
					+ ",functionFieldNumber = "+ functionFieldNumber
					+",targetField = "+targetField+",customMethod="+customMethod.getMethodName()
					+",cost="+enddate+"ms");
		}
		// For example, original fields a and b plus computed field c give the column order c, a,
		// b.
		if (!addFieldList.isEmpty()){  //数据集中包含计算字段时需要重新选择字段
			addFieldList.addAll(Arrays.asList(reportFields));
			String[] allFields = addFieldList.toArray(new String[addFieldList.size()]);
			reportDataSetA = reportDataSetA.select(allFields);
			reportDataSetA.print(true);
		}
		return reportDataSetA;
	}
	
	/**
	 * 获取数据集中包含的字段
	 * @param ds
	 * @return
	 */
	private String[] getRowMetaFields(DataSet ds) {
		return ds.getRowMeta().getFieldNames();
	}
	
	/**
	 * 构造关联表条件
	 * @param dataSet
	 * @param billTransMap
	 * @param isSrcReport
	 * @return
	 */
	private JoinDataSet buildDataSetOnValue(JoinDataSet dataSet, Map<String, BillTransferEntryModel> billTransMap,boolean isSrcReport) {
		// Adds one equality condition per mapping to the left join, left field first. When
		// isSrcReport is false, the report side uses the mapping's source field and the extension
		// side uses the mapping key.
		for(Map.Entry<String,BillTransferEntryModel> entrys:billTransMap.entrySet()) {
			String destField=entrys.getKey();
			BillTransferEntryModel transModel=entrys.getValue();
			String srcField = transModel.getSrcField();
			// An empty source field falls back in the same way as getSrcField.
			if(StringUtils.isEmpty(srcField)) {				
				if(transModel.getCustomMethodStruct()!=null) {
					srcField = transModel.getSrcRenameField();//此时为真实字段
				}else{
					srcField =getFieldNumber(transModel.getFormulaSrcFields());
				}
			}
			dataSet = dataSet.on(isSrcReport?destField:srcField, isSrcReport?srcField:destField);
		}
		return dataSet;
	}
	
	/**
	 * Resolves the field a mapping reads: its source field, else the renamed custom-method field,
	 * else its single formula source field.
	 */
	private String getSrcField(BillTransferEntryModel transModel) {
		String srcField = transModel.getSrcField();
		if(StringUtils.isEmpty(srcField)) {
			if(transModel.getCustomMethodStruct()!=null) {
				srcField = transModel.getSrcRenameField();//此时为真实字段
			}else{
				srcField =getFieldNumber(transModel.getFormulaSrcFields());
			}
		}
		return srcField;
	}
	
	/**
	 * 更新关联字段空值（isSrcReport决定取哪一边的字段）
	 * @param dataSet
	 * @param billTransMap
	 * @param isSrcReport
	 * @param isReportDataSet
	 * @return
	 */
	private DataSet updateWhereNullData(DataSet dataSet,Map<String,BillTransferEntryModel> billTransMap,boolean isSrcReport,boolean isReportDataSet,Set<String> execUpSet) {
		// For each mapping it first decides which name to update: the source field when
		// isSrcReport equals isReportDataSet, otherwise the mapping key.
		for(Map.Entry<String,BillTransferEntryModel> entrys:billTransMap.entrySet()) {
			String fieldNumber=entrys.getKey();
			BillTransferEntryModel transModel=entrys.getValue();
			if ((isSrcReport && isReportDataSet) || (!isSrcReport && !isReportDataSet)) {
				fieldNumber = getSrcField(transModel);
			}
			// Because of short-circuit evaluation, execUpSet is only touched for the report data
			// set; extension data sets are always updated when they contain the field.
			if((isReportDataSet && !execUpSet.add(fieldNumber)) || !ReportUtils.isContainsField(fieldNumber, dataSet)){//主数据集同一字段只处理一次，不存在的字段跳过
				continue;
			}
			// For example, for a Long field qty the expression is case when qty is null then 0
			// else qty end.
			String exp = "case when "+fieldNumber+" is null then "+getNullValue(dataSet, fieldNumber)+" else "+fieldNumber+" end";
			dataSet = dataSet.updateField(fieldNumber, exp);
		}
		return dataSet;
	}
	
	/**
	 * Picks a literal default by data type: 0 for Long, Integer and BigDecimal, false for Boolean,
	 * and an empty string literal for any other type or when no type is found.
	 */
	private String getNullValue(DataSet dataSet,String fieldNumber) {
		DataType dataType = ReportUtils.getDataType(fieldNumber,dataSet);
		if(dataType==null) {
			return "\'\'";
		}else if(dataType.equals(DataType.LongType)||dataType.equals(DataType.IntegerType)||dataType.equals(DataType.BigDecimalType)) {
			return " 0 ";
		}else if(dataType.equals(DataType.BooleanType)){
			return " false ";
		}else{
			return " \'\' ";
		}
	}
	
	/**
	 * 查询拓展实体数据
	 * @param reportFieldIdMap
	 * @param dsFilterModelMap
	 * @return
	 */
	private Map<String,DataSet> queryExtEntityDataSet(Map<String,Set<Object>> reportFieldIdMap ,Map<String, EntityQueryModel> dsFilterModelMap,Map<String,  Map<String, BillTransferEntryModel>> extFunctionMap,Map<String, List<String>> queryDsSelectFieldMap){
		// Runs one query per query model and returns the results keyed by data-set number;
		// custom-method fields are computed on each result, and their names are appended to
		// queryDsSelectFieldMap.
		Map<String,DataSet> resultMap=new HashMap<>(16);
		// Without report key values or without query models, nothing is queried.
		if(ReportUtils.isNullMap(reportFieldIdMap) || ReportUtils.isNullMap(dsFilterModelMap)){
			return resultMap;
		}
		long startTime = System.currentTimeMillis();
		for(Map.Entry<String, EntityQueryModel> entrys:dsFilterModelMap.entrySet())
		{
			EntityQueryModel model=entrys.getValue();
			String selectProperties=model.getSelectProperties();
			QFilter qfiter =model.getExtQFilter();
			String entityNumber=model.getEntityNumber();
			Map<String, BillTransferEntryModel> billTransMap=model.getBillTransMap();
			if(ReportUtils.isNullMap(billTransMap)){
				log.info("---ReportExtModelService.queryExtEntityDataSet---entityNumber:"+entityNumber
						+",selectProperties = "+selectProperties+",billTransMap is null,continue ");
				continue;
			}
			DynamicObject matchEntry=model.getMatchEntry();
			String algoKey=model.getAlgoStr();
			String dsNumber=model.getDsNumber();
			boolean isSrcReport=isSrcReport(matchEntry);
			QFilter allFieldQFilter=null;
			Set<Object> orgIdSet=null;
			boolean existsOrgCtrl=false;
			String orgField="";
			// Builds one "in" filter per mapping; an organisation-controlled mapping is set aside
			// to drive per-organisation queries instead.
			for(Map.Entry<String, BillTransferEntryModel> trans:billTransMap.entrySet())
			{
				String destField = trans.getKey();   //明细实体存在于主实体过滤字段
				BillTransferEntryModel entryModel=trans.getValue();
				boolean isOrgCtrl=entryModel.isOrgCtrl();
				Set<String> formulaSrcFields=entryModel.getFormulaSrcFields();
				CustomMethodStruct customMethod = entryModel.getCustomMethodStruct();
				String queryfieldNumber = getFieldNumber(formulaSrcFields);
				// For custom-method mappings the key values were collected under the renamed field
				// computed on the report rows.
				if (customMethod!=null){  //自定义函数字段已经映射出来，直接取映射的字段
					queryfieldNumber=entryModel.getSrcRenameField(); //设置替换字段
				}
				// Which name the extension query filters on depends on isSrcReport; with a
				// non-null extension entity it is the mapping key.
				String extQueryField=isSrcReport?queryfieldNumber:destField;
				// If several mappings are organisation-controlled, the last one iterated wins.
				if(isOrgCtrl){  //先查询业务组织
					orgIdSet=reportFieldIdMap.get(queryfieldNumber);
					existsOrgCtrl=true;
					orgField=extQueryField;
					continue;
				}
				// The filter applies to the extension-side name and takes its values from the
				// report-side field.
				QFilter fieldQFilter =buildQFilter(extQueryField,isSrcReport?destField:queryfieldNumber,reportFieldIdMap);
				
				allFieldQFilter=mergeQFilter(allFieldQFilter, fieldQFilter);
			}
			// Adds the match entry's rule filter, if there is one.
			allFieldQFilter = mergeQFilter(allFieldQFilter, qfiter); //合并过滤条件
			DataSet ds = null;
			long childStartTime = System.currentTimeMillis();
			if(existsOrgCtrl) //组织过滤，分次查询
			{
				// With no organisation ids or no organisation field, an always-false filter is
				// added, so the query keeps its select list but returns no rows.
				if(orgIdSet==null||orgIdSet.isEmpty()||StringUtils.isEmpty(orgField)) //没有业务组织过滤字段或业务组织id，不返回数据
				{
					allFieldQFilter=mergeQFilter(allFieldQFilter, buildNotEqualsQFilter());
					ds = QueryServiceHelper.queryDataSet(algoKey, entityNumber, selectProperties, new QFilter[] {allFieldQFilter}, "");
				}else{
					for(Object orgId:orgIdSet)
					{
						// Each organisation gets its own base-data filter, and its id is written
						// into the organisation field as a long literal; for example, id 101 gives
						// the expression 101L.
						QFilter orgFilter =BaseDataServiceHelper.getBaseDataFilter(entityNumber, (Long)orgId);
						DataSet oneDs = QueryServiceHelper.queryDataSet(algoKey, entityNumber, selectProperties, new QFilter[] {allFieldQFilter,orgFilter}, "");
						oneDs=oneDs.updateField(orgField, orgId+"L");
						// The results of all organisations are unioned into one data set.
						ds=mergeDataSet(ds,oneDs);
					}
				}
			}else
			{
				ds = QueryServiceHelper.queryDataSet(algoKey, entityNumber, selectProperties, new QFilter[] {allFieldQFilter}, "");
			}
			long childenddate=System.currentTimeMillis()-childStartTime;
			log.info("---ReportExtModelService.queryExtEntityDataSet---entityNumber:"+entityNumber
					+",selectProperties = "+selectProperties+",allFieldQFilter = "+ allFieldQFilter+"--------cost:"+childenddate+"ms");
			// entrys.getKey() is the data-set number, the same key that extFunctionMap uses.
			Map<String, BillTransferEntryModel> extMap=extFunctionMap.get(entrys.getKey());
			if(!ReportUtils.isNullMap(extMap))  //计算自定义函数字段
			{
				// Custom-method columns are computed on the extension data; fields that exist
				// afterwards are appended to the select list so the join carries them.
				ds=computeMapFunction(dsNumber,extMap,ds);
				for(Map.Entry<String, BillTransferEntryModel> mps : extMap.entrySet())
				{
					BillTransferEntryModel fieldModel = mps.getValue();
					String functionFieldNumber=fieldModel.getSrcRenameField();
					if(StringUtils.isEmpty(functionFieldNumber)){
						continue;
					}
					if(ReportUtils.isContainsField(functionFieldNumber, ds)) //判断是否已经包含该字段
					{
						addValueToListMap(queryDsSelectFieldMap, dsNumber, functionFieldNumber);
					}
				}
			}
			resultMap.put(dsNumber, ds);
		}
		long enddate=System.currentTimeMillis()-startTime;
		log.info("---ReportExtModelService.queryExtEntityDataSet---allcost:"+enddate+"ms");
		return resultMap;
	}
	
	/**
	 * Union that tolerates null on either side, as on the first organisation, when dsAll is still
	 * null.
	 */
	private DataSet mergeDataSet(DataSet dsAll, DataSet ds) {
		if(dsAll==null) {
			return ds;
		}
		if(ds == null) {
			return dsAll;
		}
		return dsAll.union(ds);
	}
	
	/**
	 * Returns the first non-null filter, or combines the new one into the existing filter with
	 * and; a null qf leaves it unchanged.
	 */
	private QFilter mergeQFilter(QFilter allFieldQFilter,QFilter qf) {
		if(qf!=null)
		{
			if(allFieldQFilter==null){
				allFieldQFilter=qf;
			}else{
				allFieldQFilter.and(qf);
			}
		}
		return allFieldQFilter;
	}
	
	/**
	 * 构造字段过滤，条件
	 * @param destField 被过滤的该字段 id的集合
	 * @param queryfieldNumber 主表中的字段 一般用于过滤ext的字段
	 * @param reportFieldIdMap
	 * @return
	 */
	private QFilter buildQFilter(String destField,String queryfieldNumber,Map<String,Set<Object>> reportFieldIdMap) {
		// For example, 120000 values give three "in" filters joined with or.
		Set<Object> reportFieldValueSet = reportFieldIdMap.get(queryfieldNumber);
		QFilter fieldQFilter = null;
		// When the report side has no values, the filter is always false, so the extension query
		// returns no rows.
		if (ReportUtils.isNullSet(reportFieldValueSet)) { //主单实体没有数据，构造恒不成立的条件
			fieldQFilter = buildNotEqualsQFilter();
		} else {
			List<Set<Object>> splitList = splitIdData(reportFieldValueSet);
			for (Set<Object> splitSet : splitList) {
				if (fieldQFilter == null) {
					fieldQFilter = new QFilter(destField, "in", splitSet);
				} else {
					fieldQFilter = fieldQFilter.or(new QFilter(destField, "in", splitSet));
				}
			}
		}
		return fieldQFilter;
	}
	
	/**
	 * 构造恒不成立的过滤条件，用于无可过滤数据时不返回任何数据
	 * @return QFilter
	 */
	private QFilter buildNotEqualsQFilter() {
		// Constant comparison 1 != 1, which never holds.
		return new QFilter ("1", "!=", "1", true);
	}
	
	/**
	 * 获取单值字段
	 * @param formulaSrcFields
	 * @return
	 */
	private String getFieldNumber(Set<String> formulaSrcFields){
		// Returns the last element iterated: the only field of a one-element set, or an empty
		// string for an empty set. With several fields, the choice follows the set's iteration
		// order.
		String fieldNumber="";
		for(String fs:formulaSrcFields){
			fieldNumber=fs;
		}
		return fieldNumber;
	}
	
	/**
	 * 取单据实体数据里面的Id值
	 * @param reportDataSet
	 * @return  map<fieldName,Set<Object>>
	 */
	private Map<String, Set<Object>> getReportFieldIdSet(Set<String> allReportFilterFieldSet ,DataSet reportDataSet){
		// Maps each key field to its set of distinct values; an empty field set gives an empty map
		// without reading any rows.
		Map<String, Set<Object>> reportDataMap=new HashMap<>(16);
		if(ReportUtils.isNullSet(allReportFilterFieldSet)){
			return reportDataMap;
		}
		long startTime = System.currentTimeMillis();
		// Rows are read from a copy that is closed afterwards, so reportDataSet itself is left
		// unread for the later joins.
		DataSet copyReportDataSet = reportDataSet.copy();
		int allSize=0;
		for(Row arow:copyReportDataSet){
			allSize++;
			for(String field:allReportFilterFieldSet){
				//模型数据集最新查询的数据，不包含对应的字段，则不处理
				if(!ReportUtils.isContainsField(field, copyReportDataSet)){
					continue;
				}
				// Null values are added to the set as well.
				Object value=arow.get(field);
				addValueToMap(reportDataMap, field, value);
			}
		}
		copyReportDataSet.close();
		for(String field:allReportFilterFieldSet){
			Set<Object> valueSet=reportDataMap.get(field);
			log.info("---ReportExtModelService.getReportFieldIdSet---field:"+field+",allSize = "+allSize+",valueSet.Size="+(valueSet==null?0:valueSet.size()));
		}
		long enddate=System.currentTimeMillis()-startTime;
		log.info("---ReportExtModelService.getReportFieldIdSet---cost:"+enddate+"ms");
		return reportDataMap;
	}
	
	/**
	 * 获取查询字符串
	 * @param fieldSet
	 * @return
	 */
	private String getSelectFields(Set<Object> fieldSet) {
		// Joins the expressions with ", " in set iteration order; for example, a and b as c give
		// "a, b as c".
		StringBuilder sb=new StringBuilder();
		for(Object field:fieldSet) {
			sb.append(field).append(", ");
		}
		// Drops the trailing ", "; an empty set leaves the builder empty.
		if (sb.length() >= 2) {
			sb.setLength(sb.length()-2);
		}
		return sb.toString();
	}
	
	/**
	 * 获取单据主实体过滤字段（主实体）
	 * @param matchEntry
	 * @param billTransMap
	 * @return
	 */
	private Set<String> getFilterReportEntityFieldSet(DynamicObject matchEntry,Map<String, BillTransferEntryModel> billTransMap) {
		// Report-side key fields: the renamed field of a custom-method mapping, or the formula's
		// source fields.
		return getFilterFieldSet(matchEntry, billTransMap, true);
	}
	
	/**
	 * 获取单据拓展实体过滤字段(明细实体)
	 * @param matchEntry
	 * @param billTransMap
	 * @return
	 */
	private Set<String> getFilterExtEntityFieldSet(DynamicObject matchEntry,Map<String, BillTransferEntryModel> billTransMap) {
		// Extension-side key fields: the mapping keys.
		return getFilterFieldSet(matchEntry, billTransMap, false);
	}
	
	/**
	 * 扩展拓展实体是否是主单数据集
	 * @param matchEntry
	 * @return
	 */
	private boolean isSrcReport(DynamicObject matchEntry) {
		// True only when the match entry has no extension entity.
		DynamicObject srcBillEntity=matchEntry.getDynamicObject("extentity");
		return isReportExtModelDs(srcBillEntity);
	}
	
	/**
	 * 获取过滤字段（isReportField为true时取主实体字段，否则取拓展实体字段）
	 * @return
	 */
	private Set<String> getFilterFieldSet(DynamicObject matchEntry,Map<String, BillTransferEntryModel> billTransMap,boolean isReportField) {
		// Duplicate field names from several mappings collapse in the set.
		Set<String> fieldSet=new HashSet<>(16);
		if(isReportField){
			for(Map.Entry<String, BillTransferEntryModel> mps : billTransMap.entrySet())
			{
				BillTransferEntryModel fieldModel = mps.getValue();
				Set<String> queryFieldSet = getSrcFieldNumberSet(fieldModel);
				CustomMethodStruct customMethod = fieldModel.getCustomMethodStruct();
				String functionFieldNumber=fieldModel.getSrcRenameField();
				if (customMethod != null) {
					fieldSet.add(functionFieldNumber);
					continue;
				}
				if(!ReportUtils.isNullSet(queryFieldSet)){
					fieldSet.addAll(queryFieldSet);
				}
			}
		}else{
			fieldSet.addAll(billTransMap.keySet());
		}
		return fieldSet;
	}
	
	/**
	 * The set is put back each time so that a new set is registered; duplicate values collapse.
	 */
	private void addValueToMap(Map<String,Set<Object>> map,String mapKeys,Object value){
		Set<Object> set=map.get(mapKeys);
		if(set==null){
			set=new HashSet<>(16);
		}
		set.add(value);
		map.put(mapKeys, set);
	}
	
	/**
	 * Like addValueToMap, but keeps insertion order and duplicates.
	 */
	private void addValueToListMap(Map<String, List<String>> map, String mapKeys, String value) {
		List<String> list = map.get(mapKeys);
		if (list == null) {
			list = new ArrayList<>(16);
		}
		list.add(value);
		map.put(mapKeys, list);
	}
	
	/**
	 * 获取单据实体过滤字段
	 * @param fieldModel
	 * @return
	 */
	private Set<String> getSrcFieldNumberSet(BillTransferEntryModel fieldModel) {
		Set<String> formulaSrcFields=fieldModel.getFormulaSrcFields();
		return formulaSrcFields;
	}
	
	/**
	 * 判断是否是模型
	 * @param ds
	 * @return
	 */
	private boolean isReportExtModelDs(DynamicObject ds){
		// True only for null; any non-null entity counts as an external data source.
		return ds==null?Boolean.TRUE:Boolean.FALSE;
	}
	
	/**
	 * 根据字段映射生成字段计算所需的实体类
	 * @param reportExtModel
	 * @param matchEntry
	 * @param allFields
	 * @return
	 */
	private Map<String, BillTransferEntryModel> genBillTransEntryData(DynamicObject reportExtModel,DynamicObject matchEntry, Map<String, JSONObject> allFields) {
		// Maps each field-mapping row to a transfer model keyed by srcfieldnumber, used as the
		// extension-side field; targetfieldnumber becomes the report-side source field. Formulas
		// are parsed against msplan_reportdsfield, and a repeated key keeps the last row.
		DynamicObjectCollection fieldMappingAll=matchEntry.getDynamicObjectCollection("fieldmatchentry"); //设置字段映射标识
		MainEntityType srcType = MetadataServiceHelper.getDataEntityType("msplan_reportdsfield");
		String srcTypeName = srcType.getName();
		Map<String, BillTransferEntryModel> resultMap=new HashMap<>(16);
		for(DynamicObject mapping:fieldMappingAll)
		{
			String destField=mapping.getString("srcfieldnumber");
			String type=mapping.getString("matchconverttype");
			String formula=mapping.getString("matchcalculateexc_tag");
			String srcField=mapping.getString("targetfieldnumber");
			boolean isOrgCtrl=mapping.getBoolean("matchisorgctrl");
			resultMap.put(destField,getTransferModel(srcField, destField, type, formula, srcTypeName, allFields, (Long)mapping.getPkValue(), false,isOrgCtrl));
		}
		return resultMap;
	}
	
		/**
		 * Turns one column or mapping definition into a BillTransferEntryModel: formulaStr is the
		 * expression to evaluate or query, formulaSrcFields collects the fields it reads, and
		 * customMethod is set when the formula calls a custom method.
		 */
		public BillTransferEntryModel getTransferModel(String srcField,String destField,String type,String formula,String srcTypeName,Map<String, JSONObject> allFields,Long entyId,boolean isDynamicField,boolean isOrgCtrl) {
			Set<String> formulaSrcFields = new HashSet<>(8); //公式中引用的字段
			CustomMethodStruct customMethod = null; //记录自定义方法的Struct，用于判断字段是否需要计算
			String formulaStr;
			// Without a source field the definition is a formula, which is parsed by its type.
			if (StringUtils.isEmpty(srcField)) {   //默认计算字段（非单据标准的映射扩展字段）
				// Type 2 is a serialized list of condition and value pairs, turned into a CASE
				// expression; for example, two items give CASE WHEN c1 THEN v1 WHEN c2 THEN v2
				// END.
				if (Objects.equals(type, "2")) {
					CRValByConditions valByConditions = SerializationUtils.fromJsonString(formula, CRValByConditions.class);
					MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(srcTypeName);
					StringBuilder sb = new StringBuilder(128);
					sb.append("CASE");
					for (CRValByCondition item : valByConditions.getItems()) {
						FilterCondition filterCondition = item.getCondition().getFilterCondition();
						FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
						String[] strings = filterBuilder.buildFilterScript();
						String conditionFormula = strings[0];
						String valFormula = item.getFormula().getExpression();
						// Strips the entity prefix so the value refers to plain field names.
						valFormula = valFormula.replace(srcTypeName + ".", "");
						JSONObject prop = allFields.get(valFormula);
						if("entryentity.material".equalsIgnoreCase(destField) || "entryentity.comboxmateriel".equalsIgnoreCase(destField)) {
							valFormula = ReportExtUtils.transMaterial(null, null, allFields, valFormula);
						}
						String upperCase = valFormula.toUpperCase(Locale.ENGLISH);
						// Date-function results are cast so the branch yields a Timestamp; for
						// example, NOW() becomes cast(NOW() AS Timestamp).
						if (upperCase.startsWith("NOW(") || upperCase.startsWith("DATE(") || upperCase.startsWith("TO_DATE(") || upperCase.startsWith("DATEADD(")) {
								valFormula = "cast(" + valFormula + " AS Timestamp)";
						}

						// Both formulas also add the fields they read to formulaSrcFields.
						valFormula = DataSourceFetchDataUtil.getFormulaVariable(valFormula, formulaSrcFields);
						conditionFormula = DataSourceFetchDataUtil.getConditionFormulaVariable(conditionFormula, formulaSrcFields, mainEntityType);
						sb.append(" WHEN ").append(conditionFormula).append(" THEN ").append(valFormula);
					}
					formulaStr = sb.append(" END").toString();
				} else {
					boolean isUnSet = StringUtils.isEmpty(formula);
					// The formula is a JSON object whose expression property holds the text; an
					// empty formula leaves formulaStr null.
					JSONObject jo = isUnSet ? null : JSON.parseObject(formula);
					formulaStr = jo == null ? null : jo.getString("expression");
					 if (formulaStr != null && !StringUtils.isEmpty(formulaStr)) { //默认映射
						formulaStr = formulaStr.replace(srcTypeName + ".", "");
						JSONObject prop = allFields.get(formulaStr);

						if ("entryentity.material".equalsIgnoreCase(destField) || "entryentity.comboxmateriel".equalsIgnoreCase(destField)) {
							formulaStr = ReportExtUtils.transMaterial(null, null, allFields, formulaStr);
						}
						// Type 3 is a constant: non-numeric text is quoted, so abc becomes 'abc',
						// while 12 stays as it is; constants add no source fields.
						if (Objects.equals(type, "3") && !NumberUtils.isNumber(formulaStr) ) { //常量
							formulaStr = String.format("'%s'", formulaStr);
						} else if(!Objects.equals(type, "3")) {
							formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);
						}
					}
				}
				// A zero entry id skips the custom-method lookup, leaving customMethod null.
				if (!entyId.equals(0L)) {
					customMethod = CustomMethodUtils.getCustomMethodStructByCalFields(formulaStr);
				}
			} else {    //默认映射计算（标准映射字段）
				// The source field itself is the formula; it still passes through
				// getFormulaVariable so that it lands in formulaSrcFields.
				formulaStr = srcField;
				JSONObject prop = allFields.get(formulaStr);

				if ("entryentity.material".equalsIgnoreCase(destField) || "entryentity.comboxmateriel".equalsIgnoreCase(destField)) {
					formulaStr = ReportExtUtils.transMaterial(null, null, allFields, formulaStr);
				}
				formulaStr = DataSourceFetchDataUtil.getFormulaVariable(formulaStr, formulaSrcFields);
			}

			return new BillTransferEntryModel(destField, srcField, formulaStr,formulaSrcFields, type, customMethod, entyId,isDynamicField,isOrgCtrl);
		}
	
	
	
	/**
	 * 获取模型实体数据
	 * @param id
	 * @return
	 */
	private DynamicObject getReportExtModel(Long id)
	{
		// The caller treats a null result as no model.
		return BusinessDataServiceHelper.loadSingleFromCache(id, "msplan_reportextmodel");
	}
	
	/**
	 * 根据过滤内容生成过滤条件
	 * 
	 * @param filterContent
	 * @param entityName
	 * @return QFilter
	 */
	private QFilter getQFilter(String filterContent, String entityName) {
		// Parses the stored JSON condition against the entity and returns the resulting QFilter.
		FilterBuilder fb = getFilterBuilder(filterContent, entityName);
		return fb.getQFilter();
	}
	
	/**
	 * 根据json串生成初步过滤builder
	 * 
	 * @param filterContent
	 * @param entityName
	 * @return
	 */
	private FilterBuilder getFilterBuilder(String filterContent, String entityName) {
		// Deserializes the condition and builds it against the entity's metadata, with a
		// UserService set on the builder before buildFilter(false).
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
		FilterBuilder fb = new FilterBuilder(entityType, filterCondition);
		UserService userService = new UserService();
		fb.setUserService(userService);
		fb.buildFilter(false);
		return fb;
	}

	/**
	 * 将集合数据根据指定大小拆分成若干组
	 * 
	 * @param objectSet
	 * @return
	 */
	private List<Set<Object>> splitIdData(Set<Object> objectSet) {
		// For example, 120000 values give times = 2 + 1 = 3 and batches of 50000, 50000 and 20000;
		// at or below 50000 the original set is returned as the only batch.
		int size = objectSet.size();
		List<Set<Object>> splitList = new ArrayList<>(16);
		if (size <= IDBATCHMAXSIZE) {//没有超出界线，则返回所有的
			splitList.add(objectSet);
			return splitList;
		} else { //需要拆分
			int times = size / IDBATCHMAXSIZE;
			if (size % IDBATCHMAXSIZE > 0) { //有余数的话就多拆分一次
				++times;
			}
			List<Object> allList = new ArrayList<Object>(objectSet);
			for (int i = 1; i <= times; i++) {
				List<Object> subList;
				if (i < times) {
					subList = allList.subList(IDBATCHMAXSIZE * (i - 1), (IDBATCHMAXSIZE * i) );
				} else {
					subList = allList.subList(IDBATCHMAXSIZE * (i - 1), size);
				}
				// Each subList view is copied into a new set, so the batches don't depend on
				// allList.
				splitList.add(new HashSet(subList));
			}
		}
		return splitList;
	}
	
	/**
	 * 字段参数为空时返回true
	 * @param entry
	 * @return
	 */
	private boolean isNullParam(DynamicObject entry) {
		// A column counts as having no parameters when its tag is empty or the empty JSON object
		// {}.
		String fieldParam=entry.getString("fieldparam_tag");
		return StringUtils.isEmpty(fieldParam)||"{}".equals(fieldParam);
	}
	
	
	
	

}
