// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The rows of a report grid, kept by the page (or export task) they were read for; the page id
 * chooses which rows the grid works with.
 */
public abstract class AbstractReportModel {

    private final Map<String, DynamicObjectCollection> rowsByPage = new HashMap<>();

    private String pageId;

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    protected DynamicObjectCollection rows() {
        return rowsByPage.getOrDefault(pageId, new DynamicObjectCollection());
    }

    /** The rows read for the current page. */
    public void setRows(DynamicObjectCollection rows) {
        rowsByPage.put(pageId, rows);
    }

    /** Drops the rows of the current page. */
    public void close() {
        rowsByPage.remove(pageId);
    }
}
