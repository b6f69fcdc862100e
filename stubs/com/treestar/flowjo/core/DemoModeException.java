// Stand-in for the host's plug-in API: thrown when the host runs as a demo and may not change data
// (this stand-in never is one).
package com.treestar.flowjo.core;

public class DemoModeException extends Exception {
}
