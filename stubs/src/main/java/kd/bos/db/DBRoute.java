// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.db;

/**
 * The database a statement runs on; here every route reaches the one store.
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
