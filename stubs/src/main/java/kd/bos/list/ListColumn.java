// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list;

import kd.bos.entity.list.column.AbstractColumnDesc;

/**
 * A column of a list, one per field the form list names for it.
 */
public class ListColumn extends AbstractColumnDesc implements IListColumn {

    private int visible = 1;

    public ListColumn(String fieldKey) {
        super(fieldKey);
    }

    @Override
    public String getListFieldKey() {
        return getFieldKey();
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible != 0;
    }
}
