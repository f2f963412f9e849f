// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.db.tx;

/**
 * An open transaction. The store has no transactions: a rollback is only marked.
 */
public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    /**
     * Does nothing, so writes stay even after markRollback, unlike a platform transaction, which
     * undoes them on close.
     */
    @Override
    public void close() {
    }
}
