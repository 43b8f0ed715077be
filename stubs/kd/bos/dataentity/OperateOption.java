/* Plain stand-in for the host platform (not its real code): options of an operation (none are read here). */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
