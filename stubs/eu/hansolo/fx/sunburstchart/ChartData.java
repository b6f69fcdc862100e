// Replacement for eu.hansolo.fx.sunburstchart.ChartData: the name, value and fill colour of one
// sunburst segment.
package eu.hansolo.fx.sunburstchart;

import javafx.scene.paint.Color;

public class ChartData {

    private final String name;
    private final double value;
    private final Color fillColor;

    public ChartData(String name, double value, Color fillColor) {
        this.name = name;
        this.value = value;
        this.fillColor = fillColor;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    public Color getFillColor() {
        return fillColor;
    }
}
