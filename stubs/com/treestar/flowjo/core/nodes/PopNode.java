// Stand-in for the host's plug-in API: a population, the events of its parent population that its
// gate keeps.
package com.treestar.flowjo.core.nodes;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.gates.RangeGate;
import com.treestar.lib.fjml.types.enumerations.LineWeight;
import com.treestar.lib.xml.SElement;

import java.util.ArrayList;
import java.util.List;

public class PopNode extends AppNode {

    private final RangeGate gate;
    private final GraphSpec graphSpec;
    private final Workspace workspace;
    private final Sample sample;
    private PopNode parent;
    private java.awt.Color gateColor;
    private List<String[]> events;
    private boolean dirty = true;

    public PopNode(String name, RangeGate gate, GraphSpec graphSpec, Workspace workspace, Sample sample) {
        super(name);
        this.gate = gate;
        this.graphSpec = graphSpec;
        this.workspace = workspace;
        this.sample = sample;
    }

    /** Adds a population below this one. */
    public void addAnalysisNode(PopNode child) {
        getChildren().add(child);
        child.setParent(this);
    }

    public void setParent(PopNode parent) {
        this.parent = parent;
    }

    /** The parent population, or null directly under the sample node. */
    public PopNode getParentPop() {
        return parent == null || parent.isSampleNode() ? null : parent;
    }

    public boolean isSampleNode() {
        return false;
    }

    public Sample getSample() {
        return sample;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    @Override
    public SampleNode getSampleNode() {
        return sample.getSampleNode();
    }

    /** Every population below this one, depth first. */
    public List<PopNode> getAllGates() {
        List<PopNode> gates = new ArrayList<>();
        for (AppNode child : getChildren()) {
            if (child instanceof PopNode) {
                gates.add((PopNode) child);
                gates.addAll(((PopNode) child).getAllGates());
            }
        }
        return gates;
    }

    /** The names of the populations from the sample node down to this one, joined by "/". */
    public String getAnalysisPathString() {
        String parentPath = parent == null ? "" : parent.getAnalysisPathString();
        return parentPath.isEmpty() ? getName() : parentPath + "/" + getName();
    }

    public void setGateColor(java.awt.Color color, boolean unused, LineWeight lineWeight) {
        this.gateColor = color;
    }

    /** Marks this population and those below it for recomputing their events. */
    public void setDirty() {
        dirty = true;
        for (PopNode gate : getAllGates()) {
            gate.dirty = true;
        }
    }

    /** Recomputes the events when marked dirty: the parent's events that the gate keeps. */
    public void updateIfDirty() {
        if (dirty) {
            events = gate.apply(sample.getColumns(), parent.getEvents());
            dirty = false;
        }
    }

    /** The events of this population. */
    public List<String[]> getEvents() {
        updateIfDirty();
        return events;
    }

    @Override
    public int getCount() {
        return getEvents().size();
    }

    /** The share of the parent's events, in percent. */
    public double getFrequency() {
        int parentCount = parent.getCount();
        return parentCount == 0 ? 0 : 100.0 * getCount() / parentCount;
    }

    /** Writes a "Gate" child holding this population's gates, from the sample node down. */
    public void writeGateQuery(SElement element, SElement unused) {
        SElement gateElement = new SElement("Gate");
        writeGates(gateElement);
        element.addContent(gateElement);
    }

    private void writeGates(SElement gateElement) {
        if (parent != null) {
            parent.writeGates(gateElement);
        }
        if (gate != null) {
            gateElement.addContent(gate.toElement());
        }
    }
}
