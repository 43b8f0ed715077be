/* Plain stand-in for the host platform (not its real code): a transaction; keeps a snapshot of the store and puts it back on close when a rollback was marked. */
package kd.bos.db.tx;

import kd.bos.orm.store.DataStore;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
