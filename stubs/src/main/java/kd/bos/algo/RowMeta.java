// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.algo;

/**
 * The columns of a data set, in order. Names are found without regard to case.
 */
public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    /** The index of the column, or -1. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
