// Stand-in for the host's plug-in API: a sample, its events (one row a cell, one column a
// parameter) and its tree of populations.
package com.treestar.flowjo.core;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.nodes.SampleNode;

import java.io.File;
import java.util.List;

public class Sample {

    private final String name;
    private final Workspace workspace;
    private final SampleNode sampleNode;
    private File file;
    private List<String> columns;
    private List<String[]> events;

    protected Sample(Workspace workspace, String name) {
        this.workspace = workspace;
        this.name = name;
        this.sampleNode = new SampleNode(this);
    }

    /** Sets the sample's data file, parameter names and events; the populations recompute. */
    protected void setData(File file, List<String> columns, List<String[]> events) {
        this.file = file;
        this.columns = columns;
        this.events = events;
        sampleNode.setDirty();
    }

    public String getName() {
        return name;
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    public SampleNode getSampleNode() {
        return sampleNode;
    }

    /** The file that holds the sample's events now. */
    public File getLocalFileRef() {
        return file;
    }

    public ParameterList getAllParameters() {
        ParameterList parameters = new ParameterList();
        for (String column : columns) {
            parameters.add(new GParameter(column));
        }
        return parameters;
    }

    /** The parameter names, in column order. */
    public List<String> getColumns() {
        return columns;
    }

    /** All events, one value per column. */
    public List<String[]> getEvents() {
        return events;
    }
}
