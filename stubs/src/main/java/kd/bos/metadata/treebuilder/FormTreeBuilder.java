/* Stand-in for the host platform: builds the tree of an entity's properties: the entity's node (id
 * its number, text its name) with a node per header property (id its key, text its caption) and, if
 * asked, a node per entry holding its properties (id entry.key). */
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), caption(type.getDisplayName() == null ? null
            : type.getDisplayName().getLocaleValue(), type.getName()));
        root.setIsOpened(true);
        addProperties(root, type, "", option);
        return root;
    }

    private static void addProperties(TreeNode node, DynamicObjectType type, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                if (option.isIncludeChildEntity()) {
                    TreeNode entry = new TreeNode(node.getId(), p.getName(), caption(p));
                    addProperties(entry, ((EntryProp) p).getItemType(), p.getName() + ".", option);
                    node.addChild(entry);
                }
            } else if (p != type.getPrimaryKey() || option.isIncludePKField()) {
                node.addChild(new TreeNode(node.getId(), prefix + p.getName(), caption(p)));
            }
        }
    }

    private static String caption(IDataEntityProperty p) {
        return caption(p.getDisplayName() == null ? null : p.getDisplayName().getLocaleValue(), p.getName());
    }

    private static String caption(String text, String key) {
        return text == null ? key : text;
    }
}
