// Stand-in for the host's plug-in API: the host's layout editor. It holds layouts of placed images;
// show() prints the current layout and each image on it.
package com.treestar.flowjo.application.leditor;

import java.awt.Point;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LEditor {

    private final List<Layout> layouts = new ArrayList<>();

    /** A new empty layout, which becomes the current one. */
    public Layout doNewTemplate() {
        Layout layout = new Layout();
        layouts.add(layout);
        return layout;
    }

    public List<Layout> getLayouts() {
        return layouts;
    }

    /** Places an image on the current layout. */
    public void addImageUrl(Point topLeft, URL image) {
        layouts.get(layouts.size() - 1).getImages().put(topLeft, image);
    }

    public void show() {
        Layout layout = layouts.get(layouts.size() - 1);
        System.out.println("Layout \"" + layout.getName() + "\": " + layout.getImages().size() + " image(s)");
        for (Map.Entry<Point, URL> image : layout.getImages().entrySet()) {
            System.out.println("  at " + image.getKey().x + "," + image.getKey().y + ": " + image.getValue().getPath());
        }
    }
}
