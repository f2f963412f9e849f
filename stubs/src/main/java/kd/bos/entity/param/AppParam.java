// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.param;

/**
 * Which system parameters to read: an app's, for an org, in a view type.
 */
public class AppParam {

    private String appId;

    private String viewType;

    private long orgId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
