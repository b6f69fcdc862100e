// Stand-in for the host's plug-in API: one parameter (column) of a sample's events.
package com.treestar.flowjo.core;

public class GParameter {

    private final String name;

    public GParameter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
