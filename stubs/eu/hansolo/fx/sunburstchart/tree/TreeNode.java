// Replacement for eu.hansolo.fx.sunburstchart.tree.TreeNode: a node of the sunburst's data tree.
// An event fired on a node reaches its own handler and those of all its ancestors.
package eu.hansolo.fx.sunburstchart.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import eu.hansolo.fx.sunburstchart.ChartData;
import eu.hansolo.fx.sunburstchart.events.TreeNodeEvent;

public class TreeNode {

    private final ChartData data;
    private final TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private Consumer<TreeNodeEvent> handler;

    public TreeNode(ChartData data) {
        this(data, null);
    }

    /** Adds the new node to the parent's children. */
    public TreeNode(ChartData data, TreeNode parent) {
        this.data = data;
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public ChartData getData() {
        return data;
    }

    public TreeNode getParent() {
        return parent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setOnTreeNodeEvent(Consumer<TreeNodeEvent> handler) {
        this.handler = handler;
    }

    public void fireTreeNodeEvent(TreeNodeEvent event) {
        if (handler != null) {
            handler.accept(event);
        }
        if (parent != null) {
            parent.fireTreeNodeEvent(event);
        }
    }
}
