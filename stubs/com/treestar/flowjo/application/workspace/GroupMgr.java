// Stand-in for the host's plug-in API: the sample groups of a workspace (here the one group that
// holds all samples).
package com.treestar.flowjo.application.workspace;

import com.treestar.flowjo.core.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupMgr {

    private final List<Group> groups = new ArrayList<>();

    GroupMgr() {
        groups.add(new Group("All Samples"));
    }

    public List<Group> getGroups() {
        return groups;
    }

    public Group getCurrentGroup() {
        return groups.get(0);
    }
}
