/*
 * Orders convert rules by priority. A rule with a run condition (filter rows or a non-blank
 * expression) sorts ahead of one without. Within each group, a default rule sorts ahead of a
 * non-default one.
 */
package kd.fi.dcm.business.botp.convert;

import java.util.Comparator;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;

class CRComparator implements Comparator<ConvertRuleElement> {

    @Override
    public int compare(ConvertRuleElement o1, ConvertRuleElement o2) {
        boolean isEmpty1 = isEmptyCondition(o1);
        boolean isEmpty2 = isEmptyCondition(o2);
        // Example: a conditioned non-default rule against an unconditioned default rule gives -1,
        // so the conditioned rule still comes first. The default flag only breaks ties within a
        // group.
        if (!isEmpty1 && !isEmpty2) { //都有过滤条件
            if (o1.isDefRule() && !o2.isDefRule()) {
                return -1;
            } else if (o2.isDefRule() && !o1.isDefRule()) {
                return 1;
            } else {
                return 0;
            }
        } else if (!isEmpty1) { //o1有过滤条件，o2无过滤条件，此时把o1排在o2上面
            return -1;
        } else if (!isEmpty2) { //o2有过滤条件，o1无过滤条件，此时把o2排在o1上面
            return 1;
        } else { //都无过滤条件
            if (o1.isDefRule() && !o2.isDefRule()) {
                return -1;
            } else if (o2.isDefRule() && !o1.isDefRule()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * A null run condition counts as empty. Non-empty filter rows count as a condition even when
     * the expression is blank. Otherwise only a non-blank expression counts.
     */
    private boolean isEmptyCondition(ConvertRuleElement rule) {
        if (rule.getRunCondition() == null) {
            return true;
        }
        if ((rule.getRunCondition().getFilterCondition() != null)
                && (rule.getRunCondition().getFilterCondition().getFilterRow() != null)
                && !rule.getRunCondition().getFilterCondition().getFilterRow().isEmpty()) {
            return false;
        }
        return StringUtils.isBlank(rule.getRunCondition().getExpression());
    }

}
