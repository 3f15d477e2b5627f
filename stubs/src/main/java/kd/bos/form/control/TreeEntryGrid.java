/* Stand-in for the host platform: the grid of a tree-shaped entry. */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
