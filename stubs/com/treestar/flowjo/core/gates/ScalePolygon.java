// Stand-in for the host's plug-in API: a polygon in bin coordinates; made from flagged bins it is
// the outline of their region.
package com.treestar.flowjo.core.gates;

import com.treestar.flowjo.application.compeditor.model.BinFlags2D;
import com.treestar.lib.fjml.types.ScalePoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScalePolygon {

    private final List<ScalePoint> points = new ArrayList<>();

    /**
     * The outer outline of the flagged bins of a dimension x dimension grid, counter-clockwise; bin
     * (x, y) covers x to x+1 and y to y+1. Of several separate regions, the largest is outlined.
     */
    public ScalePolygon(BinFlags2D flags, int dimension) {
        // Each bin side on the region's border becomes an edge with the region on its left.
        Map<Long, List<long[]>> edgesFrom = new HashMap<>();
        for (int x = 0; x < dimension; x++) {
            for (int y = 0; y < dimension; y++) {
                if (!flags.get(x, y)) {
                    continue;
                }
                if (y == 0 || !flags.get(x, y - 1)) addEdge(edgesFrom, x, y, x + 1, y);
                if (x == dimension - 1 || !flags.get(x + 1, y)) addEdge(edgesFrom, x + 1, y, x + 1, y + 1);
                if (y == dimension - 1 || !flags.get(x, y + 1)) addEdge(edgesFrom, x + 1, y + 1, x, y + 1);
                if (x == 0 || !flags.get(x - 1, y)) addEdge(edgesFrom, x, y + 1, x, y);
            }
        }
        // Chain the edges into closed loops and keep the one enclosing the largest area.
        double bestArea = 0;
        for (List<long[]> start : edgesFrom.values()) {
            while (!start.isEmpty()) {
                long[] edge = start.remove(0);
                List<ScalePoint> loop = new ArrayList<>();
                loop.add(new ScalePoint(edge[0], edge[1]));
                while (edge[2] != (long) loop.get(0).getX() || edge[3] != (long) loop.get(0).getY()) {
                    edge = edgesFrom.get(key(edge[2], edge[3])).remove(0);
                    loop.add(new ScalePoint(edge[0], edge[1]));
                }
                double area = area(loop);
                if (area > bestArea) {
                    bestArea = area;
                    points.clear();
                    points.addAll(loop);
                }
            }
        }
    }

    private static long key(long x, long y) {
        return (x << 32) | y;
    }

    private static void addEdge(Map<Long, List<long[]>> edgesFrom, long x1, long y1, long x2, long y2) {
        edgesFrom.computeIfAbsent(key(x1, y1), k -> new ArrayList<>()).add(new long[]{x1, y1, x2, y2});
    }

    public List<ScalePoint> getPoints() {
        return points;
    }

    /**
     * Keeps at most the given number of vertices (never fewer than three), each time dropping the
     * vertex whose triangle with its two neighbours has the smallest area.
     */
    public void reducePoints(int maxPoints) {
        while (points.size() > Math.max(3, maxPoints)) {
            int smallest = 0;
            double smallestArea = Double.MAX_VALUE;
            for (int i = 0; i < points.size(); i++) {
                ScalePoint a = points.get((i + points.size() - 1) % points.size());
                ScalePoint b = points.get(i);
                ScalePoint c = points.get((i + 1) % points.size());
                double triangle = Math.abs((b.getX() - a.getX()) * (c.getY() - a.getY()) - (c.getX() - a.getX()) * (b.getY() - a.getY()));
                if (triangle < smallestArea) {
                    smallestArea = triangle;
                    smallest = i;
                }
            }
            points.remove(smallest);
        }
    }

    /** Signed area by the shoelace formula, positive counter-clockwise. */
    private static double area(List<ScalePoint> loop) {
        double twiceArea = 0;
        for (int i = 0; i < loop.size(); i++) {
            ScalePoint p = loop.get(i);
            ScalePoint q = loop.get((i + 1) % loop.size());
            twiceArea += p.getX() * q.getY() - q.getX() * p.getY();
        }
        return twiceArea / 2;
    }

    @Override
    public String toString() {
        return points.toString();
    }
}
