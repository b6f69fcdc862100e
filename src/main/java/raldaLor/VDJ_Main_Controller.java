package raldaLor;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;
import com.treestar.flowjo.core.nodes.PopNode;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import renlelio.ColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Sample;
import renlelio.VDJ_Settings;

import synorex.VDJ_Explorer;
import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;

import org.apache.commons.io.FilenameUtils;
import org.controlsfx.control.table.JFXTableFilter;

public class VDJ_Main_Controller implements Initializable {

	@FXML
	private AnchorPane root;

	@FXML
    private Pane topPane;

    @FXML
    private Pane menuPane;

    @FXML
    private JFXButton menuButtonVDJExplorer;
    
    @FXML
    private HBox menuHBox;
    
    @FXML
    private JFXButton menuButton_Load;

    @FXML
    private JFXButton menuButton_Samples;

    @FXML
    private JFXButton menuButton_Repertoire;

    @FXML
    private JFXButton menuButton_Summary;

    @FXML
    private JFXButton menuButton_Tutorial;

    @FXML
    private JFXButton menuButton_Settings;
    
    @FXML
    private JFXButton menuButton_Exit;
    
    @FXML
    private Pane mainPane;

    @FXML
    private StackPane mainStackPane;

    @FXML
    private BorderPane pane_Load;
    
    @FXML
    private JFXButton loadRunButton_Header;

    @FXML
    private JFXButton loadRunButton_New;

    @FXML
    private JFXButton loadRunButton_Tutorial;

    @FXML
    private JFXButton loadRunButton_Open;
    
    @FXML
    private JFXButton nextStep_LoadSamples;

    @FXML
    private BorderPane pane_Samples;
    
    @FXML
    private JFXButton nextStep_Samples;
    
    @FXML
    private JFXButton addPopButton;
    
    @FXML
    private JFXButton addAllPopulations;

    @FXML
    private JFXButton removeAllPopulations;
    
    @FXML
    private JFXListView<ColorListCell> populationsTableView;
            
    @FXML
    private JFXListView<VDJ_Sample> samplesListView;
    
    @FXML
    private TextField textField;

    @FXML
    private JFXButton populationsAddMeta;
    
    @FXML
    private BorderPane pane_Repertoire;

    @FXML
    private HBox headerRepertoire;

    @FXML
    private JFXComboBox<String> graphTypesList;
    
    @FXML
    private SplitPane repertoireSplitPane;
    
    @FXML
    private Pane repertoireClonotypeTablePane;

    @FXML
    private JFXButton repertoireGraph_Title;

    @FXML
    private JFXButton repertoireGraph_Save;

    @FXML
    private JFXTextField populationsSearchField;

    @FXML
    private HBox populationsActionsHBox;

    @FXML
    private Pane repertoireChart_Pane;
    
    @FXML
    private Pane repertoireChart_Pane_Right;
    
    @FXML
    private SplitPane repertoireGraphSplitPane;
    
    @FXML
    private VBox repertoireClonotypeTableVBox;
    
    @FXML
    private VBox repertoireGraphVBox;
    
    @FXML
    private JFXTextField repertoireTableFilter;

    @FXML
    private JFXButton usage_clonotype;

    @FXML
    private JFXButton usage_variable;

    @FXML
    private JFXButton usage_diversity;

    @FXML
    private JFXButton usage_joining;

    @FXML
    private JFXButton usage_constant;

    @FXML
    private JFXButton usage_cells;

    @FXML
    private VBox repertoireSummary;

    @FXML
    private BorderPane pane_Summary;

    @FXML
    private AnchorPane comparisonChartPane;

    @FXML
    private AnchorPane comparisonChartPane_Right;

    @FXML
    private JFXComboBox<String> comparisonChartList;
    
    @FXML
    private SplitPane comparisonGraphSplitPane;
    
    @FXML
    private JFXButton compareChartTitle;

    @FXML
    private JFXComboBox<String> leftCompareList;

    @FXML
    private JFXComboBox<String> rightCompareList;

    @FXML
    private JFXButton compare_shared_clonotypes;

    @FXML
    private JFXButton compare_Shannon_Divergence;

    @FXML
    private BorderPane pane_Tutorial;
    
