// Stand-in for the host's plug-in API: makes file references.
package com.treestar.lib.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FJFileRefFactory {

    /** Throws when no file is at the path. */
    public static FJFileRef make(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        return new FJFileRef(file.getAbsolutePath());
    }
}
