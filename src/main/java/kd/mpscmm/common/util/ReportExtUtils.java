/*
 * Turns platform field metadata into compact JSON descriptors for report columns and reads those
 * descriptors back. The buildJsonByProp overloads find a property, either directly or through an
 * entity number and field key, and map its type to a one-letter "fieldtype" code with
 * type-specific extras. removeFieldKey strips the key and name on request. queryReportExtModel
 * picks a report's active extension model from the current filter. buildFieldJsonMap gathers a
 * model's stored descriptors, and the is* predicates and transMaterial interpret them to rewrite a
 * field path and add an id filter. The class keeps no state beyond its logger.
 */
package kd.mpscmm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BaseUnitqtyProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.RefProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 报表字段工具
 * 
 **/
public class ReportExtUtils {

	/**
	 * Used only by queryReportExtModel, to record which model number was chosen.
	 */
	private static final Log logger = LogFactory.getLog(ReportExtUtils.class);
	
	/**
	 * 获取实体元数据信息
	 */
	public static EntityMetadata getEntityMetadata(String reportEntity) {
		
		// readRuntimeMeta takes the metadata id, so the entity number is resolved to that id
		// first.
		Object reportEntityId = MetadataDao.getIdByNumber(reportEntity,MetaCategory.Entity);
		EntityMetadata entityMetadata= (EntityMetadata)MetadataDao.readRuntimeMeta(reportEntityId,MetaCategory.Entity);
		return entityMetadata;
	}
	
