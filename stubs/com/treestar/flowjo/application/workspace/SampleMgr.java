// Stand-in for the host's plug-in API: the samples of a workspace.
package com.treestar.flowjo.application.workspace;

import com.treestar.flowjo.core.CSVSample;
import com.treestar.flowjo.core.SampleList;

import java.io.File;
import java.io.IOException;

public class SampleMgr {

    private final Workspace workspace;
    private final SampleList samples = new SampleList();

    SampleMgr(Workspace workspace) {
        this.workspace = workspace;
    }

    public SampleList getSamples() {
        return samples;
    }

    /** Opens a CSV file of events as a new sample of the workspace. */
    public CSVSample addSample(File csvFile) throws IOException {
        CSVSample sample = new CSVSample(workspace, csvFile);
        samples.add(sample);
        return sample;
    }
}
