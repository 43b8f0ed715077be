/* Plain stand-in for the host platform (not its real code): finds conversion rules among the data file's rules (read again on each call, so a reload shows at once). */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.orm.store.DataStore;

public class ConvertRuleCache {

    /** By id or number; a missing rule is a KDBizException. */
    public static ConvertRuleElement loadRule(String ruleId) {
        for (Map<String, Object> json : DataStore.getRules()) {
            ConvertRuleElement rule = new ConvertRuleElement(json);
            if (ruleId != null && (ruleId.equals(rule.getId()) || ruleId.equals(rule.getNumber()))) {
                return rule;
            }
        }
        throw new KDBizException("转换规则不存在: " + ruleId);
    }

    /** The rules from source to target, in data-file order; a null target takes every target. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (Map<String, Object> json : DataStore.getRules()) {
            ConvertRuleElement rule = new ConvertRuleElement(json);
            if (sourceEntityNumber.equals(rule.getSourceEntityNumber())
                    && (targetEntityNumber == null || targetEntityNumber.equals(rule.getTargetEntityNumber()))) {
                rules.add(rule);
            }
        }
        return rules;
    }
}
