package raldaLor;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTabPane;
import com.treestar.flowjo.application.engine.EngineRequestElement;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.SampleList;
import com.treestar.flowjo.core.nodes.AppNode;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.flowjo.engine.Query;
import com.treestar.flowjo.engine.SimpleQueryCallback;
import com.treestar.flowjo.engine.utility.ExternalPopulationAlgorithmUtility;
import com.treestar.lib.parsing.interpreter.CSVReader;
import com.treestar.lib.xml.SElement;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import renlelio.ColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Population;
import renlelio.VDJ_Sample;
import renlelio.VDJ_Sample_ListCell;
import renlelio.VDJ_Settings;

import synorex.VDJ_Explorer;
import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;

public class VDJ_Main_Controller implements Initializable {

  @FXML
  private AnchorPane root;
  @FXML
  private HBox menuHBox;
  @FXML
  private JFXButton menuButton_Samples;

  @FXML
  private JFXButton menuButton_Summary;

  @FXML
  private JFXListView<ColorListCell> populationsTableView;
  @FXML
  private JFXListView<VDJ_Sample> samplesListView;
  @FXML
  private Pane repertoireClonotypeTablePane;

  private JFXListView<VDJ_Clonotype> repertoireListView;
  private TableView<VDJ_Cell> repertoireTableView;

  VDJ_Settings settings = null;
  ObservableList<VDJ_Cell> cellList = FXCollections.observableArrayList();

  HashMap<PopNode,List<String>> cellIDCache = new HashMap<>();

  boolean debug = false;
  boolean popAssigned = false;
  boolean samplesInitialized = false;
  boolean repertoireListViewInitialized = false;
  boolean repertoireTableViewInitialized = false;
  boolean repertoireShowingMetadataTableView = true;


  private void checkCellListCount() {
    // Check if we are owned
    if(VDJ_Utilities.getIsOwned(cellList)) VDJ_Utilities.enableHboxButtons(menuHBox, menuButton_Summary); // There is nodes in our list that are owned
    else {
      // Nothing is owned, so go back to the initial state
      samplesInitialized = false;
      VDJ_Utilities.disableHboxButtons(menuHBox, menuButton_Samples);
    }
  }

  /**
   * Remove cell IDs from cells currently owned
   * @param pop unchecked node
   * @return true if a cell was removed
   */
  private boolean removeCellIDs(PopNode pop) {
    boolean success = false;
    List<String> cellIDs = new ArrayList<>();
    // If cache does not contain population get it
    if(cellIDCache.containsKey(pop)) {
      // A cache hit skips the export round trip entirely. The cached list reflects the population
      // as it was when first exported.
      cellIDs = cellIDCache.get(pop);
    } else {
      // Export full cellID file to associate cells by to sample and pops by flowjo
      File cellIDFile = exportCellIDs(pop);
      // Returns before any cell is changed. A failed export must not clear ownership.
      if (cellIDFile == null) return false;
      // Check the header of the exported file
      success = checkCellIDHeader(cellIDFile); // true for success
      // Read cell IDs
      cellIDs = readCellIDs(cellIDFile, pop);
      // A null list means the CSV could not be read. Stop before unmerging so no cells are reset
      // on bad input.
      if (cellIDs == null) return false;
    }
    // Remove population from selected cells
    success = unMergePopulation(pop, cellIDs);

    return success;
  }

  /**
   * Remove CellIDs if the cell is within this pop
   * @param pop the node containing these cells to remove
   * @param cellIDs cell IDs to remove
   * @return true if any removed
   */
  private boolean unMergePopulation(PopNode pop, List<String> cellIDs) {
    boolean foundOne = false;
    for (VDJ_Cell cell : cellList) {
      String barcode = cell.barcodeID();
      // List.contains is a linear scan, so the cost is cells × cell IDs. With thousands of
      // barcodes on each side this grows quickly.
      if(cellIDs.contains(barcode))
      {
        // "Not_Assigned" is the value used for cells that belong to no population. Population,
        // sample and parent are reset together with the owned flag so they stay consistent.
        cell.setOwningPopulation("Not_Assigned");
        cell.setOwningSample("Not_Assigned");
        cell.setOwningParent("Not_Assigned");
        cell.setOwned(false);
        foundOne = true;
      }
    }
    return foundOne;
  }

