/*
 * Holds a custom function's name and a fixed-size array of positional parameters. Callers fill the
 * parameters through getParams, which hands out the array itself.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.custom;

import java.util.Arrays;

/**
 * 自定义函数实体：函数名及按位置解析出的参数（字段标识，"0" 表示空参数）
 */
public class CustomMethodStruct {
    private String methodName;
    private String[] params;

    public CustomMethodStruct() {
        // No name and zero parameter slots.
        this(null, 0);
    }

    /**
     * @param methodName 函数名
     * @param paramCount 参数个数
     */
    public CustomMethodStruct(String methodName, int paramCount) {
        this.methodName = methodName;
        // Every slot starts as null until a caller fills it.
        this.params = new String[paramCount];
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getParams() {
        return params;
    }

    @Override
    public String toString() {
        // Example: name GetRelationOrg with three filled slots prints as "GetRelationOrg[ownerid,
        // 0, entryreqorgid]".
        return methodName + Arrays.toString(params);
    }
}
