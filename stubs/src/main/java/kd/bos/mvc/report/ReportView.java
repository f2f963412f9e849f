// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.stub.Host;

/**
 * An open report: its fields are the filter ("reportfilterap"), its grid ("reportlistap") shows
 * the rows its data plugin reads. The form list names the data plugin ("dataplugin"), the grid's
 * columns ("columns") and, for a report with a tree, the tree's data plugin ("treeplugin"). A
 * search builds the query from the fields, lets the form plugins check and prepare it, reads the
 * tree (its first node is picked) and then the grid.
 */
public class ReportView extends FormView {

    public static final String LIST = "reportlistap";

    public static final String FILTER = "reportfilterap";

    private final ReportList list = new ReportList();

    private final ReportFilter filter = new ReportFilter();

    private ReportQueryParam queryParam;

    public ReportView(FormShowParameter showParameter, JSONObject meta, String entityId, FormView parent) {
        super(showParameter, meta, entityId, parent);
        list.bind(LIST, this);
        filter.bind(FILTER, this);
    }

    /** The report's grid and filter under their keys; other controls as the form list gives them. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (LIST.equals(key)) {
            return (T) list;
        }
        return FILTER.equals(key) ? (T) filter : super.getControl(key);
    }

    @Override
    public void request() {
        list.clearListeners();
        filter.clearListeners();
        super.request();
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        return pluginsOf(AbstractReportFormPlugin.class);
    }

    /** A search with the filter's current values; a plugin's verifyQuery may stop it. */
    public void search() {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo(getModel().getDataEntity().copy(false)));
        for (AbstractReportFormPlugin plugin : reportPlugins()) {
            if (!plugin.verifyQuery(param)) {
                log("search stopped");
                return;
            }
        }
        reportPlugins().forEach(p -> p.beforeQuery(param));
        queryParam = param;
        String treePlugin = meta.getString("treeplugin");
        if (treePlugin == null) {
            list.submitTask(param, null);
            return;
        }
        List<TreeNode> nodes = call(() -> ((AbstractReportTreeDataPlugin) create(treePlugin)).query(param, null));
        List<String> ids = new ArrayList<>();
        nodes.forEach(node -> ids.add(node.getId()));
        log("tree " + ids);
        if (!nodes.isEmpty()) {
            selectNode(nodes.get(0).getId());
        }
    }

    /** Reading the report again: the last search runs anew. */
    @Override
    public void refresh() {
        if (queryParam != null) {
            search();
        }
    }

    /** A person's pick of a tree node: the grid shows its rows. */
    public void selectNode(String nodeId) {
        log("node " + nodeId);
        list.submitTask(queryParam, nodeId);
    }

    /**
     * Reads the grid's rows for the query: the data plugin sets the columns, the form plugins'
     * afterCreateColumn sees them, the data plugin reads the rows and processRowData sees them.
     */
    public void runQuery(ReportList grid, ReportQueryParam param, Object selectedObj) {
        AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) create(meta.getString("dataplugin"));
        data.setSelectedObj(selectedObj);
        List<AbstractReportColumn> columns = new ArrayList<>();
        JSONArray names = meta.getJSONArray("columns");
        for (Object name : names == null ? new JSONArray() : names) {
            columns.add(new ReportColumn((String) name));
        }
        List<AbstractReportColumn> made = call(() -> data.getColumns(columns));
        CreateColumnEvent event = new CreateColumnEvent(grid, param, made);
        reportPlugins().forEach(p -> p.afterCreateColumn(event));
        grid.setColumns(event.getColumns());
        DynamicObjectCollection rows = rows(call(() -> data.query(param, selectedObj)));
        reportPlugins().forEach(p -> p.processRowData(grid.getKey(), rows, param));
        ((ReportListModel) grid.getReportModel()).setRows(rows);
        List<String> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            List<String> cells = new ArrayList<>();
            for (ReportColumn column : grid.shownColumns()) {
                cells.add(column.getFieldKey() + "=" + Host.display(row.get(column.getFieldKey())));
            }
            shown.add(cells.toString());
        }
        log("report rows " + shown);
    }

    /** The rows of a data set as objects with its fields; no data set gives no rows. */
    private DynamicObjectCollection rows(DataSet dataSet) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityId), null);
        if (dataSet == null) {
            return rows;
        }
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Row row : dataSet) {
            DynamicObject obj = rows.addNew();
            for (Field field : fields) {
                obj.set(field.getName(), row.get(field.getName()));
            }
        }
        return rows;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("report plugin " + className, e);
        }
    }

    /** A data plugin's step, whose failures reach the caller unchecked. */
    private interface Step<T> {
        T run() throws Throwable;
    }

    private static <T> T call(Step<T> step) {
        try {
            return step.run();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
