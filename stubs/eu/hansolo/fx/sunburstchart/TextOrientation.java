// Replacement for eu.hansolo.fx.sunburstchart.TextOrientation: how segment labels are turned.
package eu.hansolo.fx.sunburstchart;

public enum TextOrientation {
    /** Along the ring, at right angles to the radius. */
    TANGENT
}
