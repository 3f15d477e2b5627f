/* Stand-in for the host platform: the type of a sub-entry's rows (an entry of an entry row). */
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
