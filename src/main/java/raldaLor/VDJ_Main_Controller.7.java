package raldaLor;

import au.com.bytecode.opencsv.CSVWriter;
import com.jfoenix.controls.JFXListView;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.flowjo.core.DemoModeException;
import com.treestar.flowjo.core.GParameter;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.ParameterList;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.SampleList;
import com.treestar.flowjo.core.gates.RangeGate;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.data.Range;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.fjml.types.enumerations.LineWeight;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Population;
import renlelio.VDJ_Settings;

import synorex.VDJ_Explorer;
import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;
import org.controlsfx.control.table.ColumnFilter;
import org.controlsfx.control.table.JFXTableFilter;

public class VDJ_Main_Controller implements Initializable {


    @FXML
    private AnchorPane root;
    VDJ_Settings settings = null;
    HashMap<PopNode, List<String>> cellIDCache = new HashMap<>();
    boolean debug = false;
    private JFXListView<VDJ_Clonotype> repertoireListView;
    private TableView<VDJ_Cell> repertoireTableView;
    JFXTableFilter metadataTableFilter = null;


    private String parseClonotypeSample(String samplePop) {
        return samplePop.substring(0, samplePop.indexOf(":") - 1);
    }

    private String parsePopName(String string) {
        return string.substring(string.lastIndexOf(":") + 1, string.length());
    }

    private String parseParentName(String string) {
        return string.substring(string.indexOf(":") + 2, string.lastIndexOf(":") - 1);
    }

    private String parseSampleName(String string) {
        return string.substring(0, string.indexOf(":") - 1);
    }

    private String parseClonotypePopulation(String samplePop) {
        if (!samplePop.contains(":")) {
            return samplePop;
        }
        return samplePop.substring((samplePop.lastIndexOf(":") + 2), samplePop.length());
    }

    private HashMap<String, List<String>> getRepertoireSelectionMap() {
        HashMap<String, List<String>> cellIDPopMap = new HashMap<String, List<String>>();
        try {
            ObservableList<VDJ_Clonotype> selection = repertoireListView.getSelectionModel().getSelectedItems();
            syso("Repertoire selection: " + selection.size());
            selection = checkClonotypeSelection(selection);
            for (VDJ_Clonotype clonotype : selection) {
                HashMap<String, List<String>> currentMap = clonotype.getCellIDMap();
                currentMap.entrySet().forEach(entry -> {
                    String population = entry.getKey();
                    List<String> cellIds = entry.getValue();
                    if (cellIDPopMap.containsKey(population)) {
                        cellIDPopMap.get(population).addAll(cellIds);
                    } else {
                        cellIDPopMap.put(population, cellIds);
                    }
                });
            }
        } catch (Exception e) {
            syso("Error in getting repertoire selection");
        }
        return cellIDPopMap;
    }

    private PopNode fetchPopNode(String sampleName, String popName) {
        syso("Fetching sample and pops");
        SampleList sampleList = VDJ_Utilities.getSampleList();
        if (sampleList.size() > 0) {
            for (Sample sample : sampleList) {
                syso(sample.getName());
                if (sample.getName().equalsIgnoreCase(sampleName)) {
                    for (PopNode pop : sample.getSampleNode().getAllGates()) {
                        syso("Pop: " + pop);
                        if (pop.getName().equalsIgnoreCase(popName)) {
                            return pop;
                        }
                    }
                }
            }
            syso("Did not find population from analysis.");
        } else {
            DialogLauncher.showNotificationTrayError("No samples found in workspace, add samples to workspace.");
        }
        return null;
    }

    private PopNode fetchRootNode(String sampleName, String popName) {
        SampleList sampleList = VDJ_Utilities.getSampleList();
        if (sampleList.size() > 0) {
            for (Sample sample : sampleList) {
                syso(sample.getName());
                if (sample.getName().equalsIgnoreCase(sampleName)) {
                    PopNode rootNode = sample.getSampleNode();
                    if (rootNode.getName().equalsIgnoreCase(popName)) {
                        syso("Found root node: " + rootNode.getName() + " for sample: " + sampleName);
                        return rootNode;
                    }
                }
            }
            syso("Did not find population from analysis.");
        } else {
            DialogLauncher.showNotificationTrayError("No samples found in workspace, add samples to workspace.");
        }
        return null;
    }

    public boolean repertoireAddClonotypes(boolean showExportDialog) {
        if (showExportDialog) {
            showExportClonotypesDialog();
            return true;
        } else {
            return repertoireAddClonotypes();
        }
    }

