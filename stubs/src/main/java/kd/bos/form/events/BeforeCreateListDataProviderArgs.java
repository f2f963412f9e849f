// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

/**
 * A list is about to read its rows; a plugin may give it its own provider of rows.
 */
public class BeforeCreateListDataProviderArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private transient ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
