/* Plain stand-in for the host platform (not its real code): starts trace spans; nothing is traced here. */
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
