// Stand-in for the host's plug-in API: a closed range of values, min to max.
package com.treestar.lib.data;

public class Range {

    private final double min;
    private final double max;

    public Range(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }
}