    private boolean repertoireAddClonotypes() {
        boolean success = false;
        if (repertoireListView == null) {
            return success;
        }
        ObservableList<VDJ_Clonotype> selection = repertoireListView.getSelectionModel().getSelectedItems();
        selection = checkClonotypeSelection(selection);
        List<String> cellIDs = new ArrayList<>();
        selection.stream().map((vDJ_Clonotype) -> {
            return vDJ_Clonotype.getCellIDs();
        }).forEachOrdered((clonotypeCellIDs) -> {
            cellIDs.addAll(clonotypeCellIDs);
        });
        PopNode pop = VDJ_Explorer.getCurrentPop();
        success = addPopulations(pop, cellIDs, "Clonotype" + JFX_Utilities.getRandomString(3));
        return success;
    }

    public boolean repertoire_CreateTopClonotypes(int topClonotypeCount) {
        sysom("Creating top clonotypes");
        if (repertoireListView == null) {
            sysom("RepertoireListView null");
            return false;
        }
        ObservableList<VDJ_Clonotype> selection = repertoireListView.getItems();
        if (selection == null) {
            return false;
        }
        boolean success = false;
        syso("Selection size: " + selection.size());
        int count = 0;
        for (VDJ_Clonotype clonotype : selection) {
            if (count >= topClonotypeCount) {
                break;
            }

            HashMap<String, List<String>> currentMap = clonotype.getCellIDMap();
            for (Map.Entry<String, List<String>> entry : currentMap.entrySet()) {
                String currentPopulation = entry.getKey();
                List<String> cellIDs = entry.getValue();

                syso("Parsing: " + currentPopulation);
                if (VDJ_Utilities.isVDJ_NOT_ASSIGNED(currentPopulation)) {
                    continue;
                }
                String sampleName = parseClonotypeSample(currentPopulation);
                String popName = parseClonotypePopulation(currentPopulation);
                syso("Sample: " + sampleName + " :: " + popName);
                String clonotypeID = JFX_Utilities.doubleColon(clonotype.getSequenceA(), clonotype.getSequenceB());
                if (clonotype.getSequenceA() == null || clonotype.getSequenceA().equalsIgnoreCase("null")) {
                    continue;
                }
                PopNode pop = VDJ_Explorer.getCurrentPop();
                success = addPopulations(pop, cellIDs, clonotypeID, false);
                if (success) {
                    exportCellIDs(pop);
                    success = mergePopulation(pop, cellIDs);
                    count++;
                }
            }
        }
        if (success) {
            createPopulationsCheckList();
            DialogLauncher.showNotificationTraySuccess("Created Top Clonotypes: ", topClonotypeCount);
        }
        return success;
    }

    private ObservableList<VDJ_Cell> checkCellsSelection(ObservableList<VDJ_Cell> cells) {
        if (cells.isEmpty()) {
            cells = repertoireTableView.getItems();
            sysom("Selection was empty, so got all cells instead");
            if (cells.isEmpty()) {
                DialogLauncher.showNotificationTrayError("No cells could be parsed from repertoire table");
                return null;
            }
        }
        return cells;
    }

    private boolean repertoireAddPopulations() {
        sysom("Should dialog be shown for pops? false");
        return repertoireAddPopulations(false);
    }

    private boolean repertoireAddPopulations(boolean showExportDialog) {
        sysom("Should dialog be shown for pops? " + showExportDialog);
        if (showExportDialog) {
            showExportPopsDialog();
            return true;
        } else {
            String columnFilters = getColumnFiltersString();
            sysom("Current filter selections " + columnFilters);
            return repertoireAddPopulations(false, columnFilters);
        }
    }

    private String meltList(List<String> selections) {
        String selectionString = "";
        for (int i = 0; i < selections.size(); i++) {
            String selection = selections.get(i);
            selectionString += selection;
            if (i < selections.size() - 1) {
                selectionString += "_";
            }
        }
        return selectionString;
    }

    public String getColumnFiltersString() {
        List<String> allSelections = new ArrayList<>();
        if (metadataTableFilter != null) {
            ObservableList<ColumnFilter<VDJ_Cell, ?>> filters = metadataTableFilter.getColumnFilters();
            for (ColumnFilter<VDJ_Cell, ?> columnFilter : filters) {
                if (columnFilter.hasUnselections()) {
                    List<String> selections = columnFilter.getFilterPanel().getSelections();
                    for (String selection : selections) {
                        sysom(selection);
                    }
                    allSelections.addAll(selections);
                }
            }
        }
        if (!allSelections.isEmpty()) {
            return meltList(allSelections);
        }
        return "VDJ_" + JFX_Utilities.getRandomString(3);
    }

