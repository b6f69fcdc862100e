// Stand-in for the host's plug-in API: resolves what the host wrote into a plug-in's query element
// (attributes "sample": the sample's name, "population": the analysis path of the population the
// plug-in runs on, "outputFolder") against the host's open workspace.
package com.treestar.lib;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.GParameter;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.core.PopulationPluginInterface;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FJPluginHelper {

    /** The sample the query names, or null. */
    public static Sample getSample(SElement query) {
        String name = query.getString("sample", "");
        for (Sample sample : Workspace.getOpenWorkspace().getSampleMgr().getSamples()) {
            if (sample.getName().equals(name)) {
                return sample;
            }
        }
        return null;
    }

    /** The population the plug-in was started on (the sample node for an empty path), or null. */
    public static PopNode getParentPopNode(SElement query) {
        Sample sample = getSample(query);
        String path = query.getString("population", null);
        if (sample == null || path == null) {
            return null;
        }
        if (path.isEmpty()) {
            return sample.getSampleNode();
        }
        for (PopNode pop : sample.getSampleNode().getAllGates()) {
            if (pop.getAnalysisPathString().equals(path)) {
                return pop;
            }
        }
        return null;
    }

    /** The folder the host gave the plug-in for its output. */
    public static File getPluginOutputFolder(SElement query, PopulationPluginInterface plugin) {
        return new File(query.getString("outputFolder", ""));
    }

    /** The parameter names of the query's sample. */
    public static List<String> getParameterNames(SElement query) {
        List<String> names = new ArrayList<>();
        for (GParameter parameter : getSample(query).getAllParameters()) {
            names.add(parameter.getName());
        }
        return names;
    }
}
