package raldaLor;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.parsing.interpreter.CSVReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import renlelio.ColorListCell;
import renlelio.JFXColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Chain;
import renlelio.VDJ_Population;
import renlelio.VDJ_Sample;
import renlelio.VDJ_Settings;
import galvebex.VDJ_Utilities;

public class VDJ_Main_Controller implements Initializable {

    @FXML
    private AnchorPane                     root;
    @FXML
    private JFXButton                      addPopButton;
    @FXML
    private JFXButton                      addAllPopulations;
    @FXML
    private JFXButton                      removeAllPopulations;
    @FXML
    private JFXListView<ColorListCell>     populationsTableView;
    @FXML
    private JFXListView<VDJ_Sample>        samplesListView;
    @FXML
    private JFXTextField                   populationsSearchField;

    VDJ_Settings                           settings                    = null;
    ObservableList<VDJ_Cell>               cellList                    = FXCollections.observableArrayList();

    boolean                                verbose                     = false;
    boolean                                dataLoaded                  = false;
    boolean                                samplesInitialized          = false;
    boolean                                populationsInitialized      = false;

    /**
     * Maps each known 10X column name to its index in the header. Every key starts at -1 so that
     * missing columns can be detected. Matching is exact and case-sensitive, unknown columns are
     * ignored, and a repeated column name keeps the last index.
     */
    private HashMap<String, Integer> initiate10XHeader(String[] header) {
        HashMap <String, Integer> headerIndexes = new HashMap();
        headerIndexes.put("barcode", -1);
        headerIndexes.put("is_cell", -1);
        headerIndexes.put("contig_id", -1);
        headerIndexes.put("high_confidence", -1);
        headerIndexes.put("length", -1);
        headerIndexes.put("chain", -1);
        headerIndexes.put("v_gene", -1);
        headerIndexes.put("d_gene", -1);
        headerIndexes.put("j_gene", -1);
        headerIndexes.put("c_gene", -1);
        headerIndexes.put("full_length", -1);
        headerIndexes.put("productive", -1);
        headerIndexes.put("cdr3", -1);
        headerIndexes.put("cdr3_nt", -1);
        headerIndexes.put("reads", -1);
        headerIndexes.put("umis", -1);
        headerIndexes.put("raw_clonotype_id", -1);
        headerIndexes.put("raw_consensus_id", -1);
        headerIndexes.put("VDJ_Gated", -1);

        for(int index = 0; index < header.length; index ++) {
            String columnHeader = header[index];
            switch(columnHeader) {
                case "barcode":
                    headerIndexes.put("barcode", index);
                break;

                case "is_cell":
                    headerIndexes.put("is_cell", index);
                break;

                case "contig_id":
                    headerIndexes.put("contig_id", index);
                break;

                case "high_confidence":
                    headerIndexes.put("high_confidence", index);
                break;
                
                case "length":
                    headerIndexes.put("length", index);
                break;

                case "chain":
                    headerIndexes.put("chain", index);
                break;
                
                case "v_gene":
                    headerIndexes.put("v_gene", index);
                break;

                case "d_gene":
                    headerIndexes.put("d_gene", index);
                break;

                case "j_gene":
                    headerIndexes.put("j_gene", index);
                break;
                
                case "c_gene":
                    headerIndexes.put("c_gene", index);
                break;

                case "full_length":
                    headerIndexes.put("full_length", index);
                break;

                case "productive":
                    headerIndexes.put("productive", index);
                break;
                
                case "cdr3":
                    headerIndexes.put("cdr3", index);
                break;

                case "cdr3_nt":
                    headerIndexes.put("cdr3_nt", index);
                break;

                case "reads":
                    headerIndexes.put("reads", index);
                break;

                case "umis":
                    headerIndexes.put("umis", index);
                break;
                
                case "raw_clonotype_id":
                    headerIndexes.put("raw_clonotype_id", index);
                break;

                case "raw_consensus_id":
                    headerIndexes.put("raw_consensus_id", index);
                break;

                case "VDJ_Gated":
                    headerIndexes.put("VDJ_Gated", index);
                break;

                default:
                    
                break;
            }
        }
        return headerIndexes;
    }

