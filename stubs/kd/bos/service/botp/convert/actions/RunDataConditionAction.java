/* Plain stand-in for the host platform (not its real code): a conversion step that filters source rows by the rule's filter; the caller's query has applied it already, so it does nothing. */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class RunDataConditionAction extends AbstractConvertAction {

    public RunDataConditionAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }
}
