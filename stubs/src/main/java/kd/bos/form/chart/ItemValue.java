// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.chart;

/**
 * One slice of a chart: its name, value and colour.
 */
public class ItemValue {

    private final String name;

    private final Object value;

    private final String color;

    public ItemValue(String name, Object value) {
        this(name, value, null);
    }

    public ItemValue(String name, Object value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    @Override
    public String toString() {
        return name + "=" + value + (color == null ? "" : " " + color);
    }
}
