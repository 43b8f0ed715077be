/* Plain stand-in for the host platform (not its real code): the event that conversion plug-ins get after the target bills are built. */
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterCreateTargetEventArgs {

    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, String> srcFldPropertys;

    public AfterCreateTargetEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, String> srcFldPropertys) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.srcFldPropertys = srcFldPropertys;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }
}
