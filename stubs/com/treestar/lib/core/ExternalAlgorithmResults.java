// Stand-in for the host's plug-in API: what a plug-in run hands back to the host.
package com.treestar.lib.core;

public class ExternalAlgorithmResults {

    private String gatingML;

    /** Keeps the Gating-ML text of the gates the host is to add. */
    public void setGatingML(String gatingML) {
        this.gatingML = gatingML;
    }

    /** Read by the host after the run. */
    public String getGatingML() {
        return gatingML;
    }
}
