// Stand-in for the host's plug-in API: builds the engine requests a plug-in sends.
package com.treestar.flowjo.engine.utility;

import com.treestar.lib.xml.SElement;

import java.io.File;

public class ExternalPopulationAlgorithmUtility {

    /**
     * Makes the request an export of events from the sample file to the output file and gives it an
     * empty "Population" child, into which the caller puts the "Gate" that names the events. The
     * last two arguments are not used by this stand-in.
     */
    public SElement composeParameterExportQuery(File sampleFile, File outFile, SElement request, int numEvents, String unusedText, Object unused) {
        request.setString("sampleFile", sampleFile.getAbsolutePath());
        request.setString("outFile", outFile.getAbsolutePath());
        request.addContent(new SElement("Population"));
        return request;
    }
}
