// Replacement for eu.hansolo.fx.radialchart.ChartDataRadial: the name, value and colour of one
// bar of a RadialChart.
package eu.hansolo.fx.radialchart;

import javafx.scene.paint.Color;

public class ChartDataRadial {

    private String name;
    private final double value;
    private final Color color;

    public ChartDataRadial(String name, double value, Color color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public Color getColor() {
        return color;
    }
}
