/* Stand-in for the host platform: the form-side operation class of the standard "unaudit" action. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class UnAudit extends FormOperate {
}
