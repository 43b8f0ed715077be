/* Plain stand-in for the host platform (not its real code): a conversion step that maps depend entity fields; rules here have none, so it does nothing. */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class MappingDependFieldAction extends AbstractConvertAction {

    public MappingDependFieldAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }
}
