/* Stand-in for the host platform: the conversion rules from one entity to another, read from the
 * rule files (see kd.bos.standin.Convert). */
package kd.bos.entity.botp;

import java.util.List;

import kd.bos.standin.Convert;

public class ConvertRuleCache {
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        return Convert.rules(sourceEntityNumber, targetEntityNumber);
    }
}
