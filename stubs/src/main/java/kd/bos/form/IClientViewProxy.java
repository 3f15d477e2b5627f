/* Stand-in for the host platform: actions sent to the client of a form; the stand-in records them. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void setEntryProperty(String entryKey, String property, Object value);
}
