/*
 * Builds the function catalogue that a formula editor offers. It keeps only those platform common
 * functions whose ids appear in a given set. It then appends custom function definitions that are
 * also gated by that set, and serializes the result to XML. Each add method builds a FunctionType
 * with a signature, group, sequence, return type, and localized name and description, and appends
 * it to the FunctionTypes list passed in. A separate method nests a bill's field nodes into a tree
 * under a root bill node.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.sdk.annotation.SdkDeprecated;

public class ResourceFieldHelper {
	public static String getFuncsXML(String[] supportMethod) {
		// Duplicate ids in supportMethod collapse in the set, and later checks are constant-time
		// lookups.
		Set<String> functionSet = new HashSet<>(Arrays.asList(supportMethod));
		FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
		// Removing through the iterator, rather than through the list, lets entries be dropped
		// during the walk without a ConcurrentModificationException.
		Iterator<FunctionType> functionTypeIterator = functionTypes.getFunctionTypes().iterator();
		while (functionTypeIterator.hasNext()) {
			FunctionType function = functionTypeIterator.next();
			String functionId = function.getId();
			if (functionSet.contains(functionId)) {
				continue;
			}
			// Reached only when the function's id is not in the set, so only the requested common
			// functions remain.
			functionTypeIterator.remove();
		}
		// Custom functions are appended after the filter, so the filter never removes them. Each
		// one is added only if its own id is in the set, and the call order sets their order in
		// the list.
		addRelationOrgCustomMethod(functionTypes, functionSet);
		addRelationProductOrgCustomMethod(functionTypes, functionSet);
		addDateDiffCustomMethod(functionTypes, functionSet);
		addGetMulBaseDataCustomMethod(functionTypes, functionSet);
		return FunctionTypes.serializeToXML(functionTypes);
	}
	
	/**
	 * Adds just the relation-org and DATEDIFF functions, unlike getFuncsXML, which also adds the
	 * production-org and multi-select base data functions.
	 */
	public static void addCustomMethods(FunctionTypes functionTypes, Set<String> functionSet) {
		addRelationOrgCustomMethod(functionTypes, functionSet);
		addDateDiffCustomMethod(functionTypes, functionSet);
	}
	
	public static void addRelationOrgCustomMethod(FunctionTypes functionTypes, Set<String> functionSet) {
		// When the id is absent, the list is left unchanged.
		if (functionSet.contains("GetRelationOrg")) {
			FunctionType customType = new FunctionType();
			customType.setDef("GetRelationOrg(ownerid, entryrecorgid, entryreqorgid)");
			customType.setId("GetRelationOrg");
			customType.setGroupId("Common");
			// Sequence 1 in the Common group is also used by GetMulBasedata. The production-org
			// functions use 2 and 3.
			customType.setSeq(1);
			StringBuilder desc = new StringBuilder();
			// The Java literal "\\n" appends a backslash followed by n, not a real line break, so
			// every description line ends with those two characters.
			desc.append(ResManager.loadKDString("1.函数描述：获取受源组织委托的目标组织；", "ResourceFieldHelper_1", "mpscmm-msplan-business", new Object[0])).append("\\n");
			desc.append(ResManager.loadKDString("2.函数格式：GetRelationOrg(ownerid,entryrecorgid,entryreqorgid)；", "ResourceFieldHelper_20", "mpscmm-msplan-business", new Object[0])).append("\\n");
			desc.append(ResManager.loadKDString("3.函数参数：ownerid, 货主; entryrecorgid, 收货组织; entryreqorgid， 需求组织；", "ResourceFieldHelper_3", "mpscmm-msplan-business", new Object[0])).append("\\n");
			// By the description's own rule, a 0 argument means the value is empty, and any other
			// argument is a field key.
			desc.append(ResManager.loadKDString("4.举例：GetRelationOrg(0,  billentry.entryrecorg ,  billentry.entryreqorg ), 0代表参数值为空，其他则是字段标识；", "ResourceFieldHelper_4", "mpscmm-msplan-business", new Object[0])).append("\\n");
			customType.setDesc(new LocaleString(desc.toString()));
			// The long return type matches an organization id.
			customType.setReturnType("long");
			customType.setName(new LocaleString(ResManager.loadKDString("采购组织委托的收货组织", "ResourceFieldHelper_0", "mpscmm-msplan-business", new Object[0])));
			functionTypes.getFunctionTypes().add(customType);
		} 
	}
	
	public static void addDateDiffCustomMethod(FunctionTypes functionTypes, Set<String> functionSet) {
		if (functionSet.contains("DATEDIFF")) {
			FunctionType customType = new FunctionType();
			customType.setDef("DATEDIFF(sourcedate, destdate)");
			customType.setId("DATEDIFF");
			customType.setGroupId("DateTime");
			customType.setSeq(10);
			StringBuilder desc = new StringBuilder();
			// The result is in seconds, so the example threshold 5*60*60*24 = 432000 corresponds
			// to five days.
			desc.append(ResManager.loadKDString("1.函数描述：获取两个日期相减后的值（返回值以秒为单位）；", "ResourceFieldHelper_5", "mpscmm-msplan-business", new Object[0])).append("\\n");
			desc.append(ResManager.loadKDString("2.函数格式：DATEDIFF(sourcedate, destdate)；", "ResourceFieldHelper_6", "mpscmm-msplan-business", new Object[0])).append("\\n");
			desc.append(ResManager.loadKDString("3.函数参数：sourcedate, 源日期；destdate, 目标日期；", "ResourceFieldHelper_7", "mpscmm-msplan-business", new Object[0])).append("\\n");
			desc.append(ResManager.loadKDString("4.举例：DATEDIFF(sourcedate, destdate) > 5*60*60*24, 代表源日期 - 目标日期是否大于5天；", "ResourceFieldHelper_8", "mpscmm-msplan-business", new Object[0])).append("\\n");
			customType.setDesc(new LocaleString(desc.toString()));
			customType.setReturnType("long");
			customType.setName(new LocaleString(ResManager.loadKDString("日期比较", "ResourceFieldHelper_9", "mpscmm-msplan-business", new Object[0])));
			functionTypes.getFunctionTypes().add(customType);
		}
		
	}
	
	public static void addGetMulBaseDataCustomMethod(FunctionTypes functionTypes, Set<String> functionSet) {
		// Gated separately from the other Common-group functions, so it can be offered on its own.
		if (functionSet.contains("GetMulBasedata")) {
			FunctionType customType = new FunctionType();
			customType.setDef("GetMulBasedata(sourceentity, id, mulbasedatafield)");
			customType.setId("GetMulBasedata");
			customType.setGroupId("Common");
			customType.setSeq(1);
			StringBuilder desc = new StringBuilder();
			desc.append(ResManager.loadKDString("1.函数描述：获取多选基础资料字段值；", "ResourceFieldHelper_21", "mpscmm-msplan-business", new Object[0])).append("\\n");
			desc.append(ResManager.loadKDString("2.函数格式：GetMulBasedata(sourceentity,id,mulbasedatafield)；", "ResourceFieldHelper_22", "mpscmm-msplan-business", new Object[0])).append("\\n");
			desc.append(ResManager.loadKDString("3.函数参数：sourceentity，来源实体标识；id,来源实体id（如果多选基础资料字段是在分录上，需要加上分录标识前缀）；mulbasedatafield,多选基础资料字段标识；", "ResourceFieldHelper_23", "mpscmm-msplan-business", new Object[0])).append("\\n");
			desc.append(ResManager.loadKDString("4.举例：GetMulBasedata(sm_salorder, billentry.id , billentry.mulbasedatafield) = '11111111,2222222,3333333', 表示获取销售订单分录（billentry）上，字段标识=mulbasedatafield的多选基础资料字段值，返回值=所选基础资料id通过英文逗号拼接起来的字符串；", "ResourceFieldHelper_24", "mpscmm-msplan-business", new Object[0])).append("\\n");
		
			customType.setDesc(new LocaleString(desc.toString()));
			// The return type is string because, per the example, the result is the selected ids
			// joined by commas, such as '11111111,2222222,3333333'.
			customType.setReturnType("string");
			customType.setName(new LocaleString(ResManager.loadKDString("获取多选基础资料字段值", "ResourceFieldHelper_25", "mpscmm-msplan-business", new Object[0])));
			functionTypes.getFunctionTypes().add(customType);
		}
	}
	
	@SdkDeprecated
	public static TreeNode buildCalTreeNodes(BillTreeBuildParameter param) {
	    MainEntityType mainType = param.getMainType();
	    TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
	    billNode.setIsOpened(true);
	    List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldCalTreeNodes(param);
	    // The first pass indexes every field node by id, so a parent can be found even when it
	    // comes after its child in the list. If two nodes share an id, the later one replaces the
	    // earlier in the map.
	    Map<String, TreeNode> nodeMap = new HashMap<>(16);
	    for (TreeNode node : fldNodes) {
	      nodeMap.put(node.getId(), node);
	    }
	    for (TreeNode node : fldNodes) {
	      TreeNode parentNode = nodeMap.get(node.getParentid());
	      // A parent id not found among the field nodes sends the node to the root. Example: node
	      // A with parent "x" gets parent id "" and hangs under the bill node, and node B with
	      // parent A is attached under A.
	      if (parentNode == null) {
	        node.setParentid(billNode.getId());
	        billNode.addChild(node);
	        continue;
	      } 
	      parentNode.addChild(node);
	    } 
	    return billNode;
	  }
	
	public static void addRelationProductOrgCustomMethod(FunctionTypes functionTypes, Set<String> functionSet) {
		// The two checks in this method are independent, so one, both or neither of these
		// functions may be added.
		if (functionSet.contains("GetInwareOrgByOrg")) {
			FunctionType customType = new FunctionType();
			customType.setDef("GetInwareOrgByOrg(orgId)");
			customType.setId("GetInwareOrgByOrg");
			customType.setGroupId("Common");
			// Sequences 2 and 3 follow the relation-org function's 1 within the Common group.
			customType.setSeq(2);
			StringBuilder desc = new StringBuilder();
			desc.append(ResManager.loadKDString("1.函数描述：根据生产组织找到对应的库存组织", "ResourceFieldHelper_10", "mpscmm-msplan-business", new Object[0])).append("\\n");
			desc.append(ResManager.loadKDString("2.函数格式：GetInwareOrgByOrg(orgId)；", "ResourceFieldHelper_11", "mpscmm-msplan-business", new Object[0])).append("\\n");
			desc.append(ResManager.loadKDString("3.函数参数：orgId生产组织；", "ResourceFieldHelper_12", "mpscmm-msplan-business", new Object[0])).append("\\n");
			desc.append(ResManager.loadKDString("4.GetInwareOrgByOrg(orgId) 返回匹配的库存组织；", "ResourceFieldHelper_13", "mpscmm-msplan-business", new Object[0])).append("\\n");
			customType.setDesc(new LocaleString(desc.toString()));
			customType.setReturnType("long");
			customType.setName(new LocaleString(ResManager.loadKDString("生产组织委托的库存组织", "ResourceFieldHelper_14", "mpscmm-msplan-business", new Object[0])));
			functionTypes.getFunctionTypes().add(customType);
		} 
		if (functionSet.contains("GetPurChaseOrgByOrg")) {
			FunctionType customType = new FunctionType();
			customType.setDef("GetPurChaseOrgByOrg(orgId)");
			customType.setId("GetPurChaseOrgByOrg");
			customType.setGroupId("Common");
			customType.setSeq(3);
			StringBuilder desc = new StringBuilder();
			desc.append(ResManager.loadKDString("1.函数描述：根据生产组织找到对应的采购组织", "ResourceFieldHelper_15", "mpscmm-msplan-business", new Object[0])).append("\\n");
			desc.append(ResManager.loadKDString("2.函数格式：GetPurChaseOrgByOrg(orgId)；", "ResourceFieldHelper_16", "mpscmm-msplan-business", new Object[0])).append("\\n");
			// Reuses resource key ResourceFieldHelper_12 from the inventory-org description, since
			// the parameter text is the same.
			desc.append(ResManager.loadKDString("3.函数参数：orgId生产组织；", "ResourceFieldHelper_12", "mpscmm-msplan-business", new Object[0])).append("\\n");
			
			desc.append(ResManager.loadKDString("4.GetPurChaseOrgByOrg(orgId)返回匹配的采购组织；", "ResourceFieldHelper_18", "mpscmm-msplan-business", new Object[0])).append("\\n");
			customType.setDesc(new LocaleString(desc.toString()));
			// Returns long, an organization id, like the other organization lookups.
			customType.setReturnType("long");
			customType.setName(new LocaleString(ResManager.loadKDString("生产组织委托的采购组织", "ResourceFieldHelper_19", "mpscmm-msplan-business", new Object[0])));
			functionTypes.getFunctionTypes().add(customType);
		}
	}

}