  /**
   * Assign the cells of a population to that population
   * @param pop unchecked pop node
   * @return true if cells were found and assigned
   */
  private boolean addCellIDs(PopNode pop) {
    boolean success = false;
    List<String> cellIDs = new ArrayList<>();
    // If cache does not contain population get it
    if(cellIDCache.containsKey(pop)) {
      // A cache hit reuses the cell IDs exported earlier for this PopNode, so no new query is
      // sent.
      cellIDs = cellIDCache.get(pop);
    } else {
      // Export full cellID file to associate homeless cells by to sample and pops by flowjo
      File cellIDFile = exportCellIDs(pop);
      if (cellIDFile == null) return false;
      // Check the header of the exported file
      success = checkCellIDHeader(cellIDFile); // true for success
      // Read cell IDs
      cellIDs = readCellIDs(cellIDFile, pop);
    }

    success = mergePopulation(pop, cellIDs);

    if(success)
      createPopulationsCheckList();

    return success;
  }

  /**
   * Export population to cell ID csv
   * @param pop to export cell ID from
   * @return CellIDs file
   */
  private File exportCellIDs(PopNode pop) {

    if(pop==null) return null;

    sysom("Exporting CellIDs for " +pop.getName());

    // Each export writes to its own file from getRandomCSVFile, with the csv extension ensured on
    // the next line.
    File outFile = VDJ_Utilities.getRandomCSVFile();
    // Add extension
    outFile = JFX_Utilities.checkFileExtension(outFile,"csv");
    File sampleFile =  pop.getSample().getLocalFileRef();

    sysom("File for cellIDs " +outFile.getAbsolutePath());

    EngineRequestElement fcmlElem = new EngineRequestElement("exportAnalytics");

    int numEvents = pop.getCount();
    ExternalPopulationAlgorithmUtility util = new ExternalPopulationAlgorithmUtility();

    // The event count of the population is passed as the number of events to export, so the CSV
    // should hold one row per event of this population.
    SElement exportRequest = util.composeParameterExportQuery(sampleFile, outFile, fcmlElem, numEvents, "", null);
    SElement populationElement = exportRequest.findAnyChildWithName("Population");

    // If we are not a sample node
    SElement gateElement = new SElement("Gate");
    // A sample node keeps the empty Gate element. The export request then covers the whole sample
    // instead of a gated subset.
    if (!pop.isSampleNode()) {
      SElement gateQueryElement = new SElement("TempParent");
      // The gate query is written into a throwaway parent element so that its Gate child can be
      // lifted out and tagged with the analysis path before it is attached to the Population
      // element.
      pop.writeGateQuery(gateQueryElement, null);
      gateElement = gateQueryElement.getChild("Gate");
      gateElement.setString("path", pop.getAnalysisPathString());
    }
    populationElement.addContent(gateElement);

    exportRequest.addContent(populationElement);

    SimpleQueryCallback callback = new SimpleQueryCallback();
    Query query = new Query(exportRequest, callback);
    // Caching is turned off so that each call runs the export and writes the new file instead of
    // reusing an earlier result.
    query.setNoCaching();
    query.executeQuery();

    // The existence of the output file is the only success signal taken from the query. Its
    // contents are checked later by the header and read steps.
    if (!outFile.exists()) {
      DialogLauncher.showNotificationTrayError("Error in getting CellIDs from SeqGeq.");
      return null;
    } else if(debug){
      sysom("CellID file created: "+outFile.getAbsolutePath()  );
    }

    return outFile;
  }

  /**
   * Read cellIDs into PopNode:cellIDs Hashmap and deletes file.
   *
   * @param outFile file to read
   * @param pop population the cell IDs belong to
   */
  private List<String> readCellIDs(File outFile, PopNode pop) {

    List<String> cellIDs = new ArrayList<>();

    List<String[]> myEntries = null;
    CSVReader reader = null;
    try {
      reader = new CSVReader(new FileReader(outFile));
      myEntries = reader.readAll();
    } catch (FileNotFoundException ex) {
      syso("Could not find file or could not load CSV.");
    } catch (IOException ex) {
      syso("Could not parse from VDJ file" + outFile);
    }

    if (myEntries == null)
      return null;

    // Read rows, skipping the header
    for (int i = 1; i < myEntries.size(); i++) {
      cellIDs.add(myEntries.get(i)[0] );
    } // End loop for each row
    // If not loaded, load cellIDs
    if (!cellIDCache.containsKey(pop))
      cellIDCache.put(pop, cellIDs);
    // The temporary export is deleted only after a successful parse. If reading fails, the method
    // returns null above and the file stays on disk.
    outFile.delete();
    return cellIDs;
  }