    public boolean repertoireAddPopulations(boolean verbose, String populationName) {
        sysom("Start adding population(s) using " + populationName);
        boolean success = false;
        ObservableList<VDJ_Cell> cells = repertoireTableView.getSelectionModel().getSelectedItems();
        if (cells == null) {
            return false;
        } else if (cells.isEmpty()) {
            DialogLauncher.showMessageDialog(root, "Select table rows");
            return false;
        }
        ObservableList<VDJ_Population> cellPops = FXCollections.observableArrayList();

        for (VDJ_Cell cell : cells) {
            String popName = cell.owningPopulation();
            String sampleName = cell.owningSample();
            String parentName = cell.owningParent();
            String barcode = cell.barcodeID();
            VDJ_Population population = new VDJ_Population(sampleName, parentName, popName);
            VDJ_Population pop = null;
            for (VDJ_Population cellPop : cellPops) {
                if (cellPop.compareAttributes(population)) {
                    pop = cellPop;
                    break;
                }
            }
            if (pop == null) {
                population.addCellID(barcode);
                cellPops.add(population);
            } else {
                pop.addCellID(barcode);
            }
        }

        ObservableList<VDJ_Population> pops = getVDJPopulations();
        for (VDJ_Population currentPopulation : cellPops) {
            List<String> cellIDs = currentPopulation.getCellIDs();
            PopNode pop = findPopulationsObject(currentPopulation, pops);
            if (pop == null) {
                pop = VDJ_Explorer.getFJSample().getSampleNode();
            }
            success = addPopulations(pop, cellIDs, populationName, verbose);
        }
        sysom("Finished adding populations.");
        return success;
    }

    private PopNode findPopulationsObject(VDJ_Population currentPopulation, ObservableList<VDJ_Population> pops) {
        for (VDJ_Population pop : pops) {
            if (pop.comparePop(currentPopulation)) {
                return pop.getPop();
            }
        }
        return null;
    }

    private boolean addPopulations(PopNode pop, List<String> populationCellIDs, String populationName) {
        return addPopulations(pop, populationCellIDs, populationName, true);
    }

    private boolean addPopulations(PopNode pop, List<String> populationCellIDs, String parameterName, boolean showDialog) {
        syso("Start adding populations to " + pop.getName() + " cellID count: " + populationCellIDs.size() + " Gate name: " + parameterName);
        boolean success = false;
        PopNode rootPop = pop.getParentPop();
        if (rootPop == null) {
            syso("Could not get pop parent, set to root, must be root.");
            rootPop = pop.getSampleNode();
        }
        List<String> cellIDs = new ArrayList<>();
        if (cellIDCache.containsKey(pop)) {
            cellIDs = cellIDCache.get(pop);
        } else {
            File sampleCellIDFile = exportCellIDs(rootPop);
            if (sampleCellIDFile == null) {
                syso("Failed to write export cellIDs");
                return false;
            }
            success = checkCellIDHeader(sampleCellIDFile);
            cellIDs = readCellIDs(sampleCellIDFile, pop);
        }
        File populationCSV = VDJ_Utilities.getRandomCSVFile();
        success = writePopulationCSV(populationCSV, cellIDs, populationCellIDs, parameterName);
        if (settings.getRootNodeOnly()) {
            pop = VDJ_Explorer.getCurrentPop();
        }
        success = mergePopulationCSV(populationCSV, pop);
        if (success) {
            syso("Success merging population csv");
            success = rangeGatePopulation(pop, parameterName, parameterName);
            if (showDialog && success) {
                DialogLauncher.showNotificationTraySuccess("Created " + parameterName + " in " + pop.getSample().getName());
            } else if (!success) {
                DialogLauncher.showNotificationTrayError("Error: Created parameter " + parameterName + " in " + pop.getSample().getName() + " but could not gate");
            }
        }
        return success;
    }

    private boolean writePopulationCSV(File popCSV, List<String> sampleCellIDs, List<String> popCellIDs, String parameterName) {
        boolean success = false;
        List<String[]> exportArray = new ArrayList<>();
        String[] header = {"CellId", parameterName};
        exportArray.add(header);
        syso("sampleCellIDs size: " + sampleCellIDs.size());
        if (popCellIDs == null) {
            return false;
        }

        if (popCellIDs.size() < 1 || cellListFiltered().size() < 1) {
            return false;
        }

        // Cells of the population get a value inside the range gate, all others one below it
        for (int i = 0; i < sampleCellIDs.size(); i++) {
            String currentBarcode = sampleCellIDs.get(i);
            if (popCellIDs.contains(currentBarcode)) {
                exportArray.add(new String[]{currentBarcode, "6000"});
                popCellIDs.remove(currentBarcode);
            } else {
                exportArray.add(new String[]{currentBarcode, "2000"});
            }
        }
        success = writeCSV(exportArray, popCSV);
        return success;
    }