	/**
	 * 获取基础资料属性字段列表
	 * @param entityMetadata
	 * @return
	 */
	public static Map<String,EntityItem<?>> getBaseDataPropFieldItemMap(EntityMetadata entityMetadata){
		
		List<EntityItem<?>> items = entityMetadata.getItems();
		// A LinkedHashMap keeps the metadata's item order, so callers see fields in design order;
		// a repeated key keeps its first position but takes the later item.
		Map<String,EntityItem<?>> itemMap = new LinkedHashMap<>(16);
		for( EntityItem<?> item : items ){
		
			if( item instanceof BasedataPropField) {
				itemMap.put( item.getKey() , item );
			}
		}
		
		return itemMap;
	}
	/**
	 * 截取文本，最多保留前240个字符
	 * @param fullText
	 * @return
	 */
	public static String getSimpleText(String fullText) {
		// Null and texts of 240 characters or fewer come back unchanged; a 300-character text
		// returns its first 240 characters.
		if( fullText != null && fullText.length()>240 ) {
			return fullText.substring( 0, 240 );
		}
		return fullText;
	}
	/**
	 * 
	 * @return 属性名称
	 */
	public static String getBasePropFieldName(EntityItem<?> fieldEntityItem) {
		
		// The cast requires a BasedataPropField, such as an item from getBaseDataPropFieldItemMap;
		// any other item type throws ClassCastException.
		return ((BasedataPropField)fieldEntityItem).getName().getLocaleValue();
	}
	/**
	 * 创建报表动态字段描述信息
	 * @param prop
	 * @param fieldNumber
	 * @param displayName
	 * @return
	 */
	public static String buildJsonByProp(IDataEntityProperty prop,
			String fieldNumber, String displayName) {
		
		// A missing property gives null rather than JSON, and removeFieldKey passes that null
		// through unchanged.
		if( prop == null ) {
			return null;
		}
		JSONObject dataJsonObject = new JSONObject(16);
		// removeFieldKey deletes the keys "fieldnumer" and "fieldname" by these exact names.
		dataJsonObject.put("fieldnumer", fieldNumber);
		dataJsonObject.put("fieldname", displayName);
		// The first matching instanceof branch wins, so the order of the checks decides the code,
		// for example DateTimeProp before DateProp. A property that matches no branch gets only
		// its key and name.
		if( prop instanceof FlexProp ) {
			dataJsonObject.put("fieldtype", "J");
			dataJsonObject.put("flextype", "1");
			dataJsonObject.put("refbasedataprop", ((FlexProp)prop).getBasePropertyKey());
		}
		else if( prop instanceof BasedataProp ) {
			dataJsonObject.put("fieldtype", "G");
			dataJsonObject.put("entityobject", ((BasedataProp)prop).getBaseEntityId());
			dataJsonObject.put("displayprop", ((BasedataProp)prop).getDisplayProp());
			dataJsonObject.put("refprop", getRefFields((BasedataProp)prop));
		}
		else if( prop instanceof ComboProp) {
			dataJsonObject.put("fieldtype", "F");
			List<ValueMapItem> itemList = ((ComboProp)prop).getComboItems();
			Set<String> valueSet = new HashSet<>(16);
			JSONObject itemObject;
			JSONArray itemJs = new JSONArray(16);
			for( ValueMapItem vi : itemList ) {
				// valueSet.add returns false for a value already seen, so a repeated combo value
				// keeps only its first item's name, and null items are skipped.
				if( vi != null && valueSet.add(vi.getValue()) ){
					itemObject = new JSONObject();
					itemObject.put("combstatusvalue", vi.getValue());
					itemObject.put("combstatusname", vi.getName().getLocaleValue());
					itemJs.add(itemObject);
				}
			}
			dataJsonObject.put("statusentryentity", itemJs);
		}
		else if( prop instanceof QtyProp
				||prop instanceof DecimalProp) {
			dataJsonObject.put("fieldtype", "B");
			dataJsonObject.put("zeroshow", ((DecimalProp)prop).isZeroShow());
			dataJsonObject.put("bigdecimalscale", ((DecimalProp)prop).getScale());
			// A base-unit quantity also records the key of its related material field as
			// "measureunitfield".
			if( prop instanceof BaseUnitqtyProp ) {
				dataJsonObject.put("measureunitfield", ((BaseUnitqtyProp)prop).getRelatedMaterielKey());
			}
		}
		else if( prop instanceof DateTimeProp) {
			dataJsonObject.put("fieldtype", "E");
			// Both date types share code "E"; only the mask, "A" here and "B" for DateProp, tells
			// date-time apart from date.
			dataJsonObject.put("dateformatmask", "A");
		}
		else if( prop instanceof DateProp) {
			dataJsonObject.put("fieldtype", "E");
			dataJsonObject.put("dateformatmask", "B");
		}
		else if( prop instanceof BooleanProp) {
			dataJsonObject.put("fieldtype", "C");
		}
		else if( prop instanceof LongProp) {
			dataJsonObject.put("fieldtype", "I");
			dataJsonObject.put("zeroshow", ((LongProp)prop).isZeroShow());
		}
		else if( prop instanceof IntegerProp) {
			dataJsonObject.put("fieldtype", "D");
			dataJsonObject.put("zeroshow", ((IntegerProp)prop).isZeroShow());
		}
		else if( prop instanceof BigIntProp) {
			dataJsonObject.put("fieldtype", "D");
			dataJsonObject.put("zeroshow", ((BigIntProp)prop).isZeroShow());
		}
		else if( prop instanceof TextProp) {
			dataJsonObject.put("fieldtype", "A");
		}

		return dataJsonObject.toJSONString();
	}
	
