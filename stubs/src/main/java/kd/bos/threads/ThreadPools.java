// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.threads;

/**
 * Background tasks. Here a task runs at once on the calling thread (the one store is not shared
 * between threads); as with a detached task, its failure is logged and does not reach the caller.
 */
public final class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            System.err.println("ERROR task " + name + ": " + e);
        }
    }
}
