/*
 * Checks the detail rows of each priority type record before saving. A first pass over the rows
 * requires an element object for entity-type rows and a sort order for numeric or date rows, and
 * groups the entity rows by element object into RowInfo lists. A second pass sorts each group by
 * start date, then requires distinct element names, a single element field, and validity periods
 * that follow one another without overlap. Errors attach to the record; a failed group either
 * moves on to the next group or stops the group loop for that record.
 */
package kd.mpscmm.msplan.opplugin.prioritymodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MsplanPriorityTypeSaveValidator extends AbstractValidator {
    private static final String EntryEntity = "entryentity";

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            final DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection(EntryEntity);
            // Groups entity-type rows by element object value; the map is rebuilt for each record,
            // so a group never mixes rows from different records.
            Map<Object, List<RowInfo>> dates = new HashMap<>();
            for (DynamicObject entry : entryCollection) {
                String elementType = "";
                if(entry.get("elementtype") != null){
                    elementType = entry.getString("elementtype");
                }
                // The row sequence number only serves to point the user at the failing row in
                // messages.
                int seq = entry.getInt("seq");
                if ("2".equals(elementType)) {
                    Object t = entry.get("elementobject");
                    if(t == null ){
                        String message = String.format(ResManager.loadKDString("详细信息中第%1$s行要素类型为实体时，要素对象必填。", "MsplanPriorityTypeSaveValidator_1", "mpscmm-msplan-opplugin")
                                ,seq);
                        addErrorMessage(extendedDataEntity, message);
                        // A row missing its element object is left out of every group, so it takes
                        // no part in the name, field or date checks.
                        continue;
                    }
                    List<RowInfo> range;
                    if (dates.containsKey(t))
                    {
                        range = dates.get(t);
                    } else {
                        dates.put(t, range = new ArrayList<>(2));
                    }
                    range.add(new RowInfo(
                            entry.getString("elementname"),
                            entry.getString("elementfield"),
                            entry.getDate("validfrom"),
                            entry.getDate("validend")));
                }else if("0".equals(elementType) || "1".equals(elementType)){
                    String sort = "";
                    if(entry.get("sort")!=null){
                        sort = entry.getString("sort");
                    }
                    // A missing sort value is read as the empty string and so fails this check;
                    // element types other than 0, 1 and 2 get no check at all.
                    if(StringUtils.isBlank(sort)){
                        String message = String.format(ResManager.loadKDString("详细信息中第%1$s行要素类型为数值/日期时，排序方式必填。", "MsplanPriorityTypeSaveValidator_3", "mpscmm-msplan-opplugin")
                                ,seq);
                        addErrorMessage(extendedDataEntity, message);
                    }
                }
            }
            entityLoop:
            for (Map.Entry<Object, List<RowInfo>> entry : dates.entrySet()) {
                List<RowInfo> range = entry.getValue();

                // sort by date
                Collections.sort(range, new Comparator<RowInfo>() {
                    @Override
                    public int compare(RowInfo o1, RowInfo o2) {
                        // Null start dates sort first, so an open-start row becomes the first row
                        // of its group; a row without any date comes before the other open-start rows.
                        if (o1 == o2) return 0;

                        // Two dated rows order by ascending start date; two rows without a start
                        // use Boolean.compare on having an end, where false sorts before true.
                        if (o1._validFrom == null) {
                            if (o2._validFrom != null) return -1;
                            else return Boolean.compare(o1._validEnd != null, o2._validEnd != null);
                        } else if (o2._validFrom == null) return 1;
                        else return o1._validFrom.compareTo(o2._validFrom);
                    }
                });
                int i = 0;
                Set<String> nameSet = new HashSet<>(16);
                Set<String> fieldSet = new HashSet<>(16);

                // Collects one entry per name and per field; a repeated name leaves nameSet
                // smaller than the row count, e.g. rows named A, B, A give a set of two.
                for (; i < range.size(); ++i) {
                    nameSet.add(range.get(i)._name);
                    String field = range.get(i)._field;
                    // Null and empty fields are stored as the same empty string, so they count as
                    // one field value.
                    field = StringUtils.isEmpty(range.get(i)._field)? "":field;
                    fieldSet.add(field);
                }
                if (nameSet.size() != range.size()) {
                    String message = String.format(ResManager.loadKDString("同一个实体要素名称不能相同。", "MsplanPriorityTypeSaveValidator_4", "mpscmm-msplan-opplugin"));
                    addErrorMessage(extendedDataEntity, message);
                    // A failed group skips its date checks and moves on to the next element
                    // object.
                    continue;
                }
                if(fieldSet.size() > 1){
                    String message = String.format(ResManager.loadKDString("同一个实体要素字段必须相同。", "MsplanPriorityTypeSaveValidator_5", "mpscmm-msplan-opplugin"));
                    addErrorMessage(extendedDataEntity, message);
                    continue;
                }

                i = 0;
                RowInfo rf = range.get(i++);

                // If the first row has neither a start nor an end date, the second row becomes the
                // reference, and it must have an end date.
                if (rf._validFrom == null && rf._validEnd == null && range.size() > 1) {
                    rf = range.get(i++);
                    if (rf._validEnd == null) {
                        String message = String.format(ResManager.loadKDString("同一个实体生失效日期都为空时，只能存在一行。", "MsplanPriorityTypeSaveValidator_6", "mpscmm-msplan-opplugin"));
                        addErrorMessage(extendedDataEntity, message);
                        // This unlabeled break leaves the group loop itself, so later
                        // element-object groups of this record go unchecked.
                        break;
                    }
                }
                // rf trails one row behind index i: each pass compares rf with row i, then the
                // update makes row i the new rf. With three rows it compares rows 0 and 1, then
                // rows 1 and 2, so a null end on any compared row but the last fails.
                for (;i < range.size(); rf = range.get(i++)) {
                    // Every later row must start strictly after the previous row's end; a start
                    // equal to that end counts as an overlap.
                    if (rf._validEnd == null || range.get(i)._validFrom == null
                            || rf._validEnd.compareTo(range.get(i)._validFrom) >= 0) {
                        // fail
                        String message = String.format(ResManager.loadKDString("同一个实体要素对象生失效日期不能重叠。", "MsplanPriorityTypeSaveValidator_7", "mpscmm-msplan-opplugin"));
                        addErrorMessage(extendedDataEntity, message);
                        // Leaves the group loop after the first overlap, so a record gets at most
                        // one overlap message.
                        break entityLoop;
                    }
                }
            }
        }
    }

    /**
     * Holds the values of one entity row that the name, field and date checks need; either date
     * may be null for an open end.
     */
    private static class RowInfo {
        public RowInfo(String name, String field, Date validFrom, Date validEnd) {
            _name = name;
            _field = field;
            _validFrom = validFrom;
            _validEnd = validEnd;
        }

        private String _name;
        private String _field;
        private Date _validFrom;
        private Date _validEnd;
    }
}
