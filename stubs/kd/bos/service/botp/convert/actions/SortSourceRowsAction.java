/* Plain stand-in for the host platform (not its real code): a conversion step that sorts source rows; they stay in selection order, so it does nothing. */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class SortSourceRowsAction extends AbstractConvertAction {

    public SortSourceRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }
}
