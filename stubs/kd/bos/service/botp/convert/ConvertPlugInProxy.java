/* Plain stand-in for the host platform (not its real code): fires conversion plug-in events; no plug-ins are registered, so nothing happens. */
package kd.bos.service.botp.convert;

import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;

public class ConvertPlugInProxy {

    public void fireAfterCreateTarget(AfterCreateTargetEventArgs e) {
    }
}
