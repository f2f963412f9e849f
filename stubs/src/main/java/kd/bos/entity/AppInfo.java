// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity;

/**
 * An application; its id is its number (such as "cas").
 */
public class AppInfo {

    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
