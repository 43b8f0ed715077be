/* Plain stand-in for the host platform (not its real code): a conversion step that loads formula function types; no formulas here, so it does nothing. */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class LoadFunctionTypesAction extends AbstractConvertAction {

    public LoadFunctionTypesAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }
}
