/* Stand-in for the host platform: the edit control of a field (DateEdit). */
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
