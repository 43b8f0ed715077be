/* Plain stand-in for the host platform (not its real code): a conversion step that creates the conversion plug-ins; there are none, so it does nothing. */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class CreateConvertPlugAction extends AbstractConvertAction {

    public CreateConvertPlugAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }
}
