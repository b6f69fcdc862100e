// Stand-in for the host's plug-in API: the kinds of export file a plug-in may ask for
// (the project asks for none).
package com.treestar.lib.core;

public enum ExportFileTypes {
}