  private boolean checkCellIDHeader(File file) {
    syso("Checking cellIDHeader");
    CSVReader reader = null;
    try {
      reader = new CSVReader(new FileReader(file));
      // just the first row (column names)
      String[] header = reader.readNext();
      boolean found = false;
      for (String headerElement : header) {
        // The column name is compared case-insensitively, so "CellID", "cellid" and "CellId" all
        // match.
        if (headerElement.equalsIgnoreCase("CellId")) {
          if (header.length > 0) {
            found = true;
            syso("CellID file had CellID and was at least two columns in a readeable CSV file.");
            return found;
          }
        }
      } // End header loop
      reader.close();
      return true;
    } catch (FileNotFoundException ex) {
      syso("Could not find file or could not load CSV.");
    } catch (IOException ex) {
      syso("Could not close CSVReader when checking cellIDHeader");
    }

    syso("Failed cellIDHeader");
    return false;
  }

  /**
   * Assigns pop and sample to cells that match the pop's list of cell IDs
   *
   * @param pop unchecked pop node that is the owning pop
   * @param cellIDs cell IDs that are within this pop
   * @return true if merged happened in any cell
   */
  private boolean mergePopulation(PopNode pop, List<String> cellIDs) {

    String owningSample = pop.getSample().getName();
    String owningPopulation = pop.getName();
    PopNode parent = VDJ_Utilities.getRealParent(pop);
    String parentName = parent.getName();

    // Assign all cells to sample and population
    int foundCount = 0;
    boolean found = false;
    String csvFile = "none";

    // Set owning pop and sample to each cell that matches the pop cell id list
    for (VDJ_Cell cell : cellList) {
      String cellID = cell.barcodeID();
      if (cellIDs.contains(cellID)) {
        cell.setOwningPopulation(owningPopulation);
        cell.setOwningParent(parentName);
        cell.setOwningSample(owningSample);
        cell.setOwned(true);
        found = true;
        foundCount++;
        // The notification names the metadata CSV of the last matched cell. If matches span
        // several CSV files, only one of them is shown.
        csvFile = cell.metadataCSVShort();
      }
    }

    // Notification tray
    if (found){
      DialogLauncher.showNotificationTraySuccess("Mapped " + foundCount + " rows from  " + csvFile);
      // popAssigned is only ever set here. Unmerging a population does not clear it again.
      popAssigned = true; // When at least one population is added this is true
    }

    return found;
  }

  /**
   * Get population from hashmap.
   *
   * @param popMap hashmap list of sample names to populations
   * @param sample sample name the key has to contain
   * @param parent parent name the key has to contain
   * @param population population name the key has to contain
   * @return the matching population, or null if none is found
   */
  private PopNode getPopulation(HashMap<String, HashMap<String, PopNode>> popMap, String sample, String parent, String population) {
    sysom("Getting population  " + population);
    for (HashMap<String, PopNode> value : popMap.values()) {
      for (String string : value.keySet()) {
        sysom("Pop: " + string);
        // This is a substring match on the "sample :: parent :: pop" key, not an exact match.
        // Because HashMap iteration order is unspecified, overlapping names can resolve to
        // different nodes.
        if (string.contains(sample) && string.contains(population) && string.contains(parent)) {
          sysom("Found pop: " + string);
          return value.get(string);
        }
      }
    }

    sysom("Error: Could not find population");
    return null;

  }

