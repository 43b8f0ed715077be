/* Plain stand-in for the host platform (not its real code): opens a transaction handle over the in-memory store. */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
