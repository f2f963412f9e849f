// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.form.FormShowParameter;

/**
 * Opens the list of a bill (or base data) entity; as a lookup it is a picker. The list's rows are
 * the stored rows its filter parameter lets through; with a selected entity its rows are that
 * entry's rows.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    private boolean lookUp;

    private String selectedEntity;

    /** A list opens in the host's list form unless the opener names another. */
    public ListShowParameter() {
        setFormId("bos_list");
    }

    /**
     * A form the form list makes a list ("kind": "list") opens as this: the list of its entity's
     * rows (its entry's rows, if it names one), with the opener's params and callback.
     */
    public static ListShowParameter of(FormShowParameter shown, String entity, String entry) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId(shown.getFormId());
        list.setBillFormId(entity);
        list.setSelectedEntity(entry);
        list.setCustomParams(shown.getCustomParams());
        list.setCloseCallBack(shown.getCloseCallBack());
        list.getOpenStyle().setShowType(shown.getOpenStyle().getShowType());
        return list;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** Lists here are not isolated by the current org, so there is nothing to turn off. */
    public void setIsolationOrg(boolean isolationOrg) {
    }

    /** Base data here is shared by every org, so the using org changes no row. */
    public void setUseOrgId(long useOrgId) {
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /** A person picks the rows; whether one or several is up to the person here. */
    public void setMultiSelect(boolean multiSelect) {
    }

    /** The list here has no filter panel or quick filter to show or hide. */
    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    /**
     * Ignored here, as this list has no filter panel; the host's list shows or hides its filter
     * panel by this flag.
     */
    public void setShowFilter(boolean showFilter) {
    }

    /** The list here has no panel of picked rows to show. */
    public void setShowUsed(boolean showUsed) {
    }

    public String getSelectedEntity() {
        return selectedEntity;
    }

    public void setSelectedEntity(String selectedEntity) {
        this.selectedEntity = selectedEntity;
    }

    /** Whether the opener dropped the plugins the form list registers for the list. */
    private boolean pluginsCleared;

    private final List<String> addedPlugins = new ArrayList<>();

    /** Drops the plugins the form list registers for the list. */
    public void clearPlugins() {
        pluginsCleared = true;
    }

    /** Adds a plugin class to the list's plugins. */
    public void addPlugin(String className) {
        addedPlugins.add(className);
    }

    /** The list's plugin classes: those registered (unless dropped), then those added. */
    public JSONArray plugins(JSONArray registered) {
        JSONArray plugins = new JSONArray();
        if (!pluginsCleared && registered != null) {
            plugins.addAll(registered);
        }
        plugins.addAll(addedPlugins);
        return plugins;
    }
}
