/* Plain stand-in for the host platform (not its real code): a conversion step that builds the source query; LoadSourceDataAction reads the store directly, so it does nothing. */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class BuildQueryParameterAction extends AbstractConvertAction {

    public BuildQueryParameterAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }
}
