// Stand-in for the host's plug-in API: a node of a sample's analysis tree.
package com.treestar.flowjo.core.nodes;

import java.util.ArrayList;
import java.util.List;

public abstract class AppNode {

    private final String name;
    private final List<AppNode> children = new ArrayList<>();

    protected AppNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<AppNode> getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    public abstract SampleNode getSampleNode();

    /** The number of events in this node. */
    public abstract int getCount();

    @Override
    public String toString() {
        return name;
    }
}