  /**
   * Used to change composite outer and inner maps (:: delimited lists) to a flat map to update a listview that does not use a hierachical Treeview structure
   *
   * @param popMap hashmap of samples to inner hashmap of pops
   * @return flattened non-repeating observable list of populations
   */
  private ObservableList<String> meltPopNames(HashMap<String, HashMap<String, PopNode>> popMap) {
    ObservableList<String> popsTmp = FXCollections.observableArrayList();
    popMap.values().forEach((value) -> {
      value.keySet().forEach((string) -> {
        // Keys are de-duplicated across samples while keeping first-seen order. The list lookup
        // makes this quadratic in the number of keys.
        if (!popsTmp.contains(string)) {
          popsTmp.add(string);
        }
      });
    });
    return popsTmp;
  }

  /**
   * Collects the gated populations with events of the parent's children, plus the current population.
   *
   * @return map of samples (outer key) with inner hashmap of populations
   */
  private HashMap<String, HashMap<String, PopNode>> getPopulations(boolean val) {
    sysom("Getting sample list and populations from workspace");

    // Samples, Populations,
    HashMap<String, HashMap<String, PopNode>> popMap = new HashMap<>();
    // In workspace get all children of tree, go down that structure
    List<PopNode> popList = VDJ_Utilities.getParentChildrens();
    // For each children of the parent
    boolean first = true;
    for (AppNode sample : popList) {
      syso(sample.getName());
      HashMap<String, PopNode> innerPop = new HashMap<>();
      // get all children including parents and children
      PopNode sampleNode = sample.getSampleNode();
      List<PopNode> popChildrenList = sampleNode.getAllGates();
      for (PopNode pop : popChildrenList) {
        // Populations with no events are left out of the map.
        if(pop.getCount() > 0){
          PopNode parent = pop.getParentPop();
          // A node without a parent uses itself as the parent, so its key repeats its own name in
          // the middle position.
          if(parent==null) parent = pop;
          String coloned = JFX_Utilities.doubleColon(sampleNode.getName(), parent.getName(), pop.getName());
          // If list does not contain key yet
          if (!innerPop.containsKey(coloned)) {
            innerPop.put(coloned, pop);
          }
        }
      } // End loop for each population in sample

      // A sample whose gates are all empty gets no entry.
      if(innerPop.size() > 0){
        if (!popMap.containsKey(sample.getName()))
          popMap.put(sample.getName(), innerPop);
      }

      // The current population is added to the first sample's inner map after that map was put
      // into popMap. It reaches popMap through the shared reference only when that sample had at
      // least one non-empty gate.
      if(first){
        first = false;
        PopNode pop = VDJ_Explorer.getCurrentPop();
        // With no current population selected, the sample node of the FlowJo sample is used
        // instead.
        if(pop==null) pop = VDJ_Explorer.getFJSample().getSampleNode();
        PopNode parent = pop.getParentPop();
        if(parent==null) parent = pop;
        String coloned = JFX_Utilities.doubleColon(pop.getSample().getName(), parent.getName(), pop.getName());
        innerPop.put(coloned, pop);
      }
      sysom("Finished adding: " + sample.getName());
    }
    // Fallback: when no sample had non-empty gates, the map holds just the current population, or
    // the sample root, under the FlowJo sample's name.
    if(popMap.isEmpty()){

        HashMap<String, PopNode> innerPop = new HashMap<>();
        first = false;
        PopNode pop = VDJ_Explorer.getCurrentPop();

        if(pop==null) pop = VDJ_Explorer.getFJSample().getSampleNode();
        PopNode parent = pop.getParentPop();
        if(parent==null) parent = pop;
        String coloned = JFX_Utilities.doubleColon(pop.getSample().getName(), parent.getName(), pop.getName());
        innerPop.put(coloned, pop);

        popMap.put(VDJ_Explorer.getFJSample().getName(), innerPop);

    }
    syso("Finished getting populations from workspace samples.");

    if(popMap.isEmpty()) DialogLauncher.showMessageDialog(root, "No populations found for this sample, add populations to compare");
    // Used for listview in JavaFX
    return popMap;
  }

