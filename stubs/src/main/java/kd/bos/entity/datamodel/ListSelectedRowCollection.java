// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * The rows selected in a list.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /** The bills' keys, each once (several entry rows may belong to one bill). */
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }

    /** Removes a row, or given a primary key, the rows of that bill. */
    @Override
    public boolean remove(Object o) {
        if (o instanceof ListSelectedRow) {
            return super.remove(o);
        }
        return removeIf(row -> String.valueOf(row.getPrimaryKeyValue()).equals(String.valueOf(o)));
    }

    /** The entry rows' keys of the rows that name one. */
    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).filter(pk -> pk != null).toArray();
    }
}
