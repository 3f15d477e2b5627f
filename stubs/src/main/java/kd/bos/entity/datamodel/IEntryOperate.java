/* Stand-in for the host platform: the entry-row side of a form's data model. */
package kd.bos.entity.datamodel;

public interface IEntryOperate {
    int getEntryCurrentRowIndex(String entryKey);
}
