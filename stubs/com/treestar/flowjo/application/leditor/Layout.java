// Stand-in for the host's plug-in API: a page of the layout editor.
package com.treestar.flowjo.application.leditor;

import java.awt.Point;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class Layout {

    private String name = "Layout";
    private boolean showPageBreaks = true;
    private boolean showGrid = true;
    private final Map<Point, URL> images = new LinkedHashMap<>();

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setShowPageBreaks(boolean showPageBreaks) {
        this.showPageBreaks = showPageBreaks;
    }

    public void setShowGrid(boolean showGrid) {
        this.showGrid = showGrid;
    }

    /** The images placed on the page, by their top left corners. */
    public Map<Point, URL> getImages() {
        return images;
    }
}
