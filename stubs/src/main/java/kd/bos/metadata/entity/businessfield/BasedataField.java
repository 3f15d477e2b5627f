/* Stand-in for the host platform: a base data field of an entity's metadata: the entity it refers to
 * and the properties a reference carries (here the whole object: every header property). The
 * stand-in's entity items are plain fields; a BasedataPropField names one of these by id. */
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {
    private final String baseEntityId;

    public BasedataField(String key, String baseEntityId) {
        super(key);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public List<RefProp> getRefProps() {
        List<RefProp> props = new ArrayList<>();
        for (String name : EntityMetadataCache.getDataEntityType(baseEntityId).getExtendName().split(",")) {
            props.add(new RefProp(name));
        }
        return props;
    }
}
