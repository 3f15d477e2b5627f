/*
 * Builds a field tree for a bill's main entity, and lists the reference fields of a base-data
 * entity described by a JSON field parameter. The tree method takes the field nodes from
 * BillFieldEntityHelper and places them under one opened root node named after the main entity.
 * Each node goes under its parent when that parent is among the returned nodes, and under the root
 * otherwise. The reference-field path starts from id, number and name, then adds the display
 * property and the comma-separated reference properties without duplicates. It then looks each key
 * up in the entity metadata to fill in its display name and field type.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

public class ReportExtBuildTreeHelper {

	/**
	 * When isShowIdField is true the nodes come from buildFldCalTreeNodes, otherwise from
	 * buildFldTreeNodes. The root node's id is the empty string, and the field argument is not
	 * read.
	 */
	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, String field, boolean isShowIdField) {
		MainEntityType mainType = parameter.getMainType();
		TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
		billNode.setIsOpened(true);

		List<TreeNode> fldNodes = isShowIdField ? BillFieldEntityHelper.buildFldCalTreeNodes(parameter)
				: BillFieldEntityHelper.buildFldTreeNodes(parameter);
		
		// Every node is indexed by id before any linking, so a child listed ahead of its parent
		// still finds that parent.
		Map<String, TreeNode> nodeMap = new HashMap<>(16);
		for (TreeNode node : fldNodes) {
			nodeMap.put(node.getId(), node);
		}

		for (TreeNode node : fldNodes) {
			TreeNode parentNode = nodeMap.get(node.getParentid());
			// A parent id that matches no returned node, as top-level fields have, makes the node
			// a direct child of the root, and its parentid is rewritten to the root's id.
			if (parentNode == null) {
				node.setParentid(billNode.getId());
				billNode.addChild(node);
			} else {
				parentNode.addChild(node);
			}
		}
		return billNode;
	}
	
	public static boolean isBaseData(JSONObject fieldParamJs) {
		return "G".equals(fieldParamJs.getString("fieldtype"));
	}
	
	public static boolean isBaseDataProp(JSONObject fieldParamJs) {
		return "H".equals(fieldParamJs.getString("fieldtype"));
	}
	/**
	 * The order is the fixed keys first, then displayprop, then each refprop key. For example,
	 * displayprop "name" with refprop "number,model" gives id, number, name, model.
	 */
	private static List<String> buildRefFieldist(JSONObject fieldParamJs){
		
		List<String> fieldList=buildBaseFieldList();
	
		String displayProp=fieldParamJs.getString("displayprop");
		String refProp=fieldParamJs.getString("refprop");
		
		addToList(displayProp,fieldList);
		
		if(!StringUtils.isEmpty(refProp)) {
			String[] keys=refProp.split(",");
			for(String refField:keys) {
				addToList(refField,fieldList);
			}
		}
		return fieldList;
	}
	/**
	 * Empty keys and keys already present are dropped, so the first occurrence fixes each key's
	 * position.
	 */
	private static void addToList(String keyString,List<String> list) {
		if(!StringUtils.isEmpty(keyString)) {
			if(!list.contains(keyString)) {
				list.add(keyString);
			}
		}
	}
	private static List<String> buildBaseFieldList(){
		List<String> fieldList =new ArrayList<>(16);
		fieldList.add("id");
		fieldList.add("number");
		fieldList.add("name");
		return fieldList;
	}
	
	/**
	 * Returns an empty list when entityobject is empty. Otherwise each map holds fieldnumber, and
	 * fieldname defaults to the key itself. When the property exists, fieldname becomes its
	 * localized display name and fieldtype is added; a key with no matching property gets no
	 * fieldtype.
	 */
	public static List<Map<String, Object>> getBaseDataChilfRefField(JSONObject fieldParamJs){
		String baseDataEntity=fieldParamJs.getString("entityobject");
		
		List<Map<String, Object>> list= new ArrayList<>(16);
		if(StringUtils.isEmpty(baseDataEntity)) {
			return list;
		}
		
			List<String> fieldList=buildRefFieldist(fieldParamJs);
		
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(baseDataEntity);
			for (String refField:fieldList) {
				Map<String,Object> map=new HashMap<>(16);
				map.put("fieldnumber", refField);
				map.put("fieldname", refField);
			
				DynamicProperty findProperty = (DynamicProperty)mainType.findProperty(refField);
				if(findProperty!=null) {
					map.put("fieldname", 
							findProperty.getDisplayName()==null?refField:(findProperty.getDisplayName().getLocaleValue()));
					map.put("fieldtype", BillFieldEntityHelper.getMetaDataFieldType(findProperty));
				}	
				list.add(map);
			
				
			}
		
			return list;
	
	}
}
