// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.db.tx;

/**
 * Opens transactions (see {@link TXHandle}).
 */
public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    /**
     * Like required, this opens no separate transaction, unlike the platform, which runs it apart
     * from the caller's.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
