// Stand-in for another product: holds only the members this module calls.
package kd.bos.ext.tmc.duplicatecheck.check;

import kd.bos.db.DBRoute;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;

/** Where a bill's rows are kept in the database. */
public final class TableUtil {

    private TableUtil() {
    }

    /** The table of the bill's header or entry rows: t_&lt;bill&gt; for both (entries live in their bill's rows). */
    public static String getTable(String billType, TableTypeEnum tableType) {
        return "t_" + billType;
    }

    /** The database of the bill's app: the part of its id before the first "_". */
    public static DBRoute getDBRoute(String billType) {
        return new DBRoute(billType.split("_")[0]);
    }
}
