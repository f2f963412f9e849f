// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.list.column;

/**
 * A column of a list as it is drawn: the field whose values it shows.
 */
public abstract class AbstractColumnDesc {

    private final String fieldKey;

    protected AbstractColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
