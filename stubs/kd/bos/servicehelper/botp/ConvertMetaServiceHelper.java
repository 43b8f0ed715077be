/* Plain stand-in for the host platform (not its real code): reads conversion rules (from the data file's rules). */
package kd.bos.servicehelper.botp;

import java.util.List;

import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;

public class ConvertMetaServiceHelper {

    /** By id or number; a missing rule is a KDBizException. */
    public static ConvertRuleElement loadRule(String ruleId) {
        return ConvertRuleCache.loadRule(ruleId);
    }

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        return ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);
    }
}
