/* Plain stand-in for the host platform (not its real code): a conversion step that checks the rule's run condition; the caller's query has applied it already, so it does nothing. */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class RunRuleConditionAction extends AbstractConvertAction {

    public RunRuleConditionAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }
}