  private ObservableList<VDJ_Population> getVDJPopulations() {
    ObservableList<VDJ_Population> pops = FXCollections.observableArrayList();

    List<PopNode> popList = VDJ_Utilities.getParentChildrens();

    // Add the parent's children, without duplicates
    for(PopNode popNode: popList){
      VDJ_Population pop = new VDJ_Population(popNode);
      // De-duplication relies on VDJ_Population equality. Without it, each new wrapper would count
      // as distinct.
      if(!pops.contains(pop)) pops.add(pop);
    }
    // The real parent of the current population is always added too, so the list is never empty
    // after this point.
    PopNode sampleNode = VDJ_Utilities.getRealParent(VDJ_Explorer.getCurrentPop());
    VDJ_Population samplePop = new VDJ_Population(sampleNode);
    if(!pops.contains(samplePop))pops.add(samplePop);
    return pops;
  }

  /**
   * Collects all gates of every sample in the workspace sample list.
   *
   * @return map of samples (outer key) with inner hashmap of populations
   */
  private HashMap<String, HashMap<String, PopNode>> getPopulations() {
    syso("Getting sample list and populations from workspace");

    // Samples, Populations,
    HashMap<String, HashMap<String, PopNode>> popMap = new HashMap<>();

    // Open workspace and get sample list
    SampleList sampleList = VDJ_Utilities.getSampleList();
    // Check if the sample list has samples
    if (sampleList.size() > 0) {
      // For each sample
      for (Sample sample : sampleList) {
        syso(sample.getName());
        HashMap<String, PopNode> innerPop = new HashMap<>();
        PopNode sampleNode = sample.getSampleNode();
        // The sample node itself is keyed by the bare sample name. Its gates are keyed as
        // "sample::population" by doubleColon.
        innerPop.put(sample.getName(), sampleNode);

        // get all children including parents and children
        List<PopNode> popChildrenList = sample.getSampleNode().getAllGates();
        for (PopNode pop : popChildrenList) {
          sysp(pop.getName());
          // Gates with the same name under one sample share a key here, and the later one replaces
          // the earlier one.
          innerPop.put(JFX_Utilities.doubleColon(sampleNode.getName(), pop.getName()), pop);
        } // End loop for each population in sample
        popMap.put(sample.getName(), innerPop);
        syso("Finished adding: " + sample.getName());
      } // End loop for all populations in samples

    syso("Finished getting populations from workspace samples.");
    } else {
      DialogLauncher.showNotificationTrayWarning("No samples found in workspace, add samples to workspace.");
    }
    // Used for listview in JavaFX if inner map is flattened to a list
    return popMap;
  }

  /**
   * Used to generate the sample-> population map used to initialize population listview.
   *
   * @return map of workspace sample names to their populations, keyed as "sample :: population".
   */
  private HashMap<String, HashMap<String, PopNode>> getPopulationsList() {
    syso("Getting sample list and populations from workspace");

    // Samples:Populations List, key value mapping
    HashMap<String, HashMap<String, PopNode>> popMap = new HashMap<>();

    // Open workspace and get sample list
    SampleList sampleList = VDJ_Utilities.getSampleList();
    // Check if the sample list has samples
    if (sampleList.size() > 0) {
      // For each sample
      for (Sample sample : sampleList) {
        syso(sample.getName());
        HashMap<String, PopNode> innerPop = new HashMap<>();
        PopNode sampleNode = sample.getSampleNode();
        // The sample root gets an explicit " :: root" suffix, so it follows the same "sample ::
        // population" shape as the gates.
        innerPop.put(sample.getName() + " :: root", sampleNode);

        // get all children including parents and children
        List<PopNode> popChildrenList = sample.getSampleNode().getAllGates();
        for (PopNode pop : popChildrenList) {
          sysp(pop.getName());
          innerPop.put(sampleNode.getName() + " :: " + pop.getName(), pop);
        }
        popMap.put(sample.getName(), innerPop);
        syso("Finished adding: " + sample.getName());
      } // End loop for all populations in samples
      syso("Finished getting populations from workspace samples.");
    } else {
      DialogLauncher.showNotificationTrayWarning("No samples found in workspace, add samples to workspace.");
    }
    return popMap;
  }

  private void showLoadHelp() {
  }

  private void showSamplesHelp() {
    DialogLauncher.showMessageDialog(root, "Use the populations list in the left to select populations to use, add metadata CSV files in the left.");
  }

  private void showRepertoireHelp() {
    DialogLauncher.showMessageDialog(root, "Select rows of clonotypes to display charts on left");
  }

