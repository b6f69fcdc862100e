// Stand-in for the host's plug-in API: the host's open workspace, its samples, groups and layout
// editor.
package com.treestar.flowjo.application.workspace;

import com.treestar.flowjo.application.leditor.LEditor;

public class Workspace {

    private static Workspace openWorkspace;

    private final SampleMgr sampleMgr = new SampleMgr(this);
    private final GroupMgr groupMgr = new GroupMgr();
    private final LEditor layoutEditor = new LEditor();

    /** A new, empty workspace, which becomes the host's open one. */
    public Workspace() {
        openWorkspace = this;
    }

    /** The workspace the host has open, or null. */
    public static Workspace getOpenWorkspace() {
        return openWorkspace;
    }

    public SampleMgr getSampleMgr() {
        return sampleMgr;
    }

    public GroupMgr getGroupMgr() {
        return groupMgr;
    }

    public LEditor getLayoutEditor() {
        return layoutEditor;
    }
}
