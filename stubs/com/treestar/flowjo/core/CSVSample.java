// Stand-in for the host's plug-in API: a sample read from a CSV file (a header row of parameter
// names, among them CellId, then one row per cell).
package com.treestar.flowjo.core;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.lib.file.FJFileRef;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CSVSample extends Sample {

    public CSVSample(Workspace workspace, File csvFile) throws IOException {
        super(workspace, csvFile.getName());
        List<String[]> rows = readRows(csvFile);
        setData(csvFile, new ArrayList<>(Arrays.asList(rows.get(0))), rows.subList(1, rows.size()));
    }

    /**
     * Adds the columns of another CSV (CellId plus parameters) to this sample's events, matched by
     * CellId; a parameter the sample has already gets the new values. Events with no row in the
     * file get NaN in a new parameter. The merged events are written to a new file, which becomes
     * the sample's file. Returns false when either side has no CellId column or the file cannot be
     * read.
     */
    public boolean mergeDataFile(FJFileRef mergeFile, boolean option1, boolean option2) throws DemoModeException {
        try {
            List<String[]> rows = readRows(new File(mergeFile.getLocalFilepath()));
            String[] mergeHeader = rows.get(0);
            List<String> columns = new ArrayList<>(getColumns());
            int mergeIdColumn = indexOfCellId(Arrays.asList(mergeHeader));
            int idColumn = indexOfCellId(columns);
            if (mergeIdColumn < 0 || idColumn < 0) {
                return false;
            }
            int[] target = new int[mergeHeader.length];
            for (int j = 0; j < mergeHeader.length; j++) {
                if (j == mergeIdColumn) {
                    continue;
                }
                target[j] = columns.indexOf(mergeHeader[j]);
                if (target[j] < 0) {
                    columns.add(mergeHeader[j]);
                    target[j] = columns.size() - 1;
                }
            }
            Map<String, String[]> rowsById = new HashMap<>();
            for (String[] row : rows.subList(1, rows.size())) {
                rowsById.put(row[mergeIdColumn], row);
            }
            List<String[]> merged = new ArrayList<>();
            for (String[] event : getEvents()) {
                String[] mergedEvent = Arrays.copyOf(event, columns.size());
                Arrays.fill(mergedEvent, event.length, mergedEvent.length, "NaN");
                String[] row = rowsById.get(event[idColumn]);
                if (row != null) {
                    for (int j = 0; j < row.length; j++) {
                        if (j != mergeIdColumn) {
                            mergedEvent[target[j]] = row[j];
                        }
                    }
                }
                merged.add(mergedEvent);
            }
            File mergedFile = File.createTempFile(getName().replace(".csv", "") + "_", ".csv");
            mergedFile.deleteOnExit();
            try (CSVWriter writer = new CSVWriter(new FileWriter(mergedFile))) {
                writer.writeNext(columns.toArray(new String[0]));
                writer.writeAll(merged);
            }
            setData(mergedFile, columns, merged);
            return true;
        } catch (IOException e) {
            System.err.println("Could not merge " + mergeFile.getLocalFilepath() + ": " + e);
            return false;
        }
    }

    private static int indexOfCellId(List<String> columns) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase("CellId")) {
                return i;
            }
        }
        return -1;
    }

    private static List<String[]> readRows(File csvFile) throws IOException {
        try (CSVReader reader = new CSVReader(new FileReader(csvFile))) {
            List<String[]> rows = reader.readAll();
            if (rows.isEmpty()) {
                throw new IOException("No header row in " + csvFile);
            }
            return rows;
        }
    }
}
