/* Plain stand-in for the host platform (not its real code): the kind of conversion being run. */
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push
}
