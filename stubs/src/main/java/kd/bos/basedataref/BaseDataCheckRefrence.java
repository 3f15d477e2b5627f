/* Stand-in for the host platform: checks which base data records are referenced by stored records
 * of any entity (the search of BaseDataRefrenceHelper); each referenced record gets its first
 * reference (entity, table, column). Every stored row counts, so draft records count too (what
 * setDraftValidReference(true) asks for). */
package kd.bos.basedataref;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

public class BaseDataCheckRefrence {
    private boolean draftValidReference;

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType entityType, Object[] pks) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        BaseDataRefrenceHelper.references(entityType.getName(), pks, null, null, null)
            .forEach((pk, key) -> result.put(pk, new BaseDataCheckRefrenceResult(key)));
        return result;
    }
}