    /**
     * Returns true when a required column is missing, which means the header is rejected.
     * VDJ_Gated is the only column allowed to stay at -1.
     */
    private boolean check10XHeader(HashMap <String, Integer> headerIndexes, File metadataCSV) {
        for(String columnKey : headerIndexes.keySet()) {
            // The loop stops at the first missing column, so at most one warning is shown per
            // file.
            if(headerIndexes.get(columnKey) == -1 && !columnKey.equalsIgnoreCase("VDJ_Gated")) {
                if(verbose) {
                    DialogLauncher.showNotificationTrayWarning("Missing " + columnKey + " in " + metadataCSV.getName());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each chosen file is decoded on its own, so one bad file is skipped with a warning without
     * stopping the others. The dialog returns null on cancel, and then nothing is loaded.
     */
    private boolean selectMetadataFiles() {
        List<File> selectedFiles = null;
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open VDJ Metadata CSV");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("CSV", "*.csv")
        );
        selectedFiles = fileChooser.showOpenMultipleDialog(null);
        boolean loadedAtLeastOne = false;
        boolean loadedVDJ = false;
        if(selectedFiles != null) {
            for(File file : selectedFiles) {
                loadedVDJ = decodeCSV_10X(file);
                if(loadedVDJ) {
                    loadedAtLeastOne = true;
                    samplesListView.setTooltip(new Tooltip("Click to map populations to imported cells."));
                    continue;
                }  
                if(!loadedVDJ) {
                    DialogLauncher.showNotificationTrayWarning("Metadata file: " + file.getName() + " was not a valid file format, skipping.");
                }
            }
        }
        // The sample and population controls are enabled only after at least one file loaded. They
        // stay disabled if every file failed.
        if(loadedAtLeastOne) {
            samplesListView.setDisable(false);
            samplesListView.toFront();
            populationsTableView.setDisable(false);
            populationsTableView.toFront();
            addPopButton.setDisable(false);
            addAllPopulations.setDisable(false);
            removeAllPopulations.setDisable(false);
            populationsSearchField.setDisable(false);
            samplesInitialized = true;
        }
        return loadedAtLeastOne;
    }

    /**
     * Decodes a 10X Genomics contig CSV file. Passing cells are added to {@link #cellList cellList}
     * (replacing cells with an already known barcode), and chains are aggregated per clone using the
     * clonotype ID value.
     * @param metadataCSV CSV file being loaded into the application
     * @return {true} when at least one row of the CSV file was decoded, else {false}
     */
    private boolean decodeCSV_10X(File metadataCSV) {
        List<String[]> parsedRows = null;
        // The header check runs on the first row only, before the full read. This way a file
        // without a "barcode" column, compared case-insensitively, is never fully parsed.
        if(!checkVDJHeader(metadataCSV)) {
            return false;
        }

        parsedRows = readCSV(metadataCSV);
        String[] header = parsedRows.get(0);
        HashMap <String, Integer> headerIndexes = initiate10XHeader(header);
        // This snapshot is taken before any row is read. So a barcode repeated within this same
        // file is not found in it, and each of its passing rows is added again.
        List<String> currentBarcodes = new ArrayList();
        cellList.forEach(vDJ_Cell -> {
            currentBarcodes.add(vDJ_Cell.barcodeID());
        });
        if(check10XHeader(headerIndexes, metadataCSV)) {
            return false;
        }
        Map<String, VDJ_Chain> chainMap = new HashMap();

        // Counts every decoded row, including rows that letCellPass later rejects. So a non-zero
        // count does not mean any cell entered cellList.
        int cellsAdded = 0;
        for(int i = 1; i < parsedRows.size(); i++) {
            String[] currentRow = parsedRows.get(i);;
            VDJ_Cell cell = null;
            String barcode = currentRow[headerIndexes.get("barcode")];
            boolean isCell = Boolean.parseBoolean(currentRow[headerIndexes.get("is_cell")]);
            String contig = currentRow[headerIndexes.get("contig_id")];
            boolean highConfidence = Boolean.parseBoolean(currentRow[headerIndexes.get("high_confidence")]);
            int length = Integer.parseInt(currentRow[headerIndexes.get("length")]);
            String chain = currentRow[headerIndexes.get("chain")];
            String vRegion = currentRow[headerIndexes.get("v_gene")];
            String dRegion = currentRow[headerIndexes.get("d_gene")];
            String jRegion = currentRow[headerIndexes.get("j_gene")];
            String cRegion = currentRow[headerIndexes.get("c_gene")];
            boolean fullLength =  Boolean.parseBoolean(currentRow[headerIndexes.get("full_length")]);
            boolean productive = Boolean.parseBoolean( currentRow[headerIndexes.get("productive")]);
            String cdr3 = currentRow[headerIndexes.get("cdr3")];
            String cdr3_nt = currentRow[headerIndexes.get("cdr3_nt")];
            int readID = Integer.parseInt(currentRow[headerIndexes.get("reads")]);
            int umis = Integer.parseInt(currentRow[headerIndexes.get("umis")]);
            String clonotypeID = currentRow[headerIndexes.get("raw_clonotype_id")];
            // Strips the "clonotype" prefix so the map keys are bare IDs, for example
            // "clonotype12" becomes "12".
            clonotypeID =  clonotypeID.replace("clonotype", "");
            String concensusID = currentRow[headerIndexes.get("raw_consensus_id")];
            
            // VDJ_Gated is optional. When its index is still -1, the constructor without the gate
            // value is used.
            if(headerIndexes.get("VDJ_Gated") != -1) {
                int vdj_gated = Integer.parseInt(currentRow[headerIndexes.get("VDJ_Gated")]);
                cell = new VDJ_Cell(barcode, isCell, contig, highConfidence, length, chain, vRegion, dRegion, jRegion, cRegion, fullLength, productive, cdr3_nt, cdr3, readID, umis, clonotypeID, concensusID, vdj_gated, metadataCSV.getAbsolutePath(), metadataCSV.getName());
                cellsAdded++;
            } else {
                cell = new VDJ_Cell(barcode, isCell, contig, highConfidence, length, chain, vRegion, dRegion, jRegion, cRegion, fullLength, productive, cdr3_nt, cdr3, readID, umis, clonotypeID, concensusID, metadataCSV.getAbsolutePath(), metadataCSV.getName());
                cellsAdded++;
            }
            syso("Set Barcode: " + barcode + " " + chain + " " + cdr3 + " " + clonotypeID);
            
            if(letCellPass(cell)) {
                if(!currentBarcodes.contains(barcode)) {
                    syso("Added");
                    cellList.add(cell);
                } else {
                    // For a barcode that is already known, the new cell replaces the old one by
                    // remove-then-add. This relies on VDJ_Cell equality to find the old entry.
                    cellList.remove(cell);
                    cellList.add(cell);
                }
                // A row joins chain aggregation when either its clonotype ID or its CDR3 is not
                // the 10X "none" marker.
                if(!VDJ_Utilities.isVDJ_10X_NONE(clonotypeID) || !VDJ_Utilities.isVDJ_10X_NONE(cdr3)) {
                    VDJ_Chain vdjChain = null;
                    // The first row of a clonotype creates the chain. A row whose chain is neither
                    // heavy nor light still creates an entry with no sequence set.
                    if(!chainMap.containsKey(clonotypeID)){
                        vdjChain = new VDJ_Chain(metadataCSV.getName(), clonotypeID);
                        if(VDJ_Utilities.isHeavyChain(chain)) {
                            vdjChain.setSequenceA(cdr3);
                        } else if(VDJ_Utilities.isLightChain(chain)) {
                            vdjChain.setSequenceB(cdr3);
                        }
                    } else if(chainMap.containsKey(clonotypeID)){
                        vdjChain = chainMap.get(clonotypeID);
                        // Only the first heavy CDR3 fills sequence A and only the first light CDR3
                        // fills sequence B. Later rows of the same clonotype never overwrite them.
                        if(VDJ_Utilities.isHeavyChain(chain) && !vdjChain.assignedA()) {
                            vdjChain.setSequenceA(cdr3);
                        } else if(VDJ_Utilities.isLightChain(chain) && !vdjChain.assignedB()) {
                            vdjChain.setSequenceB(cdr3);
                        }
                    }
                    if(vdjChain != null) {
                        chainMap.put(clonotypeID, vdjChain);
                    }
                }
            }
        }

        if(cellsAdded > 0) {
            if(verbose) {
                DialogLauncher.showNotificationTraySuccess("Added cells: " + cellsAdded + " to " + cellList.size() + " from " + metadataCSV.getName());
            }
            // This loop walks the whole cellList, including cells from earlier files. Row totals
            // are set only for cells from this file. Chain lookup uses only this file's chainMap,
            // keyed by bare clonotype ID.
            for (VDJ_Cell cell : cellList) {
                if(metadataCSV.getAbsolutePath().equalsIgnoreCase(cell.metadataCSV())) {
                    // The total includes the header row. A file with 100 data rows stores 101.
                    cell.setCSVTotalRows(parsedRows.size());
                }
                if(chainMap.size() > 0 && !VDJ_Utilities.isVDJ_10X_NONE(cell.rawClonotypeID())) {
                    VDJ_Chain chain = chainMap.get(cell.rawClonotypeID());
                    if(chain != null) {
                        syso(chain.getClonotypeID() + " " + chain.getSequenceA() + " " + chain.getSequenceB() + " " + chain.getSequenceA().equalsIgnoreCase(chain.getSequenceB()));
                        // Each cell takes its partner's sequence: a heavy cell gets sequence B
                        // (light) and a light cell gets sequence A (heavy). Only chains with both
                        // sides assigned are used, and only cells not yet assigned are changed.
                        if(chain.assigned() && !cell.assigned()) {
                            if(VDJ_Utilities.isHeavyChain(cell.chainID())) {
                                cell.setResoluteSequence(chain.getSequenceB());
                            } else if(VDJ_Utilities.isLightChain(cell.chainID())) {
                                cell.setResoluteSequence(chain.getSequenceA());
                            }
                        }
                    }
                }
            }
            dataLoaded = true;
            return true;

        } else {
            if(verbose) {
                // Subtracts the header row. For example, 101 parsed rows means 100 data rows.
                int parsed = (parsedRows.size() - 1);
                DialogLauncher.showMessageDialog(root, "Out of " + parsed + " cells, none were added from " + metadataCSV.getName());
            }
            return false;
        }

    }

    /**
     * Determines whether a cell from a 10X Genomics CSV file passes and is then aggregated by the clonotype ID.
     * @param cell cell from a 10X Genomics {@link #readCSV(File) CSV} file
     * @return {true} when the row is a cell, full length, high confidence and productive, else {false}
     */
    private boolean letCellPass(VDJ_Cell cell) {
        // All four flags must be true. A row failing any of them is still counted in cellsAdded
        // but never enters cellList or chain aggregation.
        return cell.isCell() && cell.isFullLength() && cell.isHighConfidence() && cell.isProductive();
    }

    /*
     * Loader for BD files; not implemented, always returns false.
     */
    private boolean decodeCSV_BD(File metadataCSV) {
        return false;
    }

    
    /**
     * Returns true when any first-row entry equals "barcode", ignoring case. An empty file or an
     * I/O error gives false.
     */
    private boolean checkVDJHeader(File metadataCSV) {
        String[] myEntries = null;
        CSVReader reader = null;
        try {
            reader = new CSVReader(new FileReader(metadataCSV));
            myEntries = reader.readNext();
            // An empty file has no header row.
            if(myEntries == null) {
                return false;
            }
            
            for(String myEntry : myEntries) {
                if(myEntry.equalsIgnoreCase("barcode")) {
                    return true;
                }
            }
            return false;

        } catch (FileNotFoundException ex) {
            syso("Could not find file or could not load CSV.");
            return false;
        } catch (IOException ex) {
            syso("Could not parse from VDJ file"+metadataCSV);
            return false;
        }
    }

    /**
     * Returns every row, header first. It returns null when the file cannot be opened or parsed.
     */
    private List<String[]> readCSV(File metadataCSV) {
        List<String[]> myEntries = null;
        CSVReader reader = null;
        try {
            reader = new CSVReader(new FileReader(metadataCSV));
            myEntries = reader.readAll();
        } catch (FileNotFoundException ex) {
            syso("Could not find file or could not load CSV.");
        } catch (IOException ex) {
            syso("Could not parse from VDJ file"+metadataCSV);
        }
        return myEntries;
    }

    
    private void updateVDJPopulationsListView() {

        ObservableList<VDJ_Population> pops = getVDJPopulations();

        ObservableList<ColorListCell> rawData = FXCollections.observableArrayList();
        List<Color> colors = settings.getDefaultColors();
        int counter = 0; 
        for(VDJ_Population pop : pops ) {
            // Colors repeat cyclically. With 3 default colors, the 4th population reuses color 0
            // and the 5th uses color 1.
            if(counter >= colors.size()) {
                counter = 0;
            }
            ColorListCell item = new ColorListCell(pop.getPop(), colors.get(counter));
            counter++;
            addVDJ_PopulationPropertyListeners(item, pops);
            // Duplicates are checked against the items already shown in the table, not against
            // rawData. So an item matching the current list is left out of the new list.
            checkPopulation(rawData, item);
        }
        
        // The initial predicate shows every item until the search text changes.
        FilteredList<ColorListCell> filteredList = new FilteredList(rawData, data -> {
            return true;
        });
        addPopulationFilterListeners(filteredList);
        
        populationsTableView.setItems(filteredList);
        addPopulationTableListeners();
        populationsInitialized = true;
    }

    private void addPopulationTableListeners() {
        populationsTableView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                // A double click toggles the selected item. With nothing selected the cast item is
                // null, and the exception is swallowed.
                if(click != null) {
                    if (click.getClickCount() == 2){
                        try {
                            ColorListCell currentItemSelected = (ColorListCell) populationsTableView.getSelectionModel().getSelectedItem();
                            if(!currentItemSelected.isOn()) {
                                currentItemSelected.setOn(true);
                            } else {
                                currentItemSelected.setOn(false);
                            }
                            populationsTableView.refresh();
                        } catch(Exception e) {
                            // None selected
                        }
                    }
                }
            }  
        });
        
        populationsTableView.setCellFactory((JFXColorListCell.forListView(new Callback<ColorListCell, ObservableValue<Boolean>>() {
            @Override 
            public ObservableValue<Boolean> call(ColorListCell item) {
                return item.onProperty();
            }
        })));
    }

