/* Plain stand-in for the host platform (not its real code): the request context of the running job; user "1". */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return "1";
    }
}
