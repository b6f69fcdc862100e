// Stand-in for the host's plug-in API: the callback a query reports to (this stand-in's queries
// run to the end before executeQuery returns, so it is told nothing).
package com.treestar.flowjo.engine;

public class SimpleQueryCallback {
}