  private void createPopulationsCheckList() {
    // Get all CSV files for showing with population
    ObservableList<VDJ_Sample> samples = FXCollections.observableArrayList();

    cellList.forEach(cell -> {
      cell.owningSample();
      cell.owningPopulation();
      String owningCSVFile = cell.metadataCSVShort();
      int totalRows = cell.csvTotalRows();
      boolean owned = cell.owned();

      boolean found = false;

      for (VDJ_Sample vdjSample : samples) {
        String csvFile = vdjSample.csvFile();

        // CSV file names are compared case-insensitively when cells are grouped by sample.
        if (owningCSVFile.equalsIgnoreCase(csvFile)) {
          if (owned) {
            vdjSample.setRowCountInt(vdjSample.rowCount() + 1);
          }
          found = true;
        }
      }

      if (!found) {
        // A new sample entry starts with a row count of 0 and takes its total row count from the
        // cell that created it.
        samples.add(new VDJ_Sample(owningCSVFile, 0, totalRows));
      }
    });

    // setAll replaces the list content, so samples that no longer have cells disappear from the
    // view.
    samplesListView.getItems().setAll(samples);

    samplesListView.setCellFactory(new Callback<ListView<VDJ_Sample>, ListCell<VDJ_Sample>>() {
      @Override
      public ListCell<VDJ_Sample> call(ListView<VDJ_Sample> listView) {
        return new VDJ_Sample_ListCell();
      }
    });
  }

  private void addPopulationCheckListListeners() {

    // Add a context menu for this list view
    ContextMenu tableContextMenu = new ContextMenu();
    MenuItem refreshMenuItem = new MenuItem("Refresh Table");
    refreshMenuItem.setOnAction((event) -> {
      _lambda$addPopulationCheckListListeners$16(event);
    });

    tableContextMenu.getItems().addAll(refreshMenuItem);
    samplesListView.setContextMenu(tableContextMenu);

  }

  private void getPopColorMapPopulations() {
    HashMap<String, JFXColorPickerSquare> popColorMap = new HashMap<>();
    ObservableMap<String, JFXColorPickerSquare> obsPopColorMap = FXCollections.observableMap(popColorMap);
    // Loop pops from list view
    for (ColorListCell listCell : populationsTableView.getItems()) {
      // If the cell is On
      if (listCell.isOn()) {
        // Get name and color picker
        obsPopColorMap.put(listCell.getLongName(), listCell.getColorPicker());
      }
    }
    // Only populations whose list cell is switched on get an entry in the color map handed to
    // settings.
    settings.setPopColorMap(obsPopColorMap);
  }

  private void checkAndUpdateRepertoire() {

    // The repertoireShowingMetadataTableView flag decides which tab's data is refreshed. It is
    // kept in sync by the tab selection listener.
    if(repertoireShowingMetadataTableView) updateRepertoireMetadata();
    else updateRepertoireClonotypes();
    
  }

