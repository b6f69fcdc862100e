// Stand-in for the host's plug-in API: a reference to a file on this machine.
package com.treestar.lib.file;

public class FJFileRef {

    private final String localFilepath;

    FJFileRef(String localFilepath) {
        this.localFilepath = localFilepath;
    }

    public String getLocalFilepath() {
        return localFilepath;
    }
}
