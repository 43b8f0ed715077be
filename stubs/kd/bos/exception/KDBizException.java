/* Plain stand-in for the host platform (not its real code): a business error with a message. */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String msg) {
        super(msg);
    }
}
