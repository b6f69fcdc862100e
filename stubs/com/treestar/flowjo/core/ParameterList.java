// Stand-in for the host's plug-in API: a sample's parameters.
package com.treestar.flowjo.core;

import java.util.ArrayList;

public class ParameterList extends ArrayList<GParameter> {
}
