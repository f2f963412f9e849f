// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * Builds the parameters of common forms.
 */
public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    /** A picker list of an entity's rows, opened as a dialog. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** The same; which bill statuses the list shows is not told apart here. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int showApproved) {
        return createShowListForm(formId, isMultiSelect);
    }
}
