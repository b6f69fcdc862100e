// Replacement for eu.hansolo.fx.sunburstchart.VisibleData: what a segment label shows.
package eu.hansolo.fx.sunburstchart;

public enum VisibleData {
    /** The segment's name. */
    NAME
}
