// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * An open list: the rows a person selected and the main orgs chosen in its filter panel.
 */
public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    List<Long> getSelectedMainOrgIds();
}
