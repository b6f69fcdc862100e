// Stand-in for the host's plug-in API: the contract a population plug-in implements for the host.
package com.treestar.lib.core;

import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.List;

import javax.swing.Icon;

public interface PopulationPluginInterface {

    String getName();

    String getVersion();

    /** The plug-in's state, saved by the host with its workspace. */
    SElement getElement();

    /** Gives back the state that getElement saved. */
    void setElement(SElement savedState);

    Icon getIcon();

    /** Called first; returning false cancels the run. */
    boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames);

    /** Runs the plug-in on the population named in the query, with the host's export and output folder. */
    ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder);

    ExportFileTypes useExportFileType();

    List<String> getParameters();
}
