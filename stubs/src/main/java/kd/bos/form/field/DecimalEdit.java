/* Stand-in for the host platform: the edit control of a field (DecimalEdit). */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
