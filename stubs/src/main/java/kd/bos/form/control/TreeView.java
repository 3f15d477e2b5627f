/* Stand-in for the host platform: a tree control; keeps its root node and focus. */
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private TreeNode root;
    private TreeNode focus;

    public void addNode(TreeNode node) {
        root = node;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void deleteAllNodes() {
        root = null;
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    public TreeNode getFocusNode() {
        return focus;
    }
}
