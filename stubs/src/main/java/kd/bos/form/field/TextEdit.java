/* Stand-in for the host platform: the edit control of a field (TextEdit). */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
