/* Plain stand-in for the host platform (not its real code): a trace span; nothing is traced here. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