  /**
   * Initialized the main information tab pane containing the metadata for the selected cell population and its selectable and filterable clonotypes, if the user selectes one, the repertoire plots
   * that information.
   */
  private void addRepertoireTabPane() {
    // Tab pane to be added
    JFXTabPane tabPane = new JFXTabPane();

    // Metadata tab
    Tab metaDataTab = new Tab("Metadata");
    metaDataTab.setStyle("-fx-pref-width: 300;-fx-pref-height: 40;");

    // Clonotype tab
    Tab clonotypeTab = new Tab("Clonotypes");
    clonotypeTab.setStyle("-fx-pref-width: 310;-fx-pref-height: 40;");

    // Listener selected tab
    tabPane.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
      @Override
      public void changed(ObservableValue<? extends Number> ov, Number oldNumber, Number newNumber) {
        // When the selected index changes
        if (oldNumber != newNumber) {
          Number zero = 1;
          repertoireShowingMetadataTableView = (oldNumber == zero);
          sysom("Metadata tab selected " + repertoireShowingMetadataTableView);
          checkAndUpdateRepertoire();
        }
      }
    });
    // Listen for width changes
    repertoireClonotypeTablePane.widthProperty().addListener((observable, oldValue, newValue) -> _lambda$addRepertoireTabPane$17(tabPane, (ObservableValue) observable, (Number) oldValue, (Number) newValue));

    // Create the header buttons of the clonotype list
    JFXButton chain = new JFXButton("Chain");
    JFXButton sequence = new JFXButton("Sequence");
    JFXButton variable = new JFXButton("Variable");
    JFXButton diversity = new JFXButton("Diversity");
    JFXButton joining = new JFXButton("Joining");
    JFXButton constant = new JFXButton("Constant");
    JFXButton totalRows = new JFXButton("Count");

    addChainButtonAttributes(chain);
    addSequenceButtonAttributes(sequence);
    addButtonAttributes(variable);
    addButtonAttributes(diversity);
    addButtonAttributes(joining);
    addButtonAttributes(constant);
    addButtonAttributes(totalRows);

    // Create a box containing the buttons
    HBox cellBoxA = new HBox(chain, sequence, variable, diversity, joining, constant, totalRows);
    addRowAttributes(cellBoxA);

    // Create a vbox to pair the information together
    VBox repertoireListViewBox = new VBox(cellBoxA, repertoireListView);
    // The height is read at call time. If the pane has not been laid out yet, it is 0, and only
    // the width listener resizes later.
    repertoireListView.setPrefSize(600, repertoireClonotypeTablePane.getHeight());

    // Add data to the tabs
    metaDataTab.setContent(repertoireTableView);
    clonotypeTab.setContent(repertoireListViewBox);

    // Add tabs to the main pane
    tabPane.getTabs().add(metaDataTab);
    tabPane.getTabs().add(clonotypeTab);
    // The initial size copies the pane. Later width changes are handled by the listener registered
    // above.
    tabPane.setPrefSize(repertoireClonotypeTablePane.getWidth(), repertoireClonotypeTablePane.getHeight());

    // Add the main pane containing the metadata and clonotypes to the anchor pane
    repertoireClonotypeTablePane.getChildren().add(tabPane);
    // Both views now live inside the tab pane. The metadata tab is the first tab, so it is marked
    // as the one showing.
    repertoireListViewInitialized = true;
    repertoireTableViewInitialized = true;
    repertoireShowingMetadataTableView = true;
    
  }

  /**
   * Add attriubutes to the box containing the clonotypes
   *
   * @param box the header row box
   */
  private void addRowAttributes(HBox box) {
    box.setMinSize(600, 50);
    box.setStyle("-fx-background-color: #0097a7; -fx-text-fill: white;");
  }

  /**
   * Add attributes to a button
   *
   * @param button the button to style
   */
  private void addButtonAttributes(JFXButton button) {
    button.setMinSize(100, 50);
    button.setButtonType(JFXButton.ButtonType.FLAT);
    button.setTooltip(new Tooltip("No filtering suppported."));
    button.setStyle("-fx-background-color: #0097a7; -fx-text-fill: white;");

  }

  /**
   * Add attributes to a button
   *
   * @param button the button to style
   */
  private void addSequenceButtonAttributes(JFXButton button) {
    button.setMinSize(200, 50);
    button.setMinSize(200, 50);
    // The Sequence header gets a 200-wide minimum and preferred width, twice the 100 used by the
    // other columns.
    button.setPrefSize(200, 50);
    button.setStyle("-fx-background-color: #0097a7; -fx-text-fill: white;");

  }

  /**
   * Add attributes to a button
   *
   * @param button the button to style
   */
  private void addChainButtonAttributes(JFXButton button) {
    // Min, max and preferred sizes are all set to 55 × 50, so the Chain header button keeps a
    // fixed size when the row resizes.
    button.setMaxSize(55, 50);
    button.setMinSize(55, 50);
    button.setPrefSize(55, 50);
    button.setButtonType(JFXButton.ButtonType.FLAT);
    button.setStyle("-fx-background-color: #0097a7; -fx-text-fill: white;");

  }

  /**
   * Add attributes to a button
   *
   * @param button the button to style
   */
  private void addCountButtonAttributes(JFXButton button) {
    button.setMinSize(50, 50);
    button.setButtonType(JFXButton.ButtonType.FLAT);
    button.setStyle("-fx-background-color: #0097a7; -fx-text-fill: white;");

  }

}
