// Stand-in for the host's plug-in API: a flag for each bin of a square 2D histogram; the flagged
// bins make a region.
package com.treestar.flowjo.application.compeditor.model;

import com.treestar.lib.fjml.types.ScalePoint;

public class BinFlags2D {

    private final int dimension;
    private boolean[][] flags;

    public BinFlags2D(int dimension) {
        this.dimension = dimension;
        this.flags = new boolean[dimension][dimension];
    }

    public boolean get(int x, int y) {
        return flags[x][y];
    }

    public void set(int x, int y, boolean flag) {
        flags[x][y] = flag;
    }

    /** Grows the region by one bin: every bin next to a flagged one, diagonals included, is flagged. */
    public void inflateRegion() {
        boolean[][] grown = new boolean[dimension][dimension];
        for (int x = 0; x < dimension; x++) {
            for (int y = 0; y < dimension; y++) {
                if (flags[x][y]) {
                    for (int i = Math.max(0, x - 1); i <= Math.min(dimension - 1, x + 1); i++) {
                        for (int j = Math.max(0, y - 1); j <= Math.min(dimension - 1, y + 1); j++) {
                            grown[i][j] = true;
                        }
                    }
                }
            }
        }
        flags = grown;
    }

    /** Grows the region by the given number of bins. */
    public void inflateRegion(int bins) {
        for (int i = 0; i < bins; i++) {
            inflateRegion();
        }
    }

    /** The number of flagged bins. */
    public int regionArea() {
        int area = 0;
        for (int x = 0; x < dimension; x++) {
            for (int y = 0; y < dimension; y++) {
                if (flags[x][y]) {
                    area++;
                }
            }
        }
        return area;
    }

    /** The mean bin position of the flagged bins; (0, 0) when none is flagged. */
    public ScalePoint regionCentroid() {
        double xSum = 0, ySum = 0;
        int area = regionArea();
        for (int x = 0; x < dimension; x++) {
            for (int y = 0; y < dimension; y++) {
                if (flags[x][y]) {
                    xSum += x;
                    ySum += y;
                }
            }
        }
        return area == 0 ? new ScalePoint() : new ScalePoint(xSum / area, ySum / area);
    }
}
