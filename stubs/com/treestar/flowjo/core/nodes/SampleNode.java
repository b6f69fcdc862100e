// Stand-in for the host's plug-in API: a sample's root population, all of its events.
package com.treestar.flowjo.core.nodes;

import com.treestar.flowjo.core.Sample;

import java.util.List;

public class SampleNode extends PopNode {

    public SampleNode(Sample sample) {
        super(sample.getName(), null, null, sample.getWorkspace(), sample);
    }

    @Override
    public boolean isSampleNode() {
        return true;
    }

    @Override
    public SampleNode getSampleNode() {
        return this;
    }

    @Override
    public String getAnalysisPathString() {
        return "";
    }

    @Override
    public List<String[]> getEvents() {
        return getSample().getEvents();
    }

    @Override
    public double getFrequency() {
        return 100;
    }
}
