// Stand-in for the host's plug-in API: a point in a plot's coordinates.
package com.treestar.lib.fjml.types;

public class ScalePoint {

    private final double x;
    private final double y;

    public ScalePoint() {
        this(0, 0);
    }

    public ScalePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