	public static String buildJsonByProp(String entityNumber,
			String fieldNumber, String displayName) {
		
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		Map<String,IDataEntityProperty> propMap = mainType.getAllFields();
		// getAllFields is keyed by field key, so an unknown fieldNumber yields a null prop and the
		// result is null.
		IDataEntityProperty prop = propMap.get(fieldNumber);
		return buildJsonByProp(prop,fieldNumber,displayName);
	}
	/**
	 * 创建报表动态字段描述信息
	 * @param entityNumber 来源实体标识
	 * @param fieldNumber 动态值字段标识（DsFieldNumber）
	 * @param displayName 显示列标识（labelfieldnum）
	 * @param includeFieldNumber 是否包含动态值字段标识（fieldnumer）
	 * @return 字段描述信息
	 */
	public static String buildJsonByProp(String entityNumber, String fieldNumber, String displayName , boolean includeFieldNumber) {
		String js = buildJsonByProp(entityNumber, fieldNumber, displayName);
		// Builds the full descriptor first, then drops the key and name unless includeFieldNumber
		// is true.
		return removeFieldKey( js , includeFieldNumber);
	}
	/**
	 * 创建报表字段描述信息
	 * @param prop
	 * @param includeFieldNumber
	 * @return
	 */
	public static String buildJsonByProp(IDataEntityProperty prop,boolean includeFieldNumber) {
		
		// The key and the localized display name come from prop itself, so prop must not be null
		// here, unlike in the three-argument overload.
		String js = buildJsonByProp(prop,prop.getName(),prop.getDisplayName().getLocaleValue());
		return removeFieldKey( js , includeFieldNumber);
	}
	/**
	 * 移除列描述中可选字段
	 * @param js
	 * @param includeFieldNumber
	 * @return
	 */
	private static String removeFieldKey(String js, boolean includeFieldNumber) {
		// Runs only when the caller excludes the key and the JSON is non-empty; it parses the
		// JSON, removes the key and name, and reserializes it, leaving only the type information.
		if( !includeFieldNumber 
				&& js != null 
				&& !"".equals(js) ) {
			
			JSONObject obj = JSON.parseObject(js);
			obj.remove("fieldnumer");
			obj.remove("fieldname");
			
			return obj.toJSONString();
		}
		return js;
	}
	/**
	 * 获取动态属性字段
	 * @return
	 */
	public static String getRefFields(BasedataProp prop) {
		
		// The extend name lists the reference's loaded properties. When it contains brackets, only
		// the text between the first "[" and the first "]" is used.
		RefEntityType refEntityType = (RefEntityType)prop.getDynamicComplexPropertyType();
		StringBuilder sb = new StringBuilder();
		if( refEntityType != null && refEntityType.getExtendName()!=null) {
			String extendNames = refEntityType.getExtendName();
			int indexS = extendNames.indexOf("[");
			int indexE = extendNames.indexOf("]");
			if( indexS >= 0 && indexE >= 0 ) {
				extendNames = extendNames.substring(indexS+1,indexE);
			}
			String[] fields = extendNames.split(",");
			for(String field:fields ) {
				// Empty entries and "id" are dropped; for example, "[id,number,name]" becomes
				// "number,name".
				if( !StringUtils.isEmpty(field) && !field.equals("id")) {
					sb.append(field).append(",");
				}
			}
		}
		// Every kept field is followed by a comma, so a non-empty builder always has at least two
		// characters, and this trims the trailing comma.
		return sb.length()>1?sb.substring(0, sb.length()-1):sb.toString();
	}
	/**
	 * 创建基础资料属性字段描述信息，非基础资料属性字段返回空串
	 * @return
	 */
	public static String buildJsonByMetaField(EntityMetadata entityMetadata,EntityItem<?> fieldEntityItem ) {
		
		// Code "H" marks a base-data property field; the predicate isBasePropData tests for this
		// same code.
		JSONObject dataJsonObject = new JSONObject(16);
		
		if( fieldEntityItem instanceof BasedataPropField) {
			dataJsonObject.put("fieldtype", "H");
			dataJsonObject.put("fieldnumer", fieldEntityItem.getKey());
			dataJsonObject.put("displayprop", ((BasedataPropField)fieldEntityItem).getRefDisplayProp());
			
			// getRefBaseFieldId names the base-data field in the same metadata that this property
			// hangs on; the lookup relies on that item being a BasedataField.
			String refBaseId = ((BasedataPropField)fieldEntityItem).getRefBaseFieldId();
			
			BasedataField refEntityItem = (BasedataField)entityMetadata.getItemById(refBaseId);
			dataJsonObject.put("refbasedataprop", refEntityItem.getKey());
			// The base entity is stored by id, and the descriptor carries its number, as
			// "entityobject" does for code "G".
			dataJsonObject.put("entityobject",MetadataDao.getEntityNumberById(refEntityItem.getBaseEntityId()));
			dataJsonObject.put("refprop", getDisplayProp(refEntityItem));
			
			return dataJsonObject.toJSONString();
		}
		return "";
	}
	/**
	 * 构建字段树结构，包含动态属性
	 * @param entity
	 * @return
	 */
	public static TreeNode buildRefColTree( String entity ) {
		
		PropTreeBuildOption ops = new PropTreeBuildOption();
		// The primary key is included and child entities are left out, so the tree holds header
		// fields and their dynamic properties plus id.
		ops.setIncludePKField(true);
		ops.setIncludeChildEntity(false);
		MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
		return  FormTreeBuilder.buildDynamicPropertyTree(type, ops);	
	}
	/**
	 * 拆分列值为：列号集合
	 * @param combColVal
	 * @return
	 */
	public static final List<String> splitCombColToList( String combColVal ){
		List<String> columnList = new ArrayList<>();
		if( combColVal != null ) {
			// Blank pieces are dropped, so "a,,b, " gives [a, b], and null gives an empty list.
			String[] keys = combColVal.split(",");
			for( String key:keys ) {
				if( kd.bos.dataentity.utils.StringUtils.isNotBlank(key)) {
					columnList.add(key);
				}
			}
		}
		return columnList;
	}
	/**
	 * 获取显示属性
	 * @param refEntityItem
	 * @return
	 */
	public static String getDisplayProp(BasedataField refEntityItem) {
		
		StringBuilder sb = new StringBuilder();
		// Joins the names of the referenced properties with commas; a null or empty list gives "".
		List<RefProp> list = refEntityItem.getRefProps();
		if( list != null ) {
			for( RefProp ref:list ) {
				sb.append( ref.getName() ).append(",");
			}
		}
		return sb.length()>1?sb.substring(0, sb.length()-1):sb.toString();
	}
	/**
	 * 查询扩展模型
	 * @param queryParam
	 * @return
	 */
	public static DynamicObject queryReportExtModel(ReportQueryParam queryParam , String reportEntity){
		
		DynamicObject obj = null;
		if(!kd.bos.dataentity.utils.StringUtils.isEmpty(reportEntity)) {
			FilterInfo filterInfo = queryParam.getFilter();
			String sp = "id,number,reportrangefieldnumber,reportrangefieldvalue,audittime";
			// Only enabled models with status "C" for this report are read, newest audit time
			// first.
			QFilter qf = new QFilter("reportentity","=",reportEntity);
			qf.and(new QFilter("enable","=","1"));
			qf.and(new QFilter("status","=","C"));
			DynamicObjectCollection coll = 
					QueryServiceHelper.query("msplan_reportextmodel", sp, 
							new QFilter[] {qf}, 
							"audittime desc,reportrangefieldnumber desc");
			
	
			// The first acceptable model in sort order wins. A model with no range field matches
			// unconditionally; otherwise the filter must hold its range field with a value inside
			// the model's range list. With no match, or with an empty reportEntity, the result is
			// null.
			for( DynamicObject extModel:coll ) {
				String rangeFieldNumber = extModel.getString("reportrangefieldnumber");
				String rangeFieldValue = extModel.getString("reportrangefieldvalue");
				if ( kd.bos.dataentity.utils.StringUtils.isEmpty(rangeFieldNumber)  ) {
					
					obj = extModel;
					break;
				}
				else if( filterInfo.containProp(rangeFieldNumber)) {
					String filterValue = filterInfo.getString(rangeFieldNumber);
					if( isContainStrValye( rangeFieldValue,filterValue  ) ) {
						
						obj = extModel;
						break;
					}
				}
			}
		}
		// Logs the chosen model's number, or "null" when nothing matched.
		logger.info("-----mmc.ReportExtUtils.queryReportExtModel,reportEntity="+reportEntity+",obj="+(obj==null?"null":obj.getString("number")) );
		return obj;
	}
	
