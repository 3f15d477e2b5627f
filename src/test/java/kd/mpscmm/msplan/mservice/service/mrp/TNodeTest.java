/*
 * Checks TNode's low-level codes. A node takes its level from its deepest parent, and a new parent
 * above the root shifts every level down. A child that would close a cycle is refused with
 * OVERFLOW_MAX_LLC.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class TNodeTest {
    @Test
    void lowLevelCodesSinkBelowEveryParentAndACycleIsRefused() {
        TNode top = new TNode("top");
        TNode sub = new TNode("sub");
        TNode part = new TNode("part");
        top.addChild(sub);
        sub.addChild(part);
        // part now has two parents, at levels 0 and 1, and takes level 2 from the deeper one.
        top.addChild(part);
        assertEquals(List.of(0, 1, 2), List.of(top.getLevel(), sub.getLevel(), part.getLevel()));

        // a new parent above the top pushes the whole tree one level down
        new TNode("product").addChild(top);
        assertEquals(List.of(1, 2, 3), List.of(top.getLevel(), sub.getLevel(), part.getLevel()));

        List<TNode> path = new ArrayList<>();
        // True when sub lies above part; the path records the nodes walked, here just part.
        assertTrue(TNode.isAncestor(part, sub, path));
        assertEquals("[part]", path.toString());
        assertFalse(TNode.isAncestor(sub, part, new ArrayList<>()));

        // top is already above part, so making top part's child would form a cycle, which is
        // reported as exceeding 99 levels.
        KDBizException e = assertThrows(KDBizException.class, () -> part.addChild(top));
        assertEquals("OVERFLOW_MAX_LLC", e.getErrorCode().getCode());
        assertTrue(e.getMessage().startsWith("低位码计算超过99层。"));
    }
}
