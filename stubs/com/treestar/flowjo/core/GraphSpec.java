// Stand-in for the host's plug-in API: how a population's gate is plotted (here only its parameter).
package com.treestar.flowjo.core;

public class GraphSpec {

    private final String parameter;

    public GraphSpec(String parameter) {
        this.parameter = parameter;
    }
}
