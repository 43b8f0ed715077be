/* Plain stand-in for the host platform (not its real code): a conversion step that prepares a rule run; nothing to prepare here. */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class InitializeAction extends AbstractConvertAction {

    public InitializeAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }
}
