import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.gates.RangeGate;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.data.Range;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import synorex.VDJ_Explorer;

/**
 * Does the host's part: opens a workspace with the sample example/example_sample.csv and three
 * range-gated populations (Lymphocytes, and CD4+ and CD8+ under it), then starts the plug-in on the
 * sample's root population, so that all of its populations are offered in the Samples step.
 * example/example_contigs.csv is the 10X contig file to add there.
 * Run from the project folder.
 */
public class HostExample {

    /**
     * main runs on the caller's thread. It hands the plug-in the same query element that
     * openWorkspace built.
     */
    public static void main(String[] args) throws IOException {
        SElement query = openWorkspace();
        VDJ_Explorer plugin = new VDJ_Explorer();
        Sample sample = FJPluginHelper.getSample(query);
        // invokeAlgorithm runs only when promptForOptions returns true. Otherwise main returns and
        // writes nothing.
        if (plugin.promptForOptions(query, FJPluginHelper.getParameterNames(query))) {
            plugin.invokeAlgorithm(query, sample.getLocalFileRef(), FJPluginHelper.getPluginOutputFolder(query, plugin));
        }
    }

    /**
     * Opens the host's workspace with the example sample and its populations, and returns the
     * query element the host hands the plug-in: the sample, the population and an output folder.
     */
    public static SElement openWorkspace() throws IOException {
        Workspace workspace = new Workspace();
        Sample sample = workspace.getSampleMgr().addSample(new File("example/example_sample.csv"));
        // CD4+ and CD8+ are added as children of Lymphocytes, not of the sample node.
        PopNode lymphocytes = addRangeGate(sample.getSampleNode(), "Lymphocytes", "FSC-A", 30000, 150000);
        addRangeGate(lymphocytes, "CD4+", "CD4", 1000, 100000);
        addRangeGate(lymphocytes, "CD8+", "CD8", 1000, 100000);

        SElement query = new SElement("Query");
        query.setString("sample", sample.getName());
        // This is the path of the root population, so every population under it is offered.
        query.setString("population", sample.getSampleNode().getAnalysisPathString());
        // A new temporary folder on each run, so output from earlier runs is never mixed in.
        query.setString("outputFolder", Files.createTempDirectory("VDJ_Explorer").toString());
        return query;
    }

    private static PopNode addRangeGate(PopNode parent, String name, String parameter, double min, double max) {
        // The graph shows the same parameter that the gate ranges over.
        PopNode pop = new PopNode(name, new RangeGate(parameter, new Range(min, max), 0), new GraphSpec(parameter), parent.getWorkspace(), parent.getSample());
        parent.addAnalysisNode(pop);
        return pop;
    }
}
