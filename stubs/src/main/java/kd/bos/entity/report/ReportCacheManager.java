// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.report;

/**
 * The place report queries are kept by task id. A report task here runs at once with the query
 * it is given, so no task reads a kept query back and the cache keeps nothing.
 */
public final class ReportCacheManager {

    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    private final IReportCache cache = (taskId, queryParam) -> {
    };

    private ReportCacheManager() {
    }

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }
}
