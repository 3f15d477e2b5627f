/*
 * Builds flat field-node lists for bill field pickers from entity metadata, and resolves dotted
 * field paths to properties and captions. Both builders walk the header and the entries through
 * addEntityNodes. There, isListed decides which fields appear, and matches keeps only fields that
 * fit the parameter's matched property when one is set. Each base data field also pulls in one
 * level of the referenced entity's fields, found through referencedType. findPropertys steps along
 * a dotted path the same way, into entry item types and referenced entities, and
 * buildPropFullCaption joins the captions it finds. getMetaDataFieldType maps a property class to
 * a display name.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.*;
import kd.bos.entity.tree.TreeNode;

/**
 * 单据字段帮助类：按实体元数据构建字段树节点、字段类型名称与字段全名。
 * <p>
 * Field nodes are flat: a header field has the id {@code field} and the parent id "", an entry (or
 * sub-entry) has a node of its own ({@code entry}, parent "" or its parent entry) and its fields have
 * the id {@code entry.field}; the properties of a base data field's entity hang under that field as
 * {@code field.prop} (one level). Callers link the nodes by parent id and put orphans under the bill.
 */
public class BillFieldEntityHelper {

    /**
     * 构建单据字段节点：主键字段按参数显示，只列物理字段时略过不存储的字段，有匹配属性时只列与之匹配的字段。
     */
    public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
        List<TreeNode> nodes = new ArrayList<>();
        addEntityNodes(parameter, parameter.getMainType(), "", false, nodes);
        return nodes;
    }

    /**
     * 构建公式用的单据字段节点：同上，且总是包含实体与基础资料的主键（id）字段。
     */
    public static List<TreeNode> buildFldCalTreeNodes(BillTreeBuildParameter parameter) {
        List<TreeNode> nodes = new ArrayList<>();
        // withIds true makes isListed keep primary keys of both the bill and the referenced
        // entities, whatever isIncludePKField says.
        addEntityNodes(parameter, parameter.getMainType(), "", true, nodes);
        return nodes;
    }

    /**
     * parentId is the parent of this entity's nodes: "" for the header and the entry's name for an
     * entry. Nodes are appended to nodes in walk order.
     */
    private static void addEntityNodes(BillTreeBuildParameter parameter, DynamicObjectType entity, String parentId,
                                       boolean withIds, List<TreeNode> nodes) {
        // Only the entity's own name is used as the prefix, so a sub-entry's fields get ids like
        // subentry.qty, without the outer entry's name.
        String prefix = entity instanceof MainEntityType ? "" : entity.getName() + ".";
        IDataEntityProperty matched = parameter.getMatchedProperty();
        for (IDataEntityProperty property : entity.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType entry = ((EntryProp) property).getItemType();
                // Children are collected in their own list first. This lets the entry be dropped
                // together with its fields, and otherwise puts the entry node before them.
                List<TreeNode> children = new ArrayList<>();
                addEntityNodes(parameter, entry, entry.getName(), withIds, children);
                // An entry without a field to pick is left out when fields must match.
                if (matched == null || !children.isEmpty()) {
                    // A top-level entry's node has parent "", and a sub-entry's node has the outer
                    // entry's name as its parent.
                    nodes.add(new TreeNode(parentId, entry.getName(), caption(property)));
                    nodes.addAll(children);
                }
            } else if (isListed(parameter, entity, property, withIds)) {
                String id = prefix + property.getName();
                if (matched == null || matches(matched, property)) {
                    nodes.add(new TreeNode(parentId, id, caption(property)));
                }
                // Referenced fields are added whether or not the field's own node was, so a base
                // data field that does not match can still contribute matching text fields. Those
                // nodes then point to a parent id that has no node in the list.
                MainEntityType refType = referencedType(property);
                if (refType != null) {
                    for (IDataEntityProperty refProp : refType.getProperties()) {
                        // Collection properties of the referenced entity are skipped, and the
                        // referenced entity's own primary key follows the same isListed rule.
                        if (!(refProp instanceof DynamicCollectionProperty) && isListed(parameter, refType, refProp, withIds)
                            && (matched == null || matches(matched, refProp))) {
                            // In an entry, the material field's number gets the id
                            // entryentity.material.number, the parent entryentity.material and the
                            // caption "material caption.number caption".
                            nodes.add(new TreeNode(id, id + "." + refProp.getName(), caption(property) + "." + caption(refProp)));
                        }
                    }
                }
            }
        }
    }

    private static boolean isListed(BillTreeBuildParameter parameter, DynamicObjectType entity, IDataEntityProperty property,
                                    boolean withIds) {
        // Only plain, base data and multi-select base data fields can be listed; entries were
        // handled by the caller.
        if (!(property instanceof FieldProp || property instanceof BasedataProp || property instanceof MulBasedataProp)) {
            return false;
        }
        // The comparison is by identity with this entity's key, so for a referenced entity it is
        // that entity's id field.
        if (property == entity.getPrimaryKey() && !withIds && !parameter.isIncludePKField()) {
            return false;
        }
        // When only physical fields are asked for, fields with isDbIgnore are dropped; otherwise
        // every remaining field is listed.
        return !parameter.isOnlyPhysicsField() || !property.isDbIgnore();
    }

    /** A field matches when a value of the matched property could be taken from it. */
    private static boolean matches(IDataEntityProperty matched, IDataEntityProperty property) {
        // Base data matches only the same base entity. A matched field referring to bd_material
        // accepts another bd_material field, and a plain field gives null, which never matches.
        if (matched instanceof BasedataProp || matched instanceof MulBasedataProp) {
            return baseEntityId(matched) != null && baseEntityId(matched).equals(baseEntityId(property));
        }
        // A base data field never matches a matched property that is not base data.
        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            return false;
        }
        Class<?> want = matched.getPropertyType();
        Class<?> have = property.getPropertyType();
        // Any numeric type accepts any other numeric type; for example, a matched Integer accepts
        // a BigDecimal property.
        if (Number.class.isAssignableFrom(want)) {
            return Number.class.isAssignableFrom(have);
        }
        // Otherwise the property's type must be the matched type or a subtype, so Date to Date
        // matches and String to Date does not.
        return want.isAssignableFrom(have);
    }

    private static String baseEntityId(IDataEntityProperty property) {
        return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
            : property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId() : null;
    }

    /** The entity a base data (or multi-select base data) field refers to, or null for other fields. */
    private static MainEntityType referencedType(IDataEntityProperty property) {
        String entity = baseEntityId(property);
        return entity == null ? null : EntityMetadataCache.getDataEntityType(entity);
    }

    private static String caption(IDataEntityProperty property) {
        LocaleString name = property.getDisplayName();
        // Falls back to the property name when there is no display name or no text for the current
        // locale.
        return name == null || name.getLocaleValue() == null ? property.getName() : name.getLocaleValue();
    }

    /**
     * 字段的数据类型名称，如“文本”“数量”“日期”“基础资料”。
     */
    public static String getMetaDataFieldType(DynamicProperty property) {
        // The first matching branch wins, so a class that extends another listed class must be
        // tested before it to get its own name.
        if (property instanceof MulBasedataProp) {
            return "多选基础资料";
        } else if (property instanceof EntryProp) {
            return "分录";
        } else if (property instanceof OrgProp) {
            return "组织";
        } else if (property instanceof UnitProp) {
            return "计量单位";
        } else if (property instanceof CurrencyProp) {
            return "币别";
        } else if (property instanceof UserProp) {
            return "人员";
        } else if (property instanceof FlexProp) {
            return "弹性域";
        } else if (property instanceof BasedataProp) {
            return "基础资料";
        } else if (property instanceof MulComboProp) {
            return "多选下拉列表";
        } else if (property instanceof ComboProp) {
            return "下拉列表";
        } else if (property instanceof MuliLangTextProp) {
            return "多语言文本";
        } else if (property instanceof LargeTextProp) {
            return "大文本";
        } else if (property instanceof TextProp) {
            return "文本";
        } else if (property instanceof BooleanProp) {
            return "复选框";
        } else if (property instanceof TimeProp) {
            return "时间";
        } else if (property instanceof IntegerProp) {
            return "整数";
        } else if (property instanceof LongProp) {
            return "长整数";
        } else if (property instanceof QtyProp || property instanceof BaseUnitqtyProp) {
            return "数量";
        } else if (property instanceof PriceProp) {
            return "单价";
        } else if (property instanceof AmountProp) {
            return "金额";
        } else if (property instanceof DecimalProp) {
            return "小数";
        } else if (property instanceof DateProp) {
            return "日期";
        } else if (property instanceof DateTimeProp) {
            return "日期时间";
        }
        // An unlisted class falls back to the simple name of its Java value type, for example
        // "String".
        return property.getPropertyType().getSimpleName();
    }

    /**
     * 按属性全名（从单据头开始，如 entryentity.material.name）依次找到各级属性，键为各级属性名；
     * 找不到的一级及其后各级略去。
     */
    public static Map<String, IDataEntityProperty> findPropertys(MainEntityType mainType, String fullPropName) {
        Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
        DynamicObjectType current = mainType;
        // A null path gives an empty map. Each dot-separated segment is looked up in the type
        // reached by the previous one.
        for (String name : fullPropName == null ? new String[0] : fullPropName.split("\\.")) {
            // After a plain field, current becomes null, so any further segment ends the walk. For
            // example, billno.x yields only {billno}.
            IDataEntityProperty property = current == null ? null : current.getProperties().get(name);
            if (property == null && current instanceof MainEntityType) {
                // findProperty is tried only at main-entity levels, that is the header and
                // referenced base data entities, when a direct property is not found.
                property = ((MainEntityType) current).findProperty(name);
            }
            if (property == null) {
                break;
            }
            props.put(name, property);
            // An entry leads into its item type and a base data field into the referenced entity.
            current = property instanceof EntryProp ? ((EntryProp) property).getItemType() : referencedType(property);
        }
        return props;
    }

    /**
     * 字段的显示全名：各级字段（分录除外）的名称以“.”相连，如 entryentity.material.name 为“物料.名称”；
     * 只有分录时为分录名称，找不到时为字段标识本身。
     */
    public static String buildPropFullCaption(MainEntityType mainType, String fieldId) {
        StringJoiner caption = new StringJoiner(".");
        StringJoiner entries = new StringJoiner(".");
        // Entry captions are gathered apart from the others and used only when the path holds
        // nothing but entries.
        for (IDataEntityProperty property : findPropertys(mainType, fieldId).values()) {
            (property instanceof EntryProp ? entries : caption).add(caption(property));
        }
        // "entryentity" yields the entry's caption, "entryentity.qty" only the qty caption, and an
        // unknown id such as "nosuch" comes back unchanged.
        return caption.length() > 0 ? caption.toString() : entries.length() > 0 ? entries.toString() : fieldId;
    }
}
