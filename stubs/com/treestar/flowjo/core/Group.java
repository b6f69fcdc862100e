// Stand-in for the host's plug-in API: a group of samples in the workspace.
package com.treestar.flowjo.core;

public class Group {

    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
