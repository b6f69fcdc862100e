/*
 * Builds 2D count grids of known shape, wraps each in a host Histogram2D for AutoGateMakerCBA and
 * checks the polygon it returns. A single Gaussian blob must get a small polygon around its peak,
 * and a noisy cluster must keep its centre inside the gate on all twenty seeded draws. A cluster
 * on a dense floor, or an empty grid, must give null.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.treestar.flowjo.core.gates.ScalePolygon;
import com.treestar.flowjo.core.histogram.Histogram2D;
import com.treestar.lib.fjml.types.ScalePoint;

import galvebex.AutoGateMakerCBA;

import java.awt.geom.Path2D;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Job 11: the auto gate on a host 2D histogram. */
class AutoGateTest {

    @Test
    void polygonSurroundsTheDenseBlob() {
        double[][] counts = new double[32][32];
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                // Peak 200 at bin (10, 20), falling as exp(-r²/8): 4 bins away a bin holds
                // round(200·e^-2) = 27 and 6 bins away 2, so the blob's edge lies well inside the
                // 10-bin limit checked below.
                counts[x][y] = Math.round(200 * Math.exp(-((x - 10) * (x - 10) + (y - 20) * (y - 20)) / 8.0));
            }
        }
        ScalePolygon polygon = new AutoGateMakerCBA(new Histogram2D(counts), 0).createPolygonForGate();
        assertNotNull(polygon);
        List<ScalePoint> points = polygon.getPoints();
        // The loop below starts again at the first point, which adds only a zero-length segment;
        // Path2D closes the outline on its own for contains.
        assertTrue(points.size() >= 3 && points.size() <= 6, points.toString());
        Path2D outline = new Path2D.Double();
        outline.moveTo(points.get(0).getX(), points.get(0).getY());
        for (ScalePoint p : points) {
            outline.lineTo(p.getX(), p.getY());
            assertTrue(Math.abs(p.getX() - 10.5) < 10 && Math.abs(p.getY() - 20.5) < 10, "vertex near the blob: " + p);
        }
        // 10.5, 20.5 is the middle of the peak bin, if bin x covers x to x+1.
        assertTrue(outline.contains(10.5, 20.5), "the peak bin lies inside " + points);
    }

    @Test
    void gateOnClusterPlusNoiseHoldsTheClusterCentre() {
        // A gate grown from a rejected step was a 5x5-bin square beside the cluster.
        for (int draw = 0; draw < 20; draw++) {
            // Seeding with the draw number makes each of the 20 grids the same on every run, so a
            // failing draw can be replayed from the number in the message.
            Random random = new Random(draw);
            double[][] counts = new double[64][64];
            for (int i = 0; i < 10000; i++) {
                // 10000 events with a spread of 4 bins around (36, 26), then 1000 spread evenly
                // over the whole 64x64 grid as noise.
                counts[(int) (36 + 4 * random.nextGaussian())][(int) (26 + 4 * random.nextGaussian())]++;
            }
            for (int i = 0; i < 1000; i++) {
                counts[random.nextInt(64)][random.nextInt(64)]++;
            }
            ScalePolygon polygon = new AutoGateMakerCBA(new Histogram2D(counts), 0).createPolygonForGate();
            Path2D outline = new Path2D.Double();
            outline.moveTo(polygon.getPoints().get(0).getX(), polygon.getPoints().get(0).getY());
            polygon.getPoints().forEach(p -> outline.lineTo(p.getX(), p.getY()));
            assertTrue(outline.contains(36, 26), "draw " + draw + ": " + polygon);
        }
    }

    @Test
    void clusterOnDenseBackgroundGivesNoPolygon() {
        // Every bin holds at least a tenth of the peak, so no ray finds the cluster's edge.
        double[][] counts = new double[32][32];
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                counts[x][y] = 50 + Math.round(200 * Math.exp(-((x - 10) * (x - 10) + (y - 20) * (y - 20)) / 8.0));
            }
        }
        // The preemptive timeout stops the call after 10 seconds, so the search must end with a
        // null result rather than keep going.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new AutoGateMakerCBA(new Histogram2D(counts), 0).createPolygonForGate()));
    }

    @Test
    void emptyHistogramGivesNoPolygon() {
        // An all-zero grid has no peak to grow a gate from.
        assertNull(new AutoGateMakerCBA(new Histogram2D(new double[16][16]), 0).createPolygonForGate());
    }
}
