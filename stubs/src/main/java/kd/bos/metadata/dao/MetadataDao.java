/* Stand-in for the host platform's metadata store: an entity's (or form's) metadata id is its number
 * here, and its runtime metadata is a fresh, changeable copy of its metadata file (see EntityMetadata;
 * for a form, FormMetadata). */
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.standin.Metadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.exists(number) ? number : null;
    }

    public static String getEntityNumberById(String id) {
        return Metadata.exists(id) ? id : null;
    }

    /** A new copy of the runtime metadata of this id (for an entity: an EntityMetadata; for a form: a FormMetadata). */
    public static Object readRuntimeMeta(Object id, MetaCategory category) {
        if (!Metadata.exists(String.valueOf(id))) {
            throw new IllegalArgumentException(String.format("元数据 %s（%s）不存在。", id, category));
        }
        String number = String.valueOf(id);
        if (category == MetaCategory.Form) {
            return new FormMetadata(number, Metadata.form(number));
        }
        return new EntityMetadata(number,
            JSON.parseObject(Metadata.form(number).toJSONString(), Feature.OrderedField));
    }
}
