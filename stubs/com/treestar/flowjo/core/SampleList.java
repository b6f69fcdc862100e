// Stand-in for the host's plug-in API: the samples of a workspace.
package com.treestar.flowjo.core;

import java.util.ArrayList;

public class SampleList extends ArrayList<Sample> {
}
