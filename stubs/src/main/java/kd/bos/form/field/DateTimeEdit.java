/* Stand-in for the host platform: the edit control of a field (DateTimeEdit). */
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
}
