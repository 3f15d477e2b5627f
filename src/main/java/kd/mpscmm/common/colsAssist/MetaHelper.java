/*
 * Builds a nested TreeNode tree of an entity's fields, letting a column-selection strategy decide
 * what appears. buildTree creates the bill root and walks the header, and addFields recurses into
 * each entry. The strategy filters the fields and supplies the columns shown under each base data
 * field.
 */
package kd.mpscmm.common.colsAssist;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 按列选择策略构建实体的字段树：根节点为单据，其下为单据头字段与分录节点，分录字段的标识为“分录.字段”，
 * 基础资料字段下为策略给出的列（“字段.列”）。
 */
public class MetaHelper {

    /**
     * Consulted for every non-key, non-entry property and for every base data field's column list.
     */
    private final IColsSelectStrategy strategy;

    private final MainEntityType mainEntityType;

    public MetaHelper(IColsSelectStrategy strategy, MainEntityType mainEntityType) {
        this.strategy = strategy;
        this.mainEntityType = mainEntityType;
    }

    /**
     * @param parentId 根节点（单据）的父节点标识
     * @return 单据的字段树
     */
    public TreeNode buildTree(String parentId) {
        // The root node's id is the entity name, so header fields and entry nodes hang under that
        // id.
        TreeNode root = new TreeNode(parentId, mainEntityType.getName(), mainEntityType.getDisplayName().getLocaleValue());
        root.setIsOpened(true);
        addFields(root, mainEntityType, "");
        return root;
    }

    /**
     * prefix is "" for the header and "entryname." inside an entry. A base data field in an entry
     * therefore gets the id entryentity.material, and its columns get ids such as
     * entryentity.material.number. A sub-entry's prefix holds only its own name.
     */
    private void addFields(TreeNode parent, DynamicObjectType entity, String prefix) {
        for (IDataEntityProperty pro : entity.getProperties()) {
            if (pro instanceof EntryProp) {
                DynamicObjectType entry = ((EntryProp) pro).getItemType();
                TreeNode entryNode = new TreeNode(parent.getId(), entry.getName(), pro.getDisplayName().getLocaleValue());
                addFields(entryNode, entry, entry.getName() + ".");
                // An entry node whose children list is still null is not attached to the tree.
                if (entryNode.getChildren() != null) {
                    parent.addChild(entryNode);
                }
            } else if (pro != entity.getPrimaryKey() && strategy.filterPro(pro)) {
                String id = prefix + pro.getName();
                TreeNode node = new TreeNode(parent.getId(), id, pro.getDisplayName().getLocaleValue());
                parent.addChild(node);
                if (pro instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) pro;
                    for (String col : strategy.getNeedColsOfBaseData(basedataProp.getBaseEntityId(), basedataProp)) {
                        node.addChild(new TreeNode(id, id + "." + col, col));
                    }
                }
            }
        }
    }
}
