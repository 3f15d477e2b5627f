/* Stand-in for the host platform: the conversion rules' metadata, read from the rule files (see
 * kd.bos.standin.Convert). */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.standin.Convert;

public class ConvertMetaServiceHelper {
    /** The bills an entity pushes to (Push) or draws from (Draw) by an enabled rule. */
    public static List<ConvertBill> loadConvertBills(String entityNumber, ConvertOpType opType) {
        Set<String> bills = new LinkedHashSet<>();
        for (ConvertRuleElement r : opType == ConvertOpType.Push ? Convert.rules(entityNumber, null) : Convert.rules(null, entityNumber)) {
            if (r.isEnabled()) {
                bills.add(opType == ConvertOpType.Push ? r.getTargetEntityNumber() : r.getSourceEntityNumber());
            }
        }
        List<ConvertBill> result = new ArrayList<>();
        bills.forEach(b -> result.add(new ConvertBill(b)));
        return result;
    }

    public static ConvertRuleElement loadRule(String ruleId) {
        return Convert.rule(ruleId);
    }
}
