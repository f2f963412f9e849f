// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.chart;

public enum XAlign {
    center
}
