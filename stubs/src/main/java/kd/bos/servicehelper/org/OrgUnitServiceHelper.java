// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

/** Org units: stored bos_org rows. */
public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /**
     * The company of an org as id, name and number: the org itself when it is an accounting org
     * (fisaccounting), otherwise none (an empty map).
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = DataStore.find("bos_org", orgId);
        // This stub checks only the org itself and gives an empty map for any other org, unlike
        // the host, which finds the company an org belongs to above it.
        if (org != null && org.getBoolean("fisaccounting")) {
            company.put("id", org.getPkValue());
            company.put("name", org.getString("name"));
            company.put("number", org.getString("number"));
        }
        return company;
    }
}
