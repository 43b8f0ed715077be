/* Plain stand-in for the host platform (not its real code): a conversion step that creates depend entity rows; rules here have none, so it does nothing. */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class CreateDependEntityRowsAction extends AbstractConvertAction {

    public CreateDependEntityRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }
}