    private boolean rangeGatePopulation(PopNode parentNode, String parameter, String populationName) {
        try {
            syso("Creating range gate for " + parentNode.getName() + " parameter " + populationName);
            double offset = 0.3;
            double xmin = 5800.0;
            double xmax = 6200.0;
            Range range = new Range(xmin, xmax);
            RangeGate rangeGate = new RangeGate(parameter, range, offset);
            rangeGate.setUserDefined(false);
            syso("Created range gate");
            GraphSpec spec = new GraphSpec(parameter);
            Workspace ws = parentNode.getWorkspace();
            syso("Got graph spec");
            Sample sample = parentNode.getSample();
            if (sample == null || ws == null) {
                syso("Sample, spec or ws were null");
                return false;
            }
            syso("Creating pop: " + populationName + " in sample: " + sample.getName() + " param: " + parameter);
            if (checkParameterExists(sample, parameter)) {
                PopNode subrangeNode = new PopNode(populationName, rangeGate, spec, ws, sample);
                parentNode.addAnalysisNode(subrangeNode);
                syso("Got parent node");
                subrangeNode.setGateColor(settings.getSelectedColor(), true, LineWeight.HAIRLINE);
                subrangeNode.setDirty();
                subrangeNode.setParent(parentNode);
                subrangeNode.updateIfDirty();
                return true;
            } else {
                syso("Failed to find the parameter " + parameter);
                return false;
            }
        } catch (Exception e) {
            syso("Failed to create a range gate population");
            return false;
        }
    }

    private boolean checkParameterExists(Sample sample, String parameter) {
        syso("Checking if parameter exists");
        ParameterList parameters = sample.getAllParameters();
        boolean found = false;
        for (GParameter param : parameters) {
            if (param.getName().equalsIgnoreCase(parameter)) {
                found = true;
            }
        }
        syso("Found :" + parameter + ": " + found);
        return found;
    }

    private boolean writeCSV(List<String[]> data, File csvFile) {
        try {
            try (Writer writer = new FileWriter(csvFile);
                 CSVWriter csvWriter = new CSVWriter(writer, ',', '\u0000', '"', "\n")) {
                if (data == null) {
                    DialogLauncher.showNotificationTrayError("Could not write population csv, try again or change permissions.");
                    return false;
                }
                data.forEach((line) -> {
                    csvWriter.writeNext(line);
                });
                if (csvFile.exists()) {
                    writer.close();
                    csvWriter.close();
                    if (debug) {
                        DialogLauncher.showNotificationTrayInfo("Finished writing data export to " + csvFile.getAbsolutePath());
                    }
                    return true;
                }
            }
        } catch (IOException ex) {
            DialogLauncher.showNotificationTrayError("Could not write Repertoire Chart out, try again.");
        }
        return false;
    }

    private boolean mergePopulationCSV(File mergeFile, PopNode pop) {
        try {
            syso("Merging population CSV: " + mergeFile.getAbsolutePath() + " pop: " + pop.getName());
            FJFileRef mergeFileRef = FJFileRefFactory.make(mergeFile.getAbsolutePath());
            if (mergeFileRef == null) {
                return false;
            }
            syso("FJFileRef created: " + mergeFileRef.getLocalFilepath());
            Sample sample = pop.getSample();
            if (sample == null) {
                return false;
            }
            syso("Sample: " + sample.getName());
            CSVSample csvSample = (CSVSample) sample;
            syso("CSVSample created from: " + csvSample.getName());
            boolean success = false;
            try {
                success = csvSample.mergeDataFile(mergeFileRef, true, false);
                syso("Success merging datafile");
            } catch (DemoModeException e) {
                syso("Exception when merging population CSV");
                syso("MergeFile: " + mergeFile.getAbsolutePath());
                syso("Pop: " + pop.getName());
            } catch (NullPointerException e) {
                syso("Error: Null point caught");
            }
            return success;
        } catch (IOException ex) {
            syso("Error: Failed to merge a populatin to the selected population.");
            return false;
        }
    }
}
