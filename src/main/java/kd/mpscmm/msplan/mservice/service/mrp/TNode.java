/*
 * Builds a parent/child graph of ids and assigns low-level codes. Each child's level is kept
 * strictly greater than its parent's, so adding a child pushes that child and its descendants
 * downward. A cycle keeps pushing levels until the 99-level limit throws. Nodes are equal by mId
 * alone, and isAncestor collects the path used to report a cycle.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TNode {
    private final Set<TNode> parents = new HashSet<>();
    private final Set<TNode> children = new HashSet<>();
    private final String mId;
    private int level = 0;

    public TNode(String mId) {
        this.mId = mId;
    }

    /**
     * Reached only from addChild, after the child's level has already been pushed below this
     * parent.
     */
    private void addParent(TNode parent) {

        // With parent at level 2 and this node at 1, the delta is 2, which moves this node to
        // level 3.
        if (parent.level >= level) {
            sink(parent.level - level + 1, this);
        }
        parents.add(parent);
    }

    public void addChild(TNode child) {

        if (children.contains(child)) {
            return;
        }
        // With both nodes at level 0, the child sinks by 1 to level 1.
        if (child.level <= level) {
            sink(level - child.level + 1, child);
        }
        children.add(child);
        // This guard stops addParent and addChild from calling each other endlessly.
        if (!child.parents.contains(this)) {
            child.addParent(this);
        }
    }

    private static void sink(int delta, TNode node) {
        node.level += delta;
        //避免死循环，层级超过99时终止。
        if (node.level > 99) {
            throw new KDBizException(new ErrorCode("OVERFLOW_MAX_LLC", ResManager.loadKDString("低位码计算超过99层。物料“ID“：%1$s，层级：%2$s",
                    "TNode_0", "mmc-mrp-mservice", new Object[0])), new Object[]{node.mId, node.level});
        }
        // A child already deeper than the node is skipped, because its descendants already sit
        // below it. Any other child is pushed to node.level + 1, and the push recurses through its
        // subtree.
        for (TNode child : node.children) {
            if (child.level > node.level) {
                continue;
            }
            sink(node.level - child.level + 1, child);
        }
    }

    public Set<TNode> getParents() {
        return parents;
    }

    public Set<TNode> getChildren() {
        return children;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return mId;
    }

    /**
     * Walks up parent's ancestors looking for child. On a hit, each node on the path is appended
     * as the recursion unwinds, from the one nearest child back to the starting parent.
     */
    public static boolean isAncestor(TNode parent, TNode child, List<TNode> cycleChecker) {
        if (parent.parents.contains(child)) {
            cycleChecker.add(parent);
            return true;
        }
        for (TNode p : parent.parents) {
            if (isAncestor(p, child, cycleChecker)) {
                cycleChecker.add(parent);
                return true;
            }
        }
        return false;
    }

    /**
     * Hash and equality use mId only and ignore the mutable level, so each set holds at most one
     * node per id.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TNode) {
            return Objects.equals(mId, ((TNode) obj).mId);
        }
        return false;
    }
}
