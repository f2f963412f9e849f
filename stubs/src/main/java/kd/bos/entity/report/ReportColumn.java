// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.report;

/**
 * A column of a report grid showing one field of the rows, hidden or not, with its decimals.
 */
public class ReportColumn extends AbstractReportColumn {

    private final String fieldKey;

    private boolean hide;

    private int scale = -1;

    public ReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    /** The decimals shown; -1 shows the value as it is. */
    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
