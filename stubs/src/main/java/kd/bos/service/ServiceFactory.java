// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.service;

/** Looks up services registered with the platform; none are registered here. */
public final class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        // Always null, unlike the platform, which returns the registered implementation.
        return null;
    }
}