    //Variables 
    final KeyCombination keyComb1 = new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN);
    VDJ_Settings settings = null; 
    VDJ_Main_Controller controller = this; 
    ObservableList<VDJ_Cell> cellList = FXCollections.observableArrayList();
    
    /**
     * Cell ID lists stored per PopNode. resetVDJ does not clear this cache.
     */
    HashMap <PopNode, List<String>> cellIDCache = new HashMap<PopNode,List<String>>(); 
    
    //Decide what messages to print and what to run 
    boolean debug = false; 
    boolean debugMVP = true; 
    boolean verbose = false; 

    //Logic booleans 
    boolean initialized = false;
    boolean activeRun = false;
    boolean dataLoaded = false;
    boolean popAssigned = false;
    boolean samplesInitialized = false; 
    boolean populationsInitialized = false;
    boolean repertoireListInitialized = false;
    boolean repertoireBarChartInitialized = false;
    boolean repertoireTableInitialized = false;
    boolean comparisonListsInitialized = false;
    boolean repertoireListViewInitialized = false;
    boolean repertoireTableViewInitialized = false;
    /**
     * Chooses which repertoire view the create-populations button and the summary act on. It is
     * true for the metadata table and false for the clonotype list.
     */
    boolean repertoireShowingMetadataTableView = true;

    //Repertoire ListViews 
    private JFXListView<VDJ_Clonotype> repertoireListView;
    private TableView<VDJ_Cell> repertoireTableView;
    JFXTableFilter metadataTableFilter = null; 
    
    //table Columns
    ObservableMap <String,TableColumn<VDJ_Cell, String>> columns = FXCollections.observableHashMap();
    
    @FXML
    void openVDJ(MouseEvent event) {
    	// Does nothing when java.awt.Desktop is unsupported. If opening the browser fails, a tray
    	// error is shown instead of an exception.
    	if (Desktop.isDesktopSupported()) {
    		String url = "http://www.vendor.example";
    	    try {
    	        Desktop.getDesktop().browse(new URI(url));
    	    } catch (URISyntaxException | IOException ex) {
    	    	DialogLauncher.showNotificationTrayError("Could not open: "+ url); 
    	    }
    	}
    }

    @FXML
    void openLoad(MouseEvent event) {
        showLoadPane();
    }
    
    @FXML
    void createVDJRun(MouseEvent event) {
    	instantiateVDJ(); 
        openSamples(event); 
    }
    
    @FXML
    void loadVDJ(MouseEvent event) {
    	// dataLoaded is set before resetVDJ runs. resetVDJ clears that flag again when a run was
    	// already active, so the Samples pane then behaves as if no data were loaded.
    	boolean loadedVDJ = false; 
        loadedVDJ = openVDJ(); 
        if(loadedVDJ) {
        	dataLoaded = true; 
        	if(activeRun) {
        		//Reset VDJ Settings 
        		resetVDJ();
        		
        	}
        	activeRun = true; 
        	showSamplesPane(); 
        }
        
        /*
         if we are loading data from a previously saved run, we will read the data/metadata in from the file and save a toggle so we know if the program already has data in it 
        1)Toggle loaded data 
        2)goto Step 2 of pipeline 
         */
    }
    
    @FXML
    void saveVDJRun(MouseEvent event) {
    	saveVDJ();
    }
    
    @FXML
    void openSamples(MouseEvent event) {
        showSamplesPane();
    }
    
    @FXML
    void samplesTableDrag(DragEvent event) {
        syso("Drag and Dropped detected in Table");
    }
    
    @FXML
    void addMetadataCSVS(Event event) {
       boolean loadedVDJ = selectMetadataFiles(); 
       if(loadedVDJ) {
    	   createPopulationsCheckList(); 
       }
    }
    
    @FXML
    void addPopulations(Event event) {
    	updateVDJPopulationsListView(); 
    }
    
    @FXML
    void help_LoadSamples(Event event) {
        showSamplesHelp();
    }
    
    @FXML
    void openRepertoire(MouseEvent event) {
    	showRepertoirePane();
    }
    
    @FXML
    void saveRepertoireGraph(MouseEvent event) {
    	showSaveImage();
    }
    
    @FXML
    void saveRepertoireData(MouseEvent event) {
    	showExportData();
    }
    
    @FXML
    void fireCreatePopulations(MouseEvent event) {
        sysom("Clicked create pops "+repertoireShowingMetadataTableView);
        // The action depends on which repertoire view is showing. The metadata table adds
        // populations, while the clonotype list adds clonotypes. The secondary action passes true.
        if(repertoireShowingMetadataTableView) { 
        	if(isSecondary(event)) {
        		//do the secondary pops that will come up
            	sysom("Seconday pops");
        		repertoireAddPopulations(true);
            } else {
            	//do the current create population task 
            	sysom("Primary pops");
            	repertoireAddPopulations();
            }
        } else {
        	if(isSecondary(event)) {
        		//do the secondary clons that will come up
            	sysom("Secondary clonotypes");
        		repertoireAddClonotypes(true);
            } else {
            	//do the current create population task 
            	sysom("Primary clonotypes");
            	repertoireAddClonotypes(false);
            }
        }
    }
    
    /**
     * A right click, or a left click with Control held, counts as the secondary action.
     */
    private boolean isSecondary(MouseEvent event) {
    	return (event.getButton().equals(MouseButton.SECONDARY) || (event.getButton().equals(MouseButton.PRIMARY) && event.isControlDown()));
    }

    @FXML
    void createTopClonotypes(MouseEvent event) {
        if(isSecondary(event)) {
    		//do the secondary clons that will come up
        	sysom("Secondary clonotypes");
    		repertoireAddClonotypes(true);
        } else {
        	//do the current create population task 
        	sysom("Primary clonotypes");
        	// A primary click builds top clonotypes using the current settings threshold. This
        	// needs settings to be non-null, which resetVDJ guarantees.
        	repertoire_CreateTopClonotypes(settings.getClonotypeThreshold());
        }
    }
    
    @FXML
    void help_Repertoire(Event event) {
        showRepertoireHelp();
    }
    
    @FXML
    void selectAllPopulations(Event event) {
        addAllPopulations();
    }
    
    @FXML
    void unselectAllPopulations(Event event) {
        removeAllPopulations();
    }
    
    @FXML
    void openSummary(MouseEvent event) {
        showComparisonPane();
    }
    
    @FXML
    void updateCompareLists(MouseEvent event) {
        syso("updating compare lists");
    }
    
    @FXML
    void summary_clonotypes(MouseEvent event) {
        // These strings must match the entries in graphTypesList exactly, or select changes
        // nothing.
        graphTypesList.getSelectionModel().select("Clonotypes Diversity");
    }
    
    @FXML
    void summary_constant(MouseEvent event) {
        graphTypesList.getSelectionModel().select("Constant Gene Usage");
    }
    
    @FXML
    void summary_diversity(MouseEvent event) {
        graphTypesList.getSelectionModel().select("Diversity Gene Usage");
    }
    
    @FXML
    void summary_joining(MouseEvent event) {
        graphTypesList.getSelectionModel().select("Joining Gene Usage");
    }
    
    @FXML
    void summary_variable(MouseEvent event) {
        graphTypesList.getSelectionModel().select("Variable Gene Usage");
    }

    @FXML
    void openTutorial(MouseEvent event) {
    	VDJ_Utilities.setVisiblePane(mainStackPane,pane_Tutorial);
    }

    @FXML
    void showSaveComparisonImage(MouseEvent event) {
        comparison_showSaveImage();
    }
    
    @FXML
    void showExportComparisonChartData(MouseEvent event) {
        comparison_exportCharts(); 
    }
    
    @FXML
    void openSettings(MouseEvent event) {
    	DialogLauncher.showSettings(root,settings);
        
    }    
    
    @FXML
    void exitButtonClicked(ActionEvent event) {
    	DialogLauncher.showExitDialog(root);
    }
    
    @FXML
    void loadSamples(MouseEvent event) {
        
    }
    
    @FXML
    void selectCBAKitClick(MouseEvent event) {
        
    }



	private void showLoadPane() {
    	VDJ_Utilities.setVisiblePane(mainStackPane,pane_Load);
    }
	
    /**
     * The population lists are built and listeners are attached only on the first show after a
     * reset. Later shows just refresh, so the listeners are not added twice.
     * createPopulationsCheckList runs again when data is loaded. The metadata file chooser opens
     * automatically only once initialize has finished.
     */
    private void showSamplesPane() {
    	VDJ_Utilities.setVisiblePane(mainStackPane,pane_Samples);
        menuButton_Samples.setDisable(false);
        if(!samplesInitialized) {
        	//setup the table view 
        	createPopulationsCheckList(); 
        	addPopulationCheckListListeners(); 
            updateVDJPopulationsListView(); 
            if(dataLoaded) {
            	createPopulationsCheckList(); 
            } else if(initialized) {
                selectMetadataFiles(); 
            }
        } else {
        	populationsTableView.refresh();
        }
    }
    
    /**
     * The Repertoire pane opens only when data is loaded and VDJ_Utilities.getIsOwned accepts the
     * cell list. Otherwise the user gets a message naming the missing step.
     */
    private void showRepertoirePane() {
    	if(dataLoaded && VDJ_Utilities.getIsOwned(cellList)) {
    		VDJ_Utilities.setVisiblePane(mainStackPane,pane_Repertoire);    		
    		VDJ_Utilities.enableHboxButtons(menuHBox);
    		getPopColorMapPopulations();
    		applyRepertoireTableStyling(); 
    		createRepertoireTable();
    		createClonotypeListView(); 
    		updateRepertoireMetadata();
    		if(repertoireShowingMetadataTableView) {
    			updateRepertoireSummaryMetadata();
    		} else {
    			updateRepertoireSummaryClonotype(); 
    		}

    		createRepertoireGraphTypesList();   	
    		// The repertoire tab pane is added only while neither view flag is set. Nothing in
    		// this class ever sets either flag, so the tab pane is added on every visit.
    		if(!repertoireListViewInitialized && !repertoireTableViewInitialized) {
    			addRepertoireTabPane(); 
    		}
    		
    	} else if(dataLoaded) {
			DialogLauncher.showMessageDialog(root, "Assign populations to loaded CSV files.");
    	} else {
			DialogLauncher.showMessageDialog(root, "Load a metadata file and then assign populations.");
		}
    }
    
    private void showComparisonPane() {
    	VDJ_Utilities.setVisiblePane(mainStackPane,pane_Summary);
    	// The comparison lists are filled on every visit, because nothing in this class sets
    	// comparisonListsInitialized.
    	if(!comparisonListsInitialized) {
    		comparison_populateComparisonChartlist(); 
    		getPopColorMapPopulations(); 
    	}
    }
    
   
    /**
     * Returns a new list that holds only the cells whose owned() is true. The master cellList is
     * not changed.
     */
    private ObservableList<VDJ_Cell> cellListFiltered() {
    	syso("CellList size: "+cellList.size());
    	ObservableList<VDJ_Cell> filteredList = FXCollections.observableArrayList();
    	for(VDJ_Cell cell : cellList) {
    		if(cell.owned()) {
    			filteredList.add(cell);
    		}
    	}
    	syso("Filtered size: "+filteredList.size());
    	return filteredList;
    }
    
    private void setFocusListener() {
        // Each time the root regains focus, the population check list is rebuilt.
        root.focusedProperty().addListener((obs, oldVal, newVal) -> {
            focusState(newVal);
        });
    }

    private void focusState(boolean value) {
        if (value) {
            syso("Focus Gained");
            createPopulationsCheckList();
        } else {
            syso("Focus Lost");
        }
    }

    private void syso(String message) {
        if (debug) {
            System.out.println(message);
        }
    }
    
    /**
     * This method prints when debugMVP is on, which it is by default. The other helpers print only
     * when debug is on.
     */
    private void sysom(String message) {
        if (debugMVP) {
            System.out.println(message);
        }
    }

    private void syserr(String message) {
        if (debug) {
            System.err.println(message);
        }
    }

    private void sys(String message) {
        if (debug) {
            System.out.print(message);
        }

    }
    private void sysp(String message) {
        if (debug) {
            System.err.print(message+" ");
        }
    }
    
    /**
     * Runs only when debug is true. It creates test cells, saves them into the plugin folder and
     * then resets, so the test cells never stay in the run.
     */
    private void runTests() {
    	syso("Start running tests");
    	createTestCells(); 
        testSavingCells(); 
        resetVDJ(false); 
       
    	syso("Finished running tests");
    }
    
    private void createTestCells() {
    	String optionalStrings = "dataData"; 
    	// 10000 cells, each with barcode "FirstBarcode_<i>" and the same filler strings.
    	int testCells = 10000; 
    	syso("Start creating cells.");
    	for(int i = 0; i<testCells; i++) {
    		VDJ_Cell cell = new VDJ_Cell("FirstBarcode_"+i, true, optionalStrings, true, 0, optionalStrings, optionalStrings, optionalStrings, optionalStrings, optionalStrings, true, true, optionalStrings, optionalStrings, 0, 0, optionalStrings, optionalStrings, optionalStrings, optionalStrings, true,optionalStrings);
    		cellList.add(cell);
    	}
    	
    	if(cellList.size()<1) {
    		DialogLauncher.showMessageDialog(root, "During testing, cells could not be created to master cell list, contact: techsupport@vendor.example"); 
    	}
    	
    }
    
    private void testSavingCells(){
    	File pluginFolder = new File(VDJ_Explorer.getPluginFolderPath());
    	if(pluginFolder.exists()) {
    		// Any existing test file is deleted first, and the save runs without a confirmation
    		// dialog.
    		File tempSave = new File(pluginFolder,"VDJ_SavedTodayAgain.svdj");
    		if(tempSave.exists()) {
    			tempSave.delete(); 
    		}
    		saveVDJ(tempSave,false); 
    	}
    	syso("Done saving Cells.");
    }
    
    /**
     * initialize calls resetVDJ(false) after instantiateVDJ(false), so the first run starts with
     * activeRun false. initialized is set last, which keeps showSamplesPane from opening the
     * metadata chooser during startup.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        instantiateVDJ(false);
        VDJ_Utilities.setVisiblePane(mainStackPane,pane_Samples);
        
        
        resetVDJ(false); 
        
        if(debug) {
        	runTests(); 
        }
        
        showSamplesPane(); 

        initialized = true; 
    }
    
    private void instantiateVDJ() {
    	instantiateVDJ(true);
    }
    
    /**
     * Resets only when a run is already active, so the first call never shows the reset warning.
     * It clears samplesInitialized so the next showSamplesPane rebuilds the population lists for
     * the new run.
     */
    private void instantiateVDJ(boolean warning) {
    	
    	/*
    	 * Method will make sure that we are creating a new window if current window is in use
    	 */
    	if(activeRun) {
    		resetVDJ(warning);
    	}
        activeRun = true; 
    	
        samplesInitialized = false; //we need to add populations to the new plugin run. 
        repertoireTableInitialized = false;//we're going to be updating this table for the new run. 

    }
	
    private void resetVDJ() {
    	resetVDJ(true);
    }
    
	/**
	 * Clears the cells and the state flags and creates a fresh settings object. cellIDCache,
	 * columns and the repertoire view flags are not cleared here, so they carry over into the next
	 * run.
	 */
	private void resetVDJ(boolean verbose) {
		// this will reset all variables, data, settings, and controls of the UI for a new VDJ run may be done with or without warning 
		
		if(verbose) {
			DialogLauncher.showNotificationTrayWarning("Resetting VDJ run!");
		}
		
		activeRun = false; 
    	cellList.clear();
		settings = new VDJ_Settings();
        //reset other members 
        dataLoaded=false;
        popAssigned=false;
        samplesInitialized = false; 
        repertoireTableInitialized = false; 
        populationsInitialized = false; 
        repertoireListInitialized = false; 
        repertoireTableInitialized = false; 
        comparisonListsInitialized = false; 
	}
	
	public void closeVDJ() {
		DialogLauncher.showExitDialog(root);

	}

	private boolean saveVDJ() {
		
		File desktopDirectory = JFX_Utilities.getDesktopFile(); 
		File selectedFile = null; 
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save VDJ Run");
		// Set extension filter
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("SVDJ", "*.svdj"));
		fileChooser.setInitialDirectory(desktopDirectory);
		// Show save file dialog
		selectedFile = fileChooser.showSaveDialog(null);
		// A cancelled dialog returns null. The method then stops without writing anything and
		// reports false.
		if(selectedFile == null) {
			return false;
		}

		String fileExtension = "svdj"; 
		// Appends ".svdj" when the chosen name has any other extension or none. For example,
		// "run.txt" becomes "run.txt.svdj" and "run" becomes "run.svdj". "Run.SVDJ" is kept as it
		// is.
		if(!FilenameUtils.getExtension(selectedFile.getName()).equalsIgnoreCase(fileExtension)) {
			selectedFile = new File(selectedFile.toString() + "." +fileExtension);
		}
		
		return saveVDJ(selectedFile);
	}
	
	private boolean saveVDJ(File selectedFile) {
		return saveVDJ(selectedFile,true); 
	}
	
	/**
	 * Writes the cells as a single serialized ArrayList inside a gzip stream. openVDJ reads back
	 * this same layout, so the two must change together. An empty cell list still produces a valid
	 * file that holds an empty list.
	 */
	private boolean saveVDJ(File selectedFile, boolean verbose) {
		
		//Copy items over to the tmp list
		List<VDJ_Cell> tmpList = new ArrayList<VDJ_Cell>(); 
		cellList.forEach(cell -> {
			tmpList.add(cell);
		});
		
		//Write items out to the file
		
		try {
			try (FileOutputStream fileOut = new FileOutputStream(selectedFile);
					GZIPOutputStream gz = new GZIPOutputStream(fileOut);																
					ObjectOutputStream out = new ObjectOutputStream(gz)) {

				out.writeObject(tmpList);				
				out.close();
			}
			
			if(verbose) {
				DialogLauncher.showMessageDialog(root, "Saved VDJ Run to "+ selectedFile.getAbsolutePath());
			}
			return true;
		} catch (FileNotFoundException e) {
			DialogLauncher.showNotificationTrayError("Could not create a file named " + selectedFile.getAbsolutePath()
					+ ", check permissions or change location.");
		} catch (IOException e) {
			DialogLauncher.showNotificationTrayError("Could not save VDJ file to file system.");
		}			

		return false; 
	}
	
	/**
	 * Starts the chooser in the plugin folder when that folder exists, and otherwise on the
	 * desktop. Returns false when the user cancels.
	 */
	private boolean openVDJ() {
		File flowJoDirectory = new File(VDJ_Explorer.getPluginFolderPath()); 
		
		if(flowJoDirectory.exists()) {
			syso(flowJoDirectory.getAbsolutePath());
		}else {
			//the desktop serves as default 
			flowJoDirectory = JFX_Utilities.getDesktopFile();
			syso("Could not get plugin folder, got Desktop instead.");
		}
		
		File selectedFile = null; 
		
		//Use FileChooser for getting one file path 
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open Resource File");
		fileChooser.setInitialFileName("VDJ_Analysis.svdj");
		// Set extension filter
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("SVDJ", "*.svdj"));
		fileChooser.setInitialDirectory(flowJoDirectory);
		// Show open file dialog
		selectedFile = fileChooser.showOpenDialog(null);
		if(selectedFile == null) {
			return false;
		}

		return openVDJ(selectedFile);
	}
	
	private boolean openVDJ(File selectedFile) {
		return openVDJ(selectedFile,true); 
	}
	
	private boolean openVDJ(File selectedFile, boolean verbose) {
		List<VDJ_Cell> tmpList = new ArrayList<VDJ_Cell>();
		
		try {
			try (FileInputStream fileIn = new FileInputStream(selectedFile);
					InputStream gzipStream = new GZIPInputStream(fileIn);
							
					ObjectInputStream in = new ObjectInputStream(gzipStream) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							// Every class named in the stream passes this check before it is
							// loaded, so a file holding other types fails with
							// InvalidClassException. That exception lands in the IOException
							// branch below.
							if (!isSavedRunClass(desc.getName())) {
								throw new InvalidClassException(desc.getName(), "Unexpected class in VDJ run file");
							}
							return super.resolveClass(desc);
						}
					}) {

					// The file must hold exactly one object, the List that saveVDJ writes. A file
					// whose top object is not a List throws ClassCastException, which neither
					// catch below handles.
					tmpList = (List<VDJ_Cell>)in.readObject();					
					gzipStream.close();
					in.close();
					fileIn.close();
			}
			
			//add tmp list to cell list 
			cellList.clear();
			for(VDJ_Cell cell : tmpList) {
				cellList.add(cell);
			}
			
			if(verbose) {
				syso("Loaded: "+cellList.size());
				DialogLauncher.showNotificationTraySuccess("Loaded " + tmpList.size()+ " to " + cellList.size() + " from " + selectedFile.getName());
			}
	
			return true;
		} catch (FileNotFoundException e) {
			DialogLauncher.showNotificationTrayError("Could not open metadata: "+selectedFile.getName());
		} catch (IOException | ClassNotFoundException e) {
			DialogLauncher.showNotificationTrayError("Could not open metadata: "+selectedFile.getName());
		}
		
		return false; 
		
	}
	
	/**
	 * Allow-list for classes read back from a saved run. Array descriptors such as
	 * "[Ljava.util.ArrayList;" lose their leading "[" marks and the "L...;" wrapper before the
	 * check. Example: "[[Lpkg.X;" becomes "pkg.X". A single remaining letter is a primitive array
	 * element such as "I", and it is accepted.
	 */
	private static boolean isSavedRunClass(String className) {
		String name = className;
		while (name.startsWith("[")) {
			name = name.substring(1);
		}
		if (name.startsWith("L") && name.endsWith(";")) {
			name = name.substring(1, name.length() - 1);
		} else if (name.length() == 1) {
			return true;
		}
		// Only JDK types and types in the same package as VDJ_Cell may be resolved. Any field type
		// a saved cell needs must live in one of these two places, or old files will no longer
		// open.
		return name.startsWith("java.") || name.startsWith(VDJ_Cell.class.getPackage().getName() + ".");
	}
}
