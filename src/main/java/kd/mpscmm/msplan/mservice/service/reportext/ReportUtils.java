/*
 * Null-or-empty checks for collections and values, DataSet column lookups and a metadata scan for
 * report filtering, all as stateless static helpers. isNullSet guards addToSet. isNullObject uses
 * a wider idea of "empty" that also covers zero numbers and empty localized or entity collections.
 * getReportFilterBomboField reads an entity's metadata and describes each of its dropdown and
 * boolean fields as a plain map.
 */
package kd.mpscmm.msplan.mservice.service.reportext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

public class ReportUtils {

    public static boolean isNullSet(Set data){
        return data==null || data.isEmpty();
    }

    public static boolean isNullList(List data){
        return data==null || data.isEmpty();
    }

    public static boolean isNullMap(Map data){
        return data==null || data.isEmpty();
    }

    /**
     * Copies every element of data into alldata unless data is null or empty, so only the target
     * set has to be non-null.
     */
    public static void addToSet(Set alldata,Set data){
        if(!ReportUtils.isNullSet(data)){
            alldata.addAll(data);
        }
    }

    /**
     * 判断DataSet是否存在某个列
     * @param fieldNumber
     * @param data
     * @return
     */
    public static boolean isContainsField(String fieldNumber,DataSet data){

        RowMeta rowMeta = data.getRowMeta();
        // A negative index from the row metadata means the column is absent.
        if(rowMeta.getFieldIndex(fieldNumber, false) < 0)
            return false;
        return true;
    }

    /**
     * 获取DataSet对应列的类型
     * @param fieldNumber
     * @param data
     * @return
     */
    public static DataType getDataType(String fieldNumber, DataSet data){
        // No presence check is made here; isContainsField can be called first when the column may
        // be absent.
        return data.getRowMeta().getField(fieldNumber).getDataType();
    }

    /**
     * 判断值是否为空
     * @param value
     * @return
     */
    public static boolean isNullObject(Object value){
        // Zero numbers count as empty too: an Integer 0, or a BigDecimal equal to zero by
        // compareTo, so 0.00 also matches. Other numeric types such as Long are never treated as
        // empty, and any object matching no branch returns false.
        if(value==null){
            return true;
        }
        else if(value instanceof Integer && ((Integer)value)==0){
            return true;
        }
        else if(value instanceof String && StringUtils.isEmpty(value.toString())){
            return true;
        }
        else if(value instanceof BigDecimal && ((BigDecimal)value).compareTo(BigDecimal.ZERO)==0){
            return true;
        }
        else if(value instanceof OrmLocaleValue && ((OrmLocaleValue) value).isEmpty()) {
            return true;
        }
        else if(value instanceof MulBasedataDynamicObjectCollection && ((MulBasedataDynamicObjectCollection) value).isEmpty()) {
            return true;
        }
        else if(value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty()) {
            return true;
        }
        return false;
    }
    /**
     * 待转换Set<Integer>转int[]
     *
     * @param allSet
     * @return
     **/
    public static int[] SetToInt(Set<Integer> allSet) {
        // Unboxing each element means the set must not hold a null. The output follows the set's
        // iteration order, so {3, 7} yields a two-element array in whatever order the set
        // iterates.
        Integer[] temp = allSet.toArray(new Integer[0]);
        int[] intArray = new int[temp.length];
        for (int i = 0; i < temp.length; i++) {
            intArray[i] = temp[i].intValue();
        }
        return intArray;
    }

    /**
     * 获取报表实体中的下拉列表及布尔字段
     * @param reportEntity
     * @return
     */
    public static List<Map<String,Object>> getReportFilterBomboField(final String reportEntity) {
        // One map per dropdown or boolean property of the entity, in metadata property order. Each
        // map holds fieldnumber, fieldname and, when the property can be found again by name,
        // fieldtype.
        final List<Map<String, Object>> comboList = new ArrayList<>(16);
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(reportEntity);
        for (IDataEntityProperty prop : mainType.getProperties()) {
            if (prop instanceof ComboProp || prop instanceof BooleanProp) {
                Map<String, Object> map = new HashMap<>(16);
                String fieldNumber = prop.getName();
                map.put("fieldnumber", fieldNumber);
                map.put("fieldname", prop.getDisplayName().getLocaleValue());
                // Looking the property up again by name overwrites fieldname, falling back to the
                // field number when there is no display name, and supplies fieldtype. If the
                // lookup returns null, the map keeps the first display name and has no fieldtype.
                DynamicProperty findProperty = (DynamicProperty)mainType.findProperty(fieldNumber);
                if(findProperty!=null){
                    map.put("fieldname", findProperty.getDisplayName() ==null?fieldNumber:findProperty.getDisplayName().getLocaleValue());
                    map.put("fieldtype", BillFieldEntityHelper.getMetaDataFieldType(findProperty));
                }
                comboList.add(map);
            }
        }
        return comboList;
    }

}
