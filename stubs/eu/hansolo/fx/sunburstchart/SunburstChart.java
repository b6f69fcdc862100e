// Replacement for eu.hansolo.fx.sunburstchart.SunburstChart: draws a data tree as rings of
// segments, the root as the centre disc and each deeper level as the next ring out, each segment
// labelled with its name along the ring. A child's share of its parent's arc is its value over
// the larger of the parent's value and the sum of the parent's children. When interactive, a
// click on a segment fires NODE_SELECTED on its tree node and a tooltip shows the segment's name
// and value. Built with SunburstChartBuilder.
package eu.hansolo.fx.sunburstchart;

import java.util.ArrayList;
import java.util.List;

import eu.hansolo.fx.sunburstchart.events.TreeNodeEvent;
import eu.hansolo.fx.sunburstchart.tree.TreeNode;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public class SunburstChart extends Region {

    /** One drawn segment: angles in degrees, clockwise from twelve o'clock. */
    private static final class Segment {
        final TreeNode node;
        final int depth;
        final double start;
        final double extent;

        Segment(TreeNode node, int depth, double start, double extent) {
            this.node = node;
            this.depth = depth;
            this.start = start;
            this.extent = extent;
        }
    }

    private final Canvas canvas = new Canvas();
    private final List<Segment> segments = new ArrayList<>();
    private final Tooltip tooltip = new Tooltip();

    private TreeNode tree;
    private boolean useColorFromParent;
    private Color backgroundColor = Color.TRANSPARENT;
    private Color textColor = Color.BLACK;
    private boolean autoTextColor;
    private int decimals;
    private boolean interactive;

    private double centerX;
    private double centerY;
    private double ringWidth;

    SunburstChart() {
        getChildren().add(canvas);
        canvas.setOnMouseClicked(e -> {
            Segment segment = segmentAt(e.getX(), e.getY());
            if (interactive && segment != null && e.getButton() == MouseButton.PRIMARY) {
                segment.node.fireTreeNodeEvent(new TreeNodeEvent(segment.node, TreeNodeEvent.EventType.NODE_SELECTED));
            }
        });
        canvas.setOnMouseMoved(e -> {
            Segment segment = segmentAt(e.getX(), e.getY());
            if (segment != null) {
                ChartData data = segment.node.getData();
                tooltip.setText(data.getName() + ": " + String.format("%." + decimals + "f", data.getValue()));
            }
        });
    }

    void setTree(TreeNode tree) {
        this.tree = tree;
    }

    void setUseColorFromParent(boolean useColorFromParent) {
        this.useColorFromParent = useColorFromParent;
    }

    void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    void setAutoTextColor(boolean autoTextColor) {
        this.autoTextColor = autoTextColor;
    }

    void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    void setInteractive(boolean interactive) {
        this.interactive = interactive;
        if (interactive) {
            Tooltip.install(canvas, tooltip);
        } else {
            Tooltip.uninstall(canvas, tooltip);
        }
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
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, width, height);

        segments.clear();
        if (tree == null) {
            return;
        }
        collect(tree, 0, 0, 360);
        int maxDepth = 0;
        for (Segment segment : segments) {
            maxDepth = Math.max(maxDepth, segment.depth);
        }
        centerX = width / 2;
        centerY = height / 2;
        ringWidth = Math.max(0, Math.min(width, height) / 2 - 5) / (maxDepth + 1);
        if (ringWidth <= 0) {
            return;
        }
        Font font = Font.font(Math.max(8, Math.min(12, ringWidth / 3)));
        gc.setFont(font);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);

        for (Segment segment : segments) {
            Color fill = fillOf(segment);
            double inner = segment.depth * ringWidth;
            double outer = inner + ringWidth;
            gc.beginPath();
            int steps = Math.max(1, (int) Math.ceil(segment.extent));
            for (int i = 0; i <= steps; i++) {
                double angle = segment.start + segment.extent * i / steps;
                double[] p = point(outer, angle);
                if (i == 0) {
                    gc.moveTo(p[0], p[1]);
                } else {
                    gc.lineTo(p[0], p[1]);
                }
            }
            for (int i = steps; i >= 0 && inner > 0; i--) {
                double[] p = point(inner, segment.start + segment.extent * i / steps);
                gc.lineTo(p[0], p[1]);
            }
            gc.closePath();
            gc.setFill(fill);
            gc.fill();
            gc.setStroke(backgroundColor.getOpacity() > 0 ? backgroundColor : Color.WHITE);
            gc.setLineWidth(1);
            gc.stroke();

            drawLabel(gc, segment, fill, font);
        }
    }

    private void drawLabel(GraphicsContext gc, Segment segment, Color fill, Font font) {
        String label = segment.node.getData().getName();
        if (label == null || label.isEmpty()) {
            return;
        }
        gc.setFill(autoTextColor ? (fill.getBrightness() > 0.6 ? Color.BLACK : Color.WHITE) : textColor);
        double textWidth = label.length() * font.getSize() * 0.6;
        if (segment.depth == 0) {
            if (textWidth < 2 * ringWidth) {
                gc.fillText(label, centerX, centerY);
            }
            return;
        }
        double radius = (segment.depth + 0.5) * ringWidth;
        if (Math.toRadians(segment.extent) * radius < textWidth) {
            return;
        }
        double middle = segment.start + segment.extent / 2;
        double[] p = point(radius, middle);
        double rotation = middle > 90 && middle < 270 ? middle + 180 : middle;
        gc.save();
        gc.translate(p[0], p[1]);
        gc.rotate(rotation);
        gc.fillText(label, 0, 0);
        gc.restore();
    }

    private void collect(TreeNode node, int depth, double start, double extent) {
        segments.add(new Segment(node, depth, start, extent));
        double total = node.getData().getValue();
        double sum = 0;
        for (TreeNode child : node.getChildren()) {
            sum += Math.max(0, child.getData().getValue());
        }
        total = Math.max(total, sum);
        if (total <= 0) {
            return;
        }
        double childStart = start;
        for (TreeNode child : node.getChildren()) {
            double childExtent = extent * Math.max(0, child.getData().getValue()) / total;
            collect(child, depth + 1, childStart, childExtent);
            childStart += childExtent;
        }
    }

    private Color fillOf(Segment segment) {
        TreeNode node = segment.node;
        if (useColorFromParent) {
            while (node.getParent() != null && node.getParent().getParent() != null) {
                node = node.getParent();
            }
        }
        Color color = node.getData().getFillColor();
        return color == null ? Color.GRAY : color;
    }

    private Segment segmentAt(double x, double y) {
        if (ringWidth <= 0) {
            return null;
        }
        double dx = x - centerX;
        double dy = y - centerY;
        int depth = (int) (Math.hypot(dx, dy) / ringWidth);
        double angle = (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
        for (Segment segment : segments) {
            if (segment.depth == depth && angle >= segment.start && angle < segment.start + segment.extent) {
                return segment;
            }
        }
        return null;
    }

    private double[] point(double radius, double angle) {
        double radians = Math.toRadians(angle);
        return new double[] {centerX + radius * Math.sin(radians), centerY - radius * Math.cos(radians)};
    }
}
