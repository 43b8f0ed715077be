/* Plain stand-in for the host platform (not its real code): a conversion step that runs business rules on the targets; there are none, so it does nothing. */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class ExecuteBizRuleAction extends AbstractConvertAction {

    public ExecuteBizRuleAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }
}
