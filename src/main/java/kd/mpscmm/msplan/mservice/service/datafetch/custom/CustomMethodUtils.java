/*
 * Parses formula text of the form Name(p1,p2,...) into a CustomMethodStruct and turns such a
 * struct into a MapFunction, using a fixed registry of strategies keyed by function name.
 * getCustomMethodStructByCalFields reads the letters before "(" as the name. It asks the matching
 * strategy for an empty struct, whose params array length sets the expected argument count, and
 * then fills that array. buildAlgoMapFunction later finds the same strategy by the struct's method
 * name and hands it the parsed params. An unknown name makes both public methods return null.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.MapFunction;
import kd.bos.algo.RowMeta;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.GetInventoryOrgByProductOrgStrategy;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.GetMulBasedataStrategy;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.GetPurchaseOrgByProductOrgStrategy;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.GetRelationOrgStrategy;
import kd.mpscmm.msplan.mservice.service.datafetch.custom.strategy.ICustomMethodStrategy;

/**
 * 自定义函数解析工具类
 */
public class CustomMethodUtils {
    /**
     * Filled once in the static block and only read afterwards; keys are case sensitive, so the
     * name must match exactly.
     */
    private static Map<String,ICustomMethodStrategy> supportMethodMap = new HashMap<>(16);
    static{
    	supportMethodMap.put("GetRelationOrg", new GetRelationOrgStrategy());
    	supportMethodMap.put("GetInwareOrgByOrg", new GetInventoryOrgByProductOrgStrategy());
    	supportMethodMap.put("GetPurChaseOrgByOrg", new GetPurchaseOrgByProductOrgStrategy());
        supportMethodMap.put("GetMulBasedata", new GetMulBasedataStrategy());
    }

    /**
     * 构造分布式函数mapFunction
     */
    public static MapFunction buildAlgoMapFunction(RowMeta rowMeta,String targetField,CustomMethodStruct struct) {
		String method = struct.getMethodName();
		MapFunction function = null;
		// For an unsupported name the function stays null, and callers have to handle that.
		if (isSupport(method)) {
			ICustomMethodStrategy strategy = supportMethodMap.get(method);
			function = strategy.buildAlgoMapFunction(rowMeta,targetField,struct.getParams());
		} 
		return function;
	}
    
    /**
     * 构造自定义函数实体 返回null标识 自定义函数格式不正确或不支持改自定义函数
     */
	public static CustomMethodStruct getCustomMethodStructByCalFields(String formulaSrcField) {
		// Example: for a name whose struct expects two params, "Name(a, b)" collects the name,
		// switches to parameters at "(", stores "a" at ",", and stores the trimmed "b" at ")".
		// Both ASCII and full-width commas separate arguments.
		char[] formulas = formulaSrcField.toCharArray();
		StringBuilder currentMethods = new StringBuilder();
		boolean isLeftBraketBalance = false;
		boolean isRightBraketBalance = false;
		boolean isMethodResolve = true;
		CustomMethodStruct currentMethodStruct = new CustomMethodStruct();
		int paramCounts = -1;
		StringBuilder currentParam = new StringBuilder();
		int currentParamIndex = 0;
		char formula;
		for (int i = 0, l = formulas.length; i < l; i++) {
			formula = formulas[i];
			// 是英文字符且解析指针未移动到参数部分，
			if (((formula >= 'a' && formula <= 'z') || (formula >= 'A' && formula <= 'Z')) && isMethodResolve) {
				currentMethods.append(formula);
			} else if (formula == '(' && !isLeftBraketBalance) {
				String method = currentMethods.toString();
				currentMethodStruct = getEmptyMethodStruct(method);
				if (currentMethodStruct == null) {
					return null;
				}
				// A struct with null params is counted as expecting zero arguments.
				paramCounts = currentMethodStruct.getParams() == null ? 0 : currentMethodStruct.getParams().length;
				isLeftBraketBalance = true;
				isMethodResolve = false;
				currentMethods.setLength(0);
			} else if (isLeftBraketBalance && !isRightBraketBalance) {
				if(formula == '，' || formula == ',' || formula == ')') {
					// With too many arguments, the surplus separators are skipped and the closing
					// ")" never finds a free slot, so no right bracket is recorded and null is
					// returned.
					if(formula == ')' || currentParamIndex >= paramCounts) {
						if(formula == ')' && currentParamIndex < currentMethodStruct.getParams().length) {
							currentMethodStruct.getParams()[currentParamIndex++] = currentParam.toString().trim();
							isRightBraketBalance = true;
							break;
						}
						continue;
					}
					currentMethodStruct.getParams()[currentParamIndex++] = currentParam.toString().trim();
					currentParam.setLength(0);
				}else {
					currentParam.append(formula);
				}
			}else {
				break;
			}
		}
		// Accepted only when ")" was reached and exactly as many arguments as the struct expects
		// were read; any text after ")" is ignored.
		if(isLeftBraketBalance && isRightBraketBalance && currentMethodStruct.getParams().length == currentParamIndex) {
			return currentMethodStruct;
		}
		return null;
	}
	
    /**
     * 构造执行自定义函数的实体
     */
	private static CustomMethodStruct getEmptyMethodStruct(String method) {
		CustomMethodStruct struct = null;
		if (isSupport(method)) {
			ICustomMethodStrategy strategy = supportMethodMap.get(method);
			// The strategy's empty struct fixes the expected argument count through the length of
			// its params array.
			struct = strategy.buildEmptyMethodStruct();
		}
		return struct;
	}
    
    /**
     * 验证自定义函数是否支持的
     */
	private static boolean isSupport(String methodName) {
		return supportMethodMap.containsKey(methodName);
	}

}
