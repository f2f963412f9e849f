// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel;

import kd.bos.mvc.list.ListDataProvider;

/**
 * The rows of a list grid and where they come from.
 */
public interface IListModel {

    int getDataCount();

    void setProvider(ListDataProvider provider);
}
