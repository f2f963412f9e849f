// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.chart;

import java.util.Arrays;

/**
 * The slices of a pie chart.
 */
public class PieSeries {

    private final String name;

    private ItemValue[] data = new ItemValue[0];

    public PieSeries(String name) {
        this.name = name;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }

    /** Size and place of the pie are drawing only; nothing here draws. */
    public void setRadius(String inner, String outer) {
    }

    public void setCenter(String x, String y) {
    }

    public void setPropValue(String property, Object value) {
    }

    @Override
    public String toString() {
        return name + " " + Arrays.toString(data);
    }
}
