/* Stand-in for the host platform: the edit control of a field (TimeEdit). */
package kd.bos.form.field;

public class TimeEdit extends FieldEdit {
}
