// Stand-in for the host's plug-in API: a 2D histogram, a grid of event counts.
package com.treestar.flowjo.core.histogram;

public class Histogram2D {

    private final double[][] counts;

    /** counts[x][y] is the number of events in bin (x, y). */
    public Histogram2D(double[][] counts) {
        this.counts = counts;
    }

    public double get(int x, int y) {
        return counts[x][y];
    }

    public int getWidth() {
        return counts.length;
    }

    public int getHeight() {
        return counts.length == 0 ? 0 : counts[0].length;
    }
}
