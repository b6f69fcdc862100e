// Stand-in for the host's plug-in API: the line weights a gate is drawn with.
package com.treestar.lib.fjml.types.enumerations;

public enum LineWeight {
    HAIRLINE
}
