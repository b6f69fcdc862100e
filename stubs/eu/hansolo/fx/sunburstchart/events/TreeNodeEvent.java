// Replacement for eu.hansolo.fx.sunburstchart.events.TreeNodeEvent: tells a tree node's handlers
// what happened to which node.
package eu.hansolo.fx.sunburstchart.events;

import eu.hansolo.fx.sunburstchart.tree.TreeNode;

public class TreeNodeEvent {

    public enum EventType {
        NODE_SELECTED
    }

    private final TreeNode source;
    private final EventType type;

    public TreeNodeEvent(TreeNode source, EventType type) {
        this.source = source;
        this.type = type;
    }

    public TreeNode getSource() {
        return source;
    }

    public EventType getType() {
        return type;
    }
}
