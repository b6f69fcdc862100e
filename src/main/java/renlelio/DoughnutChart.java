package renlelio;

import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Shape;

/**
 * DOUGHNUT CHART
 *
 * A pie chart with a hole in the middle. Each slice is clipped to a ring around the pie's centre,
 * so whatever lies behind the chart shows through the hole.
 *
 */
public class DoughnutChart extends PieChart {

    /**
     * HOLE RADIUS as a fraction of the pie's radius
     */
    private static final double HOLE = 0.5;

    public DoughnutChart(ObservableList<PieChart.Data> pieData) {
        super(pieData);
    }

    @Override
    protected void layoutChartChildren(double top, double left, double contentWidth, double contentHeight) {
        super.layoutChartChildren(top, left, contentWidth, contentHeight);

        // The slices together cover the whole pie, so their joint bounds, measured without the
        // last clip, give its centre and radius.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        // Double.MIN_VALUE is the smallest positive double, so the lowest start for a maximum has
        // to be -Double.MAX_VALUE.
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (PieChart.Data data : getData()) {
            Node slice = data.getNode();
            if (slice == null) {
                continue;
            }
            // Bounds in the parent include the clip. The old ring reaches 10 past the pie, so
            // leaving it on would grow the radius on every layout pass.
            slice.setClip(null);
            // Slices with empty bounds are skipped so they do not stretch the joint box.
            if (slice.getBoundsInParent().isEmpty()) {
                continue;
            }
            Bounds bounds = slice.getBoundsInParent();
            minX = Math.min(minX, bounds.getMinX());
            minY = Math.min(minY, bounds.getMinY());
            maxX = Math.max(maxX, bounds.getMaxX());
            maxY = Math.max(maxY, bounds.getMaxY());
        }
        // If no slice has bounds, the limits are still at their start values. No centre can be
        // found, and every slice keeps no clip.
        if (maxX < minX) {
            return;
        }
        double centerX = (minX + maxX) / 2;
        double centerY = (minY + maxY) / 2;
        // Bounds 200 wide and 200 tall give radius 100, a hole of radius 50, and an outer clip
        // radius of 110.
        double radius = Math.max(maxX - minX, maxY - minY) / 2;

        for (PieChart.Data data : getData()) {
            Node slice = data.getNode();
            if (slice == null) {
                continue;
            }
            // A clip is in the slice's own coordinates, so the centre is converted for each slice.
            Point2D center = slice.parentToLocal(centerX, centerY);
            // The clip reaches past the pie so it never cuts the slice's outer edge.
            Shape ring = Shape.subtract(new Circle(center.getX(), center.getY(), radius + 10),
                    new Circle(center.getX(), center.getY(), HOLE * radius));
            slice.setClip(ring);
        }
    }
}
