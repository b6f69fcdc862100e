// Stand-in for the host's plug-in API: runs an engine request. The export request (see
// ExternalPopulationAlgorithmUtility) writes, to its output file, a CSV of the events of its
// sample file that pass every gate in the "Gate" of its "Population" (all events when there is
// none), CellId the first column.
package com.treestar.flowjo.engine;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.treestar.flowjo.core.gates.RangeGate;
import com.treestar.lib.xml.SElement;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Query {

    private final SElement request;

    public Query(SElement request, SimpleQueryCallback callback) {
        this.request = request;
    }

    /** This stand-in keeps no results, so every query runs anew. */
    public void setNoCaching() {
    }

    /** On an error nothing is written and the error is printed. */
    public void executeQuery() {
        String sampleFile = request.getString("sampleFile", "");
        String outFile = request.getString("outFile", "");
        try {
            List<String[]> rows;
            try (CSVReader reader = new CSVReader(new FileReader(sampleFile))) {
                rows = reader.readAll();
            }
            List<String> columns = Arrays.asList(rows.get(0));
            List<String[]> events = rows.subList(1, rows.size());
            SElement population = request.findAnyChildWithName("Population");
            SElement gate = population == null ? null : population.getChild("Gate");
            if (gate != null) {
                for (SElement gateElement : gate.getChildren()) {
                    events = RangeGate.fromElement(gateElement).apply(columns, events);
                }
            }
            int idColumn = -1;
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).equalsIgnoreCase("CellId")) {
                    idColumn = i;
                }
            }
            if (idColumn < 0) {
                throw new IOException("No CellId column in " + sampleFile);
            }
            try (CSVWriter writer = new CSVWriter(new FileWriter(outFile))) {
                writer.writeNext(cellIdFirst(rows.get(0), idColumn));
                for (String[] event : events) {
                    writer.writeNext(cellIdFirst(event, idColumn));
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Query failed on " + sampleFile + ": " + e);
        }
    }

    private static String[] cellIdFirst(String[] row, int idColumn) {
        List<String> values = new ArrayList<>(Arrays.asList(row));
        values.add(0, values.remove(idColumn));
        return values.toArray(new String[0]);
    }
}
