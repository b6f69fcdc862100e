// Stand-in for the host's plug-in API: the host's debug log.
package com.treestar.lib;

public class Debug {

    public static void println(String message) {
        System.err.println(message);
    }
}
