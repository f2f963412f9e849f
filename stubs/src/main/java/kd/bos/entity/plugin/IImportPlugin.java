// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.entity.plugin.ImportLogger.ImportLog;

/**
 * A plugin of a data import: it may read the files itself, check each row before it is
 * imported, and act on the rows imported.
 */
public interface IImportPlugin {

    default void init(Map<String, Object> importParams) {
    }

    /** Reads the files itself; false leaves reading them to the import. */
    default boolean resolve(Map<String, ImportLogger> urls,
        BiFunction<Map<String, Object>, Map<String, Object>, List<ImportLog>> dataHandler) {
        return false;
    }

    /** False skips the row; messages go to the logs. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return true;
    }

    /** Imports a checked row itself; gives the keys of what it saved (none: nothing). */
    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return null;
    }

    default void afterImportData(List<Object> pkIds, List<ImportLog> importlogs) {
    }
}
