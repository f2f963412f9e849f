// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * A pie chart: its series of slices, shown when the chart refreshes. Titles, legends and
 * tooltips are drawing only; nothing here draws, so they are not kept.
 */
public class PieChart extends Control {

    private final List<PieSeries> series = new ArrayList<>();

    public void clearData() {
        series.clear();
    }

    public PieSeries createPieSeries(String name) {
        PieSeries pieSeries = new PieSeries(name);
        series.add(pieSeries);
        return pieSeries;
    }

    public void refresh() {
        log("chart " + series);
    }

    public void setName(LocaleString name) {
    }

    public void setShowTitle(boolean showTitle) {
    }

    public void setTitleAlign(XAlign x, YAlign y) {
    }

    public void setTitlePropValue(String property, Object value) {
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setLegendVertical(boolean vertical) {
    }

    public void setLegendPropValue(String property, Object value) {
    }

    public void setShowTooltip(boolean showTooltip) {
    }

    public void addTooltip(String property, Object value) {
    }
}
