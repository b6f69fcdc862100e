// Stand-in for the host's plug-in API: the host's CSV reader, handing on to opencsv's reader.
package com.treestar.lib.parsing.interpreter;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

public class CSVReader {

    private final au.com.bytecode.opencsv.CSVReader reader;

    public CSVReader(Reader reader) {
        this.reader = new au.com.bytecode.opencsv.CSVReader(reader);
    }

    /** The next row, or null at the end. */
    public String[] readNext() throws IOException {
        return reader.readNext();
    }

    /** All remaining rows. */
    public List<String[]> readAll() throws IOException {
        return reader.readAll();
    }

    public void close() throws IOException {
        reader.close();
    }
}
