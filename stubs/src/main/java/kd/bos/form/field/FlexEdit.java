/* Stand-in for the host platform: the edit control of a flexible field. */
package kd.bos.form.field;

public class FlexEdit extends BasedataEdit {
}
