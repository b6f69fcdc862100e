// Stand-in for the host's plug-in API: a request to the host's engine, an XML element.
package com.treestar.flowjo.application.engine;

import com.treestar.lib.xml.SElement;

public class EngineRequestElement extends SElement {

    public EngineRequestElement(String name) {
        super(name);
    }
}
