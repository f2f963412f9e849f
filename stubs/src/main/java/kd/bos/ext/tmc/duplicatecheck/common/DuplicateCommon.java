// Stand-in for another product: holds only the members this module calls.
package kd.bos.ext.tmc.duplicatecheck.common;

import kd.bos.db.DBRoute;

public final class DuplicateCommon {

    /** The database of the cash-management app, which keeps the settings (t_cas_duplicateset). */
    public static final DBRoute DBROUTE_CAS = new DBRoute("cas");

    private DuplicateCommon() {
    }
}
