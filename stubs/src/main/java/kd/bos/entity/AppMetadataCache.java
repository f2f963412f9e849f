// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity;

/**
 * Applications by number.
 */
public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