    private void addPopulationFilterListeners(FilteredList<ColorListCell> filteredList) {
        // Each call adds another listener to the search field. Every listener installs its own
        // predicate on its own filtered list.
        populationsSearchField.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredList.setPredicate((java.util.function.Predicate<? super ColorListCell>) populations -> {
                // If filter text is empty, display all populations.
                if(newValue == null || newValue.isEmpty()) {
                    return true;
                }
                // Compare the text of every population with the filter text.
                String lowerCaseFilter = newValue.toLowerCase();
                // Matching is a case-insensitive substring test on the cell's toString text.
                if(populations.toString().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                }
                return false;
            });
        });
    }

    /**
     * Returns the first population whose list cell matches, or null when none does.
     */
    private PopNode findVDJ_Population(ColorListCell cell, ObservableList<VDJ_Population> pops) {
        for(VDJ_Population pop : pops) {
            if(pop.compareColorListCell(cell)) {
                return pop.getPop();
            }
        }
        return null;
    }

    private boolean checkPopulation(ObservableList<ColorListCell> rawData, ColorListCell item) {
        boolean found = false;
        for (ColorListCell listCell : populationsTableView.getItems()) {
            if (listCell.compareListCell(item)) {
                found = true;
                break;
            }
        }
        if (!found) {
            rawData.add(item);
        }
        return found;
    }

    /**
     * Cell IDs load only on the switch to on. If loading fails the item is switched back off, and
     * that change fires this listener again with false, which does nothing.
     */
    private void addVDJ_PopulationPropertyListeners(ColorListCell item, ObservableList<VDJ_Population> pops) {
        item.onProperty().addListener((obs, wasOn, isNowOn) -> {
            if((boolean) isNowOn) {
                PopNode pop = findVDJ_Population(item, pops);
                if(pop != null) {
                    syso("Adding cell ids " + item.getName());
                    boolean success = addCellIDs(pop);
                    if(!success) {
                        DialogLauncher.showMessageDialog(root, "Population's barcodes did not map or could not be overwritten to imported metadata row list.");
                        item.setOn(false);
                    }
                    checkCellListCount();
                    populationsTableView.refresh();
                }
            }
        });
    }

    private void updatePopulationsListView() {
        HashMap<String, HashMap<String, PopNode>> popMap = getPopulations(true);
        ObservableList<String> popsTmp = meltPopNames(popMap);

        ObservableList<ColorListCell> rawData = FXCollections.observableArrayList();
        List<Color> colors = settings.getDefaultColors();
        int counter = 0;
        PopNode popper = null;
        // Colors cycle as in the VDJ list. The counter advances only for populations that resolve
        // to a PopNode, so skipped names do not use up a color.
        for(String population : popsTmp) {
            if(counter >= colors.size()) {
                counter = 0;
            }
            Color setColor = colors.get(counter);
            JFXColorPickerSquare colorPicker = new JFXColorPickerSquare(setColor);

            popper = null;
            for (Map.Entry<String, HashMap<String, PopNode>> entry : popMap.entrySet()) {
                HashMap<String, PopNode> value = entry.getValue();
                for (Map.Entry<String, PopNode> entry1 : value.entrySet()) {

                    String popNameVal = entry1.getKey();
                    PopNode popVal = entry1.getValue();
                    // The name match ignores case. If several samples hold a matching name, the
                    // last one visited in map order wins.
                    if(popNameVal.equalsIgnoreCase(population)) {
                        popper = popVal;
                    }
                }
            }
            
            if(popper == null) {
                sysom("continue pop ");
                continue;
            }
            String populationName = popper.getName();
            PopNode parent = popper.getParentPop();

            // A top-level population has no parent, so its own name stands in as the parent name.
            if(parent == null) {
                parent = popper;
            }
            String parentName = parent.getName();
            String sampleName = popper.getSample().getName();

            sysom(sampleName + " " + parentName + " " + populationName);
            ColorListCell item = new ColorListCell(sampleName, parentName, populationName, false, colorPicker);
            counter++;
            item.onProperty().addListener((obs, wasOn, isNowOn) -> {
                if((boolean) isNowOn) {
                    PopNode pop = getPopulation(popMap, item.getSample(), item.getParent(), item.getName());
                    syso("Adding cell ids " + item.getName());
                    boolean success = addCellIDs(pop);
                    if(!success) {
                        DialogLauncher.showMessageDialog(root, "Population's barcodes did not map or could not be overwritten to imported metadata row list.");
                        item.setOn(false);
                    }
                    checkCellListCount();
                    populationsTableView.refresh();
                }
            });
            boolean found = false;
            for (ColorListCell listCell : populationsTableView.getItems()) {
                
                String pop = parsePopName(population);
                String samp = parseSampleName(population);
                String parentNamez = parseParentName(population);
                
                // Existing rows are matched by substring, not equality. A shown population whose
                // names contain the parsed parts counts as already present.
                if (listCell.getName().contains(pop) && listCell.getParent().contains(parentNamez) && listCell.getSample().contains(samp)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                rawData.add(item);
            }
        }
        
        FilteredList<ColorListCell> filteredList = new FilteredList(rawData, data -> {
            return true;
        });

        populationsTableView.setItems(filteredList);
        populationsSearchField.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredList.setPredicate((java.util.function.Predicate<? super ColorListCell>) populationsgroup -> {
                // If filter text is empty, display all populations.
                if(newValue == null || newValue.isEmpty()) {
                    return true;
                }
                // Compare the text of every population with the filter text.
                String lowerCaseFilter = newValue.toLowerCase();
                if(populationsgroup.toString().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                }
                return false;
            });
        });

        populationsTableView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                // Unlike the VDJ list handler, this one does not guard against a null click or an
                // empty selection.
                if (click.getClickCount() == 2){
                    ColorListCell currentItemSelected = (ColorListCell) populationsTableView.getSelectionModel().getSelectedItem();
                    if(!currentItemSelected.isOn()) {
                        currentItemSelected.setOn(true);
                    } else {
                        currentItemSelected.setOn(false);
                    }
                    populationsTableView.refresh();
                }
            }  
        });
        
        populationsTableView.setCellFactory((JFXColorListCell.forListView(new Callback<ColorListCell, ObservableValue<Boolean>>() {
            @Override 
            public ObservableValue<Boolean> call(ColorListCell item) {
                return item.onProperty();
            }
        })));
        populationsInitialized = true;
    }

    /**
     * Re-applies cell IDs for every item that is currently on. Any item whose population fails to
     * map is switched off.
     */
    private void checkSelectedPopulations() {
        ObservableList<ColorListCell> pops = populationsTableView.getItems();
        HashMap<String, HashMap<String, PopNode>> popMap = getPopulations(true);
        for(ColorListCell item : pops) {
            if(item.isOn()) {
                sysom("Merging cellIDs " +item.getName());
                boolean success = false;
                String popName = item.getName();
                String popParent = item.getParent();
                String popSample = item.getSample();
                if(popName != null) {
                    sysom(popName);
                }
                PopNode pop = getPopulation(popMap, popSample, popParent, popName);
                success = addCellIDs(pop);
                if(!success) {
                    DialogLauncher.showMessageDialog(root, "Population's barcodes did not map or could not be overwritten to imported metadata row list.");
                    item.setOn(false);
                }
                checkCellListCount();
                populationsTableView.refresh();
            }
        } 
    }

    /**
     * Switching every item on fires each item's on-listener, so cell IDs are loaded once per item
     * that was off.
     */
    private void addAllPopulations() {
        ObservableList<ColorListCell> children = populationsTableView.getItems();
        children.forEach(colorListCell -> {
            colorListCell.setOn(true);
        });
        populationsTableView.refresh();
    }

    private void removeAllPopulations() {
        ObservableList<ColorListCell> children = populationsTableView.getItems();
        children.forEach(colorListCell -> {
            colorListCell.setOn(false);
        });
        populationsTableView.refresh();
    }
}
