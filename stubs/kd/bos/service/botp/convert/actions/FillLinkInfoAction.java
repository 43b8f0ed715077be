/* Plain stand-in for the host platform (not its real code): a conversion step that fills link records; the mapped source id fields carry the link here, so it does nothing. */
package kd.bos.service.botp.convert.actions;

import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class FillLinkInfoAction extends AbstractConvertAction {

    public FillLinkInfoAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }
}