	/**
	 * Both empty counts as a match, and exactly one empty does not. Otherwise the range text must
	 * contain ",value,", so stored lists need leading and trailing commas: ",A01,A02," matches
	 * "A02", but "A01,A02" would not match "A01".
	 */
	private static boolean isContainStrValye( String rangeValues , String filterValues ) {
		
		if( StringUtils.isEmpty(rangeValues) && StringUtils.isEmpty(filterValues) ) {
			return true;
		}
		if( !StringUtils.isEmpty(rangeValues) && !StringUtils.isEmpty(filterValues) ) {
			return rangeValues.contains( ","+filterValues+",");
		}
		return false;
	}
	/**
	 * 是否为基础资料类型
	 * @param fieldParamJs
	 * @return
	 */
	public static boolean isBaseData(JSONObject fieldParamJs){
		
		// Code "G" is written by buildJsonByProp for BasedataProp fields.
		return "G".equals(fieldParamJs.getString("fieldtype"));
	}
	/**
	 * 是否为基础资料属性类型
	 * @param fieldParamJs
	 * @return
	 */
	public static boolean isBasePropData(JSONObject fieldParamJs){
		
		return "H".equals(fieldParamJs.getString("fieldtype"));
	}
	/**
	 * 是否为物料基础资料字段属性
	 * @param fieldParamJs
	 * @return
	 */
	public static boolean isMaterialBaseDataProp(JSONObject fieldParamJs) {
		
		if( isBaseData(fieldParamJs) ){
			
			// The descriptor's entity number must be one of the material entities in
			// materialPropSet.
			return materialPropSet().contains(fieldParamJs.getString("entityobject"));
		}
		return false;
	}
	/**
	 * 是否为基础资料字段属性
	 * @param fieldParamJs
	 * @return
	 */
	public static boolean isBaseDataProp(JSONObject fieldParamJs) {
		// Gives the same result as isBasePropData, a check for code "H".
		return isBasePropData(fieldParamJs);
	}
	/**
	 * 获取基础资料属性实体标识
	 * @param fieldParamJs
	 * @return
	 */
	public static String getEntityObjectId(JSONObject fieldParamJs) {
		
		return fieldParamJs.getString("entityobject");
	}
	/**
	 * 是否为组织基础资料
	 * @param fieldParamJs
	 * @return
	 */
	public static boolean isOrgBaseDataProp(JSONObject fieldParamJs) {
		
		if( isBaseData(fieldParamJs) ){
			
			// The entity number is compared case-insensitively.
			return "bos_org".equalsIgnoreCase(fieldParamJs.getString("entityobject"));
		}
		return false;
	}
	/**
	 * 获取物料子属性实体
	 * @return
	 */
	public static Set<String> materialPropSet(){
		
		// Builds a new mutable set on each call, so a caller that changes it affects no one else.
		Set<String> set = new HashSet<>(16);
		set.add("bd_material");
		set.add("bd_materialinventoryinfo");
		set.add("bd_materialmftinfo");
		set.add("bd_materialpurchaseinfo");
		set.add("bd_materialsalinfo");
		set.add("bd_materialplan");
		set.add("mpdm_materialplan");
		return set;
	}
	/**
	 * 物料转换
	 * @param masterIdSet
	 * @param filter
	 * @param allFields
	 * @param formulaStr
	 * @return
	 */
	public static String transMaterial(Set<Long> masterIdSet,
			QFilter filter,
			Map<String, JSONObject> allFields, String formulaStr) {
		
		boolean hasFilter;
		boolean hasMtField = false;
		
		// For example, "material.group.name" tries "material.group" and then "material" until it
		// finds a configured key. If none is found, formulaStr is returned unchanged and no filter
		// is touched.
		JSONObject prop = allFields.get(formulaStr);
		String formula = formulaStr;
		int indexOf = -1;
	
		// 逐级去掉末尾的“.属性”，直到找到已配置的字段
		while ( prop == null && (indexOf = formula.lastIndexOf('.')) > -1) {
			
			formula = formula.substring(0,indexOf);
			prop = allFields.get(formula);
		}
		if( prop != null ) {
			
			{
				if( isMaterialBaseDataProp(prop)) {
					
					formulaStr = formula;
					String baseEntityId = getEntityObjectId(prop);
					// Material sub-entities other than bd_material are compared through
					// ".masterid", so ids are matched at master level; for example, "mat.name"
					// pointing to bd_materialplan becomes "mat.masterid".
					if( !"bd_material".equalsIgnoreCase(baseEntityId)) {
						formulaStr += ".masterid";
					}
					hasMtField = true;
				}
				else if( isBaseDataProp(prop)) {
					
					// A base-data property field ("H") keeps the trimmed path itself as the filter
					// target.
					formulaStr = formula;
					hasMtField = true;
				}
			}
			// A null masterIdSet means no id restriction, so the filter is left alone.
			hasFilter = masterIdSet != null;
			if( hasFilter ) {
				if( hasMtField ) {
					if( filter == null ) {
						filter = new QFilter(formulaStr,"in", masterIdSet);
					}
					else {
						// and() appends to the caller's QFilter object in place.
						filter.and(new QFilter(formulaStr,"in", masterIdSet));
					}
				}
				else {
					if( filter == null ) 
					{
						// When ids were requested but the path carries no material or property
						// field, an always-false condition lets the query return no rows.
						filter = new QFilter("1","!=","1",true);
					}
					else 
					{
						filter.and(new QFilter("1","!=","1",true));
					}
				}
			}
		}
		return formulaStr;
	}
	/**
	 * 构建报表字段配置Map
	 * @param reportModel
	 * @return Map 键：字段标识，值：fieldParam
	 */
	public static Map<String, JSONObject> buildFieldJsonMap( DynamicObject reportModel ){
		
		Map<String,JSONObject> map = new HashMap<>(64);
		
		// Data-source columns are keyed by "dsfieldnumber", and blank keys are skipped.
		DynamicObjectCollection coll = reportModel.getDynamicObjectCollection("entryentitydscolumn");
		String fieldNumber;
		
		for( DynamicObject entry:coll ) {
			
			fieldNumber = entry.getString("dsfieldnumber");
			if( !kd.bos.dataentity.utils.StringUtils.isEmpty(fieldNumber) ) {
				map.put( fieldNumber, convertJsonObject(entry.getString("dsfieldparam_tag")));
			}
		}
		coll = reportModel.getDynamicObjectCollection("columnentryentity");
		for( DynamicObject entry:coll ) {
			
			fieldNumber = entry.getString("fieldnumber");
			// Only columns flagged dynamic are added; on a shared key, this second pass overwrites
			// the data-source column's descriptor.
			if( entry.getBoolean("isdynamicfield") && !kd.bos.dataentity.utils.StringUtils.isEmpty(fieldNumber) ) {
				map.put( fieldNumber, convertJsonObject(entry.getString("fieldparam_tag")));
			}
		}
		return map;
	}
	/**
	 * 转换JSONObject
	 * @param paramValue
	 * @return
	 */
	public static JSONObject convertJsonObject(String paramValue) {
		// A blank value or "{}" gives a new empty object, so callers always get a usable
		// JSONObject for an empty parameter.
		if( kd.bos.dataentity.utils.StringUtils.isEmpty(paramValue) || "{}".equals(paramValue)) {
			return new JSONObject();
		}
		else {
			return  JSON.parseObject(paramValue);
		}
	}
}
