// Replacement for eu.hansolo.fx.sunburstchart.SunburstChartBuilder: sets up a SunburstChart.
package eu.hansolo.fx.sunburstchart;

import eu.hansolo.fx.sunburstchart.tree.TreeNode;

import javafx.scene.paint.Color;

public class SunburstChartBuilder {

    private final SunburstChart chart = new SunburstChart();

    private SunburstChartBuilder() {
    }

    public static SunburstChartBuilder create() {
        return new SunburstChartBuilder();
    }

    public SunburstChartBuilder prefSize(double width, double height) {
        chart.setPrefSize(width, height);
        return this;
    }

    public SunburstChartBuilder tree(TreeNode tree) {
        chart.setTree(tree);
        return this;
    }

    /** TANGENT is the only orientation, and the chart always draws it. */
    public SunburstChartBuilder textOrientation(TextOrientation textOrientation) {
        return this;
    }

    /** When true, every segment takes the colour of its top-level ancestor below the root. */
    public SunburstChartBuilder useColorFromParent(boolean useColorFromParent) {
        chart.setUseColorFromParent(useColorFromParent);
        return this;
    }

    /** NAME is the only choice, and the chart always draws it. */
    public SunburstChartBuilder visibleData(VisibleData visibleData) {
        return this;
    }

    public SunburstChartBuilder backgroundColor(Color backgroundColor) {
        chart.setBackgroundColor(backgroundColor);
        return this;
    }

    public SunburstChartBuilder textColor(Color textColor) {
        chart.setTextColor(textColor);
        return this;
    }

    /** When true, labels are black or white, whichever reads better on the segment's fill. */
    public SunburstChartBuilder autoTextColor(boolean autoTextColor) {
        chart.setAutoTextColor(autoTextColor);
        return this;
    }

    /** ChartData here carries no text colour of its own, so this has nothing to take. */
    public SunburstChartBuilder useChartDataTextColor(boolean useChartDataTextColor) {
        return this;
    }

    /** Decimals of the value in the tooltip. */
    public SunburstChartBuilder decimals(int decimals) {
        chart.setDecimals(decimals);
        return this;
    }

    public SunburstChartBuilder interactive(boolean interactive) {
        chart.setInteractive(interactive);
        return this;
    }

    public SunburstChart build() {
        return chart;
    }
}
