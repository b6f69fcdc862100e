// Replacement for eu.hansolo.fx.radialchart.RadialChart: one bar per item, drawn as concentric
// arcs around a centre. Each bar starts at twelve o'clock and runs clockwise over 270 degrees
// times its value over the largest value; its name and value are written where it starts.
package eu.hansolo.fx.radialchart;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class RadialChart extends Region {

    private final Canvas canvas = new Canvas();
    private final List<ChartDataRadial> items = new ArrayList<>();
    private Color barBorderColor = Color.TRANSPARENT;
    private Color textColor = Color.BLACK;

    public RadialChart() {
        getChildren().add(canvas);
    }

    public void addChartData(ChartDataRadial data) {
        items.add(data);
        requestLayout();
    }

    public void setBarBorderColor(Color barBorderColor) {
        this.barBorderColor = barBorderColor;
        requestLayout();
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        canvas.setWidth(getWidth());
        canvas.setHeight(getHeight());
        draw();
    }

    private void draw() {
        double width = canvas.getWidth();
        double height = canvas.getHeight();
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0, 0, width, height);
        if (items.isEmpty()) {
            return;
        }
        double max = 0;
        for (ChartDataRadial item : items) {
            max = Math.max(max, item.getValue());
        }
        double centerX = width / 2;
        double centerY = height / 2;
        double outer = Math.min(width, height) / 2 - 10;
        double inner = outer * 0.2;
        double track = (outer - inner) / items.size();
        if (track <= 0) {
            return;
        }
        double barWidth = track * 0.7;
        gc.setFont(Font.font(Math.max(8, Math.min(12, track * 0.6))));
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setTextBaseline(VPos.CENTER);
        gc.setLineCap(StrokeLineCap.BUTT);

        for (int i = 0; i < items.size(); i++) {
            ChartDataRadial item = items.get(i);
            double radius = outer - track * (i + 0.5);
            double extent = max > 0 ? 270 * Math.max(0, item.getValue()) / max : 0;
            // GraphicsContext arcs start at three o'clock and turn anticlockwise.
            double start = 90;
            double length = -extent;

            gc.setLineWidth(barWidth + 2);
            gc.setStroke(barBorderColor);
            gc.strokeArc(centerX - radius, centerY - radius, 2 * radius, 2 * radius, start, length, ArcType.OPEN);
            gc.setLineWidth(barWidth);
            gc.setStroke(item.getColor() == null ? Color.GRAY : item.getColor());
            gc.strokeArc(centerX - radius, centerY - radius, 2 * radius, 2 * radius, start, length, ArcType.OPEN);

            gc.setFill(textColor);
            gc.fillText(item.getName() + " " + String.format("%.0f", item.getValue()), centerX - 5, centerY - radius);
        }
    }
}
