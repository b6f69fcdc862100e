/*
 * Runs the VDJ analysis window as a JavaFX controller. Contig rows from CSV files, or a
 * gzip-compressed saved run, fill the shared cellList. Populations switched on in the Samples pane
 * mark matching cells as owned, using cell IDs exported from the workspace and cached per
 * population. Owned cells then feed the repertoire table, the clonotype list built by
 * getClonotypes, the stacked bar charts and the comparison doughnut charts. Boolean flags record
 * which panes were already built, so a later visit refills a pane rather than rebuilding it, and
 * resetVDJ clears most of them for a new run. Repertoire selections go back to the workspace as a
 * merged two-column CSV plus a range gate.
 */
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
import au.com.bytecode.opencsv.CSVWriter;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTabPane;
import com.sun.javafx.charts.Legend;
import com.treestar.flowjo.application.engine.EngineRequestElement;
import com.treestar.flowjo.application.workspace.Workspace;
import com.treestar.flowjo.core.CSVSample;
import com.treestar.flowjo.core.DemoModeException;
import com.treestar.flowjo.core.GParameter;
import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.ParameterList;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.SampleList;
import com.treestar.flowjo.core.gates.RangeGate;
import com.treestar.flowjo.core.nodes.AppNode;
import com.treestar.flowjo.core.nodes.SampleNode;
import com.treestar.flowjo.engine.Query;
import com.treestar.flowjo.engine.SimpleQueryCallback;
import com.treestar.flowjo.engine.utility.ExternalPopulationAlgorithmUtility;
import com.treestar.lib.data.Range;
import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;
import com.treestar.lib.fjml.types.enumerations.LineWeight;
import com.treestar.lib.parsing.interpreter.CSVReader;
import com.treestar.lib.xml.SElement;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import eu.hansolo.fx.radialchart.ChartDataRadial;
import eu.hansolo.fx.radialchart.RadialChart;
import eu.hansolo.fx.sunburstchart.ChartData;
import eu.hansolo.fx.sunburstchart.SunburstChart;
import eu.hansolo.fx.sunburstchart.SunburstChartBuilder;
import eu.hansolo.fx.sunburstchart.TextOrientation;
import eu.hansolo.fx.sunburstchart.VisibleData;
import eu.hansolo.fx.sunburstchart.events.TreeNodeEvent;
import eu.hansolo.fx.sunburstchart.tree.TreeNode;
import galvebex.ComparatorVDJClonotypeTotalRows;
import galvebex.JSD;
import java.awt.image.RenderedImage;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.FilteredList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.util.Callback;
import javax.imageio.ImageIO;
import org.controlsfx.control.table.ColumnFilter;
import org.controlsfx.control.table.FilterPanel;
import renlelio.DoughnutChart;
import renlelio.JFXColorListCell;
import renlelio.VDJ_Chain;
import renlelio.VDJ_Clonotype_ListCell;
import renlelio.VDJ_Population;
import renlelio.VDJ_Sample_ListCell;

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
    
    /**
     * Holds one ColorListCell per workspace population. Switching an item's on property assigns or
     * releases cells through the listeners added in addVDJ_PopulationPropertyListeners. Its items
     * are a FilteredList driven by populationsSearchField, so getItems returns only the matching
     * populations.
     */
    @FXML
    private JFXListView<ColorListCell> populationsTableView;
            
    /**
     * Holds one VDJ_Sample per loaded CSV file. createPopulationsCheckList rebuilds it from
     * cellList with the owned-row count and the file's total row count.
     */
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

    /**
     * Lists the repertoire chart types. Its selected-index listener, added in
     * createRepertoireGraphTypesList, redraws the chart, and the summary_ handlers select entries
     * by their exact text.
     */
    @FXML
    private JFXComboBox<String> graphTypesList;
    
    @FXML
    private SplitPane repertoireSplitPane;
    
    /**
     * Hosts the tab pane added by addRepertoireTabPane. Its width listener keeps the tab pane as
     * wide as this pane.
     */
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

    /**
     * Holds the current stacked bar chart as its first child; getRepertoireStackedChartData reads
     * child 0 back as the chart when exporting.
     */
    @FXML
    private Pane repertoireChart_Pane;
    
    /**
     * Receives the colour-picker palette built by showGraphEditDecorations.
     */
    @FXML
    private Pane repertoireChart_Pane_Right;
    
    /**
     * The first divider position of this split pane decides whether the palette on the right is
     * visible, as read and set by showGraphEditDecorations.
     */
    @FXML
    private SplitPane repertoireGraphSplitPane;
    
    @FXML
    private VBox repertoireClonotypeTableVBox;
    
    /**
     * This box is snapshotted into the PNG written by getImageRepertoireChart, so the image covers
     * the box at its current size.
     */
    @FXML
    private VBox repertoireGraphVBox;
    
    /**
     * Text typed here filters the clonotype list through filterClonotypeList. setRepertoireFilter
     * and clearRepertoirefilter change it from outside this class.
     */
    @FXML
    private JFXTextField repertoireTableFilter;

    /**
     * The six usage_ buttons act as labels for the distinct-value counts written by
     * updateRepertoireSummaryMetadata and updateRepertoireSummaryClonotype.
     */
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

    /**
     * toggleChartPane swaps this summary box with repertoireChart_Pane by changing visibility.
     */
    @FXML
    private VBox repertoireSummary;

    @FXML
    private BorderPane pane_Summary;

    /**
     * Holds the comparison charts. The doughnut helpers expect a ScrollPane child whose content is
     * a TilePane of DoughnutChart nodes, and the image helpers snapshot this pane.
     */
    @FXML
    private AnchorPane comparisonChartPane;

    /**
     * Receives the colour palette built by comparison_showGraphEditDecorations.
     */
    @FXML
    private AnchorPane comparisonChartPane_Right;

    /**
     * Lists the comparison chart types; selecting an entry draws that chart through
     * comparisonChartSelected.
     */
    @FXML
    private JFXComboBox<String> comparisonChartList;
    
    /**
     * Splits the comparison charts from the palette; comparison_showGraphEditDecorations moves its
     * divider.
     */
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
    /**
     * resetVDJ replaces this with a fresh VDJ_Settings each time, so the clonotype threshold,
     * default colours, population colour map and run name start again from the constructor's
     * values for a new run.
     */
    VDJ_Settings settings = null; 
    /**
     * Self reference handed to each VDJ_Clonotype_ListCell made by the clonotype list's cell
     * factory, because inside that anonymous Callback the word this names the callback, not the
     * controller.
     */
    VDJ_Main_Controller controller = this; 
    /**
     * Master list of every decoded cell, including cells owned by no switched-on population.
     * cellListFiltered derives the owned subset on each call, while saveVDJ writes the whole
     * content and openVDJ replaces it.
     */
    ObservableList<VDJ_Cell> cellList = FXCollections.observableArrayList();
    
    /**
     * Maps each population node to its cell IDs, filled by readCellIDs, so toggling a population
     * again skips the workspace export. No method in this class removes entries, and resetVDJ
     * leaves the map as it is.
     */
    HashMap <PopNode, List<String>> cellIDCache = new HashMap<PopNode,List<String>>(); 
    
    //Decide what messages to print and what to run 
    boolean debug = false; 
    /**
     * Unlike debug, this starts as true, so sysom messages reach standard output in normal runs.
     */
    boolean debugMVP = true; 
    /**
     * Read by check10XHeader and decodeCSV_10X; while it is false their per-file notifications
     * stay silent. resetVDJ, the save and open overloads and repertoireAddPopulations take a
     * parameter of the same name that hides this field.
     */
    boolean verbose = false; 

    //Logic booleans 
    boolean initialized = false;
    /**
     * Set once a run has been created or loaded. instantiateVDJ resets the previous run before
     * starting another while this is set.
     */
    boolean activeRun = false;
    /**
     * True once cells are in cellList from a CSV file or a saved run. showRepertoirePane uses it
     * to pick its message when no cell is owned yet.
     */
    boolean dataLoaded = false;
    /**
     * Set by mergePopulation when at least one cell matched a population.
     */
    boolean popAssigned = false;
    /**
     * Lets showSamplesPane build the population list and its listeners on the first visit only.
     * checkCellListCount clears it when no cell is owned, so the next visit rebuilds them.
     */
    boolean samplesInitialized = false; 
    boolean populationsInitialized = false;
    boolean repertoireListInitialized = false;
    boolean repertoireBarChartInitialized = false;
    boolean repertoireTableInitialized = false;
    boolean comparisonListsInitialized = false;
    /**
     * Together with the table flag below, this keeps addRepertoireTabPane from adding a second tab
     * pane on later visits.
     */
    boolean repertoireListViewInitialized = false;
    boolean repertoireTableViewInitialized = false;
    /**
     * True while the Metadata tab is showing. Chart data, summaries and the create-population
     * handlers pick table rows or clonotypes according to this flag.
     */
    boolean repertoireShowingMetadataTableView = true;

    //Repertoire ListViews 
    private JFXListView<VDJ_Clonotype> repertoireListView;
    /**
     * Created lazily by createRepertoireTable and then reused; updateRepertoireMetadata sets its
     * items to the owned cells.
     */
    private TableView<VDJ_Cell> repertoireTableView;
    /**
     * Recreated each time updateRepertoireMetadata refills the table, which discards earlier
     * column filter choices. setMetadataTableColumnFilter and getColumnFiltersString read it.
     */
    JFXTableFilter metadataTableFilter = null; 
    
    //table Columns
    ObservableMap <String,TableColumn<VDJ_Cell, String>> columns = FXCollections.observableHashMap();
    
    /**
     * Opens a fixed web page in the system browser when java.awt.Desktop is supported. URI, I/O
     * and unsupported-operation failures become a tray error; without desktop support the handler
     * does nothing.
     */
    @FXML
    void openVDJ(MouseEvent event) {
    	if (Desktop.isDesktopSupported()) {
    		String url = "http://www.vendor.example";
    	    try {
    	        Desktop.getDesktop().browse(new URI(url));
    	    } catch (URISyntaxException | IOException | UnsupportedOperationException ex) {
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
    	// instantiateVDJ resets any active run, with a warning, before the Samples pane is shown.
    	instantiateVDJ(); 
        openSamples(event); 
    }
    
    @FXML
    void loadVDJ(MouseEvent event) {
    	// When a run was already active it is reset, keeping the cells just opened.
    	boolean loadedVDJ = false; 
        // openVDJ replaces cellList with the file's cells only when reading succeeds. On cancel or
        // error cellList keeps its earlier content and nothing below runs.
        loadedVDJ = openVDJ(); 
        if(loadedVDJ) {
        	if(activeRun) {
        		//Reset VDJ Settings 
        		List<VDJ_Cell> opened = new ArrayList<>(cellList);
        		resetVDJ();
        		cellList.setAll(opened);
        	}
        	dataLoaded = true; 
        	activeRun = true; 
        	// Enables the later menu buttons when the loaded cells already carry owned flags from
        	// the saved run.
        	checkCellListCount();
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
       // On success the sample list is rebuilt and the populations already switched on are merged
       // again, so the new file's cells get their owners without toggling each population.
       boolean loadedVDJ = selectMetadataFiles(); 
       if(loadedVDJ) {
    	   createPopulationsCheckList(); 
    	   checkSelectedPopulations();
       }
    }
    
    @FXML
    void addPopulations(Event event) {
    	// Rebuilds the population list from the workspace. Items already shown keep their on state
    	// because the new list starts from the current items.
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
        // The visible tab decides the source: table rows become populations on the Metadata tab,
        // and selected clonotypes on the Clonotypes tab. A secondary click opens the export dialog
        // instead of acting at once.
        sysom("Clicked create pops "+repertoireShowingMetadataTableView);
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
    
    private boolean isSecondary(MouseEvent event) {
    	// A right click, or a left click with Control held, counts as secondary; any other click,
    	// such as a middle click, counts as primary.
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
        	// A primary click creates one population per clonotype-and-population pair for the
        	// first getClonotypeThreshold clonotypes in list order.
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
        // Selecting the entry fires the selected-index listener from
        // createRepertoireGraphTypesList, which draws the matching chart; the text must equal the
        // list entry exactly.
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
    	// Only switches the visible pane; no run state changes.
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
    	// Hands over the current settings object, which resetVDJ replaces for each new run.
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
	
    private void showSamplesPane() {
    	VDJ_Utilities.setVisiblePane(mainStackPane,pane_Samples);
        // Enabled here explicitly, since checkCellListCount passes this button to
        // disableHboxButtons when no cell is owned.
        menuButton_Samples.setDisable(false);
        // The first visit builds the sample list, its context menu and the population list; later
        // visits only redraw the population cells.
        if(!samplesInitialized) {
        	//setup the table view 
        	createPopulationsCheckList(); 
        	// Attached once, under the samplesInitialized guard, so the context menu is not
        	// rebuilt on each visit.
        	addPopulationCheckListListeners(); 
            updateVDJPopulationsListView(); 
            if(dataLoaded) {
            	createPopulationsCheckList(); 
            } else if(initialized) {
                // The CSV chooser opens only after initialize has finished. During startup
                // initialized is still false, so no dialog appears before the window does.
                selectMetadataFiles(); 
            }
            samplesInitialized = true;
        } else {
        	populationsTableView.refresh();
        }
    }
    
    private void showRepertoirePane() {
    	// The pane opens only when at least one cell is owned; otherwise a message tells whether
    	// the CSV files or the population assignments are missing.
    	if(dataLoaded && VDJ_Utilities.getIsOwned(cellList)) {
    		VDJ_Utilities.setVisiblePane(mainStackPane,pane_Repertoire);    		
    		VDJ_Utilities.enableHboxButtons(menuHBox);
    		// Colours are collected first because the charts and the palette read
    		// settings.getPopColorMap.
    		updatePopColorMap();
    		applyRepertoireTableStyling(); 
    		// Creates the table on the first visit and refills its columns and rows on every
    		// visit.
    		createRepertoireTable();
    		// Rebuilds clonotypes from the currently owned cells, so switching populations on or
    		// off changes the list on the next visit.
    		createClonotypeListView(); 
    		updateRepertoireMetadata();
    		if(repertoireShowingMetadataTableView) {
    			updateRepertoireSummaryMetadata();
    		} else {
    			updateRepertoireSummaryClonotype(); 
    		}

    		// Resets the chart choice to Repertoire Summary and sets the chart title.
    		createRepertoireGraphTypesList();   	
    		// The repertoire tab pane is added only while neither view flag is set, on the first
    		// visit. Later visits refill the same views inside it.
    		if(!repertoireListViewInitialized && !repertoireTableViewInitialized) {
    			// The tab pane places repertoireTableView and repertoireListView into its tabs,
    			// which is why the create calls above must run first.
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
    	if(!comparisonListsInitialized) {
    		// Filling the list selects its first entry, whose listener draws the first comparison
    		// chart from the clonotypes held in repertoireListView.
    		comparison_populateComparisonChartlist(); 
    		updatePopColorMap(); 
    	}
    }
    
   
    /**
     * Builds a new list on every call by scanning the whole cellList for owned cells. A caller
     * that calls it twice in a row, such as updateRepertoireMetadata, scans twice.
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
    
    /**
     * Rebuilds the sample list whenever the root pane gains focus; losing focus only logs.
     */
    private void setFocusListener() {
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

    /**
     * Logging helpers: syso, syserr, sys and sysp print only when debug is set, while sysom prints
     * when debugMVP is set.
     */
    private void syso(String message) {
        if (debug) {
            System.out.println(message);
        }
    }
    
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
    /**
     * Writes to standard error with a trailing space, so successive calls stay on one line.
     */
    private void sysp(String message) {
        if (debug) {
            System.err.print(message+" ");
        }
    }
    
    /**
     * Runs only when debug is set: it fills cellList with test cells, saves them without a dialog
     * and resets the run.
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
    	int testCells = 10000; 
    	syso("Start creating cells.");
    	for(int i = 0; i<testCells; i++) {
    		// Barcodes FirstBarcode_0 to FirstBarcode_9999 keep the test cells distinct; all other
    		// text fields share one placeholder string and the counts are zero.
    		VDJ_Cell cell = new VDJ_Cell("FirstBarcode_"+i, true, optionalStrings, true, 0, optionalStrings, optionalStrings, optionalStrings, optionalStrings, optionalStrings, true, true, optionalStrings, optionalStrings, 0, 0, optionalStrings, optionalStrings, optionalStrings, optionalStrings, true,optionalStrings);
    		cellList.add(cell);
    	}
    	
    	if(cellList.size()<1) {
    		DialogLauncher.showMessageDialog(root, "During testing, cells could not be created to master cell list, contact: techsupport@vendor.example"); 
    	}
    	
    }
    
    private void testSavingCells(){
    	// The test file goes into the plugin folder; when that folder does not exist nothing is
    	// written.
    	File pluginFolder = new File(VDJ_Explorer.getPluginFolderPath());
    	if(pluginFolder.exists()) {
    		File tempSave = new File(pluginFolder,"VDJ_SavedTodayAgain.svdj");
    		if(tempSave.exists()) {
    			// Removed first so the save writes a fresh file rather than leaving an earlier one
    			// in place.
    			tempSave.delete(); 
    		}
    		// Passing false suppresses the saved-run message.
    		saveVDJ(tempSave,false); 
    	}
    	syso("Done saving Cells.");
    }
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Sets activeRun without a warning; since activeRun is still false, nothing is reset at
        // this point.
        instantiateVDJ(false);
        VDJ_Utilities.setVisiblePane(mainStackPane,pane_Samples);
        
        
        // Clears the run started above and installs fresh settings, so activeRun ends false until
        // data is loaded or a run is created.
        resetVDJ(false); 
        
        if(debug) {
        	runTests(); 
        }
        
        // Builds the sample and population lists while initialized is still false, so no CSV
        // chooser opens at startup.
        showSamplesPane(); 

        // Set last, so a later rebuild of the Samples pane, after samplesInitialized has been
        // cleared, may open the CSV chooser when no data is loaded.
        initialized = true; 
    }
    
    private void instantiateVDJ() {
    	instantiateVDJ(true);
    }
    
    /**
     * With an active run the previous run is reset first, with a tray warning when asked. The new
     * run clears samplesInitialized and repertoireTableInitialized so the Samples pane rebuilds on
     * its next visit.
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
	 * Clears the cells, switches the populations off, clears the state flags and creates a fresh
	 * settings object. cellIDCache,
	 * columns and the repertoire view flags are not cleared here, so they carry over into the next
	 * run.
	 */
	private void resetVDJ(boolean verbose) {
		// this will reset all variables, data, settings, and controls of the UI for a new VDJ run may be done with or without warning 
		
		if(verbose) {
			DialogLauncher.showNotificationTrayWarning("Resetting VDJ run!");
		}
		
		// activeRun is cleared first; loadVDJ and instantiateVDJ set it again after the reset
		// returns.
		activeRun = false; 
    	cellList.clear();
    	// Switching items that are on to off runs each item's listener. With cellList already
    	// empty no cell changes, though a population missing from cellIDCache is still exported
    	// from the workspace first.
    	removeAllPopulations();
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
		// Shows the same exit dialog as the Exit menu button.
		DialogLauncher.showExitDialog(root);

	}

	/**
	 * Asks for a target file on the desktop and adds the .svdj extension when it is missing;
	 * cancelling returns false without writing anything.
	 */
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
		if(selectedFile == null) {
			return false;
		}

		String fileExtension = "svdj"; 
		// For example run becomes run.svdj, while run.SVDJ is kept as it is because the check
		// ignores case.
		if(!FilenameUtils.getExtension(selectedFile.getName()).equalsIgnoreCase(fileExtension)) {
			selectedFile = new File(selectedFile.toString() + "." +fileExtension);
		}
		
		return saveVDJ(selectedFile);
	}
	
	private boolean saveVDJ(File selectedFile) {
		return saveVDJ(selectedFile,true); 
	}
	
	private boolean saveVDJ(File selectedFile, boolean verbose) {
		
		//Copy items over to the tmp list
		List<VDJ_Cell> tmpList = new ArrayList<VDJ_Cell>(); 
		// The stream receives a plain ArrayList holding the same cell objects, which is the List
		// type openVDJ casts the read object back to.
		cellList.forEach(cell -> {
			tmpList.add(cell);
		});
		
		//Write items out to the file
		
		try {
			// The streams nest file, gzip and object output. Try-with-resources closes them
			// innermost first, so the gzip stream finishes its data before the file closes.
			try (FileOutputStream fileOut = new FileOutputStream(selectedFile);
					GZIPOutputStream gz = new GZIPOutputStream(fileOut);																
					ObjectOutputStream out = new ObjectOutputStream(gz)) {

				// Only this one object is written: the file holds cellList's cells, not the
				// settings or the population list.
				out.writeObject(tmpList);				
				out.close();
			}
			
			if(verbose) {
				DialogLauncher.showMessageDialog(root, "Saved VDJ Run to "+ selectedFile.getAbsolutePath());
			}
			return true;
		} catch (FileNotFoundException e) {
			// A FileNotFoundException here means the file could not be created, for example in a
			// folder without write permission.
			DialogLauncher.showNotificationTrayError("Could not create a file named " + selectedFile.getAbsolutePath()
					+ ", check permissions or change location.");
		} catch (IOException e) {
			DialogLauncher.showNotificationTrayError("Could not save VDJ file to file system.");
		}			

		return false; 
	}
	
	private boolean openVDJ() {
		// Starts the chooser in the plugin folder, falling back to the desktop when that folder
		// does not exist.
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
	
	/**
	 * Reads one gzip-compressed object stream and casts its object to a list of cells. cellList is
	 * cleared only after the read succeeds, so any failure leaves the current cells untouched and
	 * returns false.
	 */
	private boolean openVDJ(File selectedFile, boolean verbose) {
		List<VDJ_Cell> tmpList = new ArrayList<VDJ_Cell>();
		
		try {
			try (FileInputStream fileIn = new FileInputStream(selectedFile);
					InputStream gzipStream = new GZIPInputStream(fileIn);
							
					ObjectInputStream in = new ObjectInputStream(gzipStream) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							// Each class named in the stream, including list and array types,
							// passes through isSavedRunClass before it is loaded. A refused name
							// raises InvalidClassException, an IOException that the handler below
							// reports.
							if (!isSavedRunClass(desc.getName())) {
								throw new InvalidClassException(desc.getName(), "Unexpected class in VDJ run file");
							}
							return super.resolveClass(desc);
						}
					}) {

					// The unchecked cast does not look inside the list; elements meet the VDJ_Cell
					// type only when the loop below reads them.
					tmpList = (List<VDJ_Cell>)in.readObject();					
					gzipStream.close();
					in.close();
					fileIn.close();
			}
			
			//add tmp list to cell list 
			cellList.clear();
			// The existing cellList object is refilled rather than replaced, so code holding a
			// reference to it sees the loaded cells.
			for(VDJ_Cell cell : tmpList) {
				cellList.add(cell);
			}
			
			if(verbose) {
				syso("Loaded: "+cellList.size());
				// Both counts match here, since cellList was cleared before the copy.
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
		return name.startsWith("java.") || name.startsWith(VDJ_Cell.class.getPackage().getName() + ".");
	}


    /**
     * Maps each expected contig column to its index. Every entry starts at -1, so a missing column
     * stays -1. The switch compares names exactly and case-sensitively, and when a name appears
     * twice the later column wins. For example a header barcode,is_cell,contig_id gives barcode 0,
     * is_cell 1, contig_id 2 and -1 for every other key.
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

                // Unknown columns are ignored, so extra columns in the file do no harm.
                default:
                    
                break;
            }
        }
        return headerIndexes;
    }

    /**
     * Returns true when the header is unusable, meaning some required column is still -1;
     * VDJ_Gated alone may be missing. The warning names the first missing column found in hash
     * order and appears only when the verbose field is set.
     */
    private boolean check10XHeader(HashMap <String, Integer> headerIndexes, File metadataCSV) {
        for(String columnKey : headerIndexes.keySet()) {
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
     * Decodes each chosen file on its own, so a bad file is skipped with a warning while the
     * others still load. When at least one file loads, the sample and population controls are
     * enabled and brought to the front.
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
        if(loadedAtLeastOne) {
            samplesListView.setDisable(false);
            samplesListView.toFront();
            populationsTableView.setDisable(false);
            populationsTableView.toFront();
            addPopButton.setDisable(false);
            addAllPopulations.setDisable(false);
            removeAllPopulations.setDisable(false);
            populationsSearchField.setDisable(false);
            // Marks the Samples pane as built, so showSamplesPane refreshes it instead of
            // rebuilding it and opening the chooser again.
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
        // Reads just the first row to look for a barcode column, so files of another layout are
        // rejected before the whole file is parsed.
        if(!checkVDJHeader(metadataCSV)) {
            return false;
        }

        // Loads every row into memory; null means the file could not be read.
        parsedRows = readCSV(metadataCSV);
        if(parsedRows == null) {
            return false;
        }
        String[] header = parsedRows.get(0);
        HashMap <String, Integer> headerIndexes = initiate10XHeader(header);
        // Barcodes known before this file, used to tell new barcodes from ones already loaded.
        List<String> currentBarcodes = new ArrayList();
        cellList.forEach(cell -> {
            currentBarcodes.add(cell.barcodeID());
        });
        // Runs after the snapshot but before any row is read, so a missing column leaves cellList
        // unchanged.
        if(check10XHeader(headerIndexes, metadataCSV)) {
            return false;
        }
        Map<String, VDJ_Chain> chainMap = new HashMap();

        int cellsAdded = 0;
        for(int i = 1; i < parsedRows.size(); i++) {
            String[] currentRow = parsedRows.get(i);
            VDJ_Cell cell = null;
            // Columns are read by index through the header map. A row shorter than the header, or
            // a non-numeric length, reads or umis value, throws and stops decoding the whole file,
            // because nothing in this method catches it.
            String barcode = currentRow[headerIndexes.get("barcode")];
            // Boolean.parseBoolean gives true only for the text true in any case, so values such
            // as 1 or yes count as false.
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
            int reads = Integer.parseInt(currentRow[headerIndexes.get("reads")]);
            int umis = Integer.parseInt(currentRow[headerIndexes.get("umis")]);
            String clonotypeID = currentRow[headerIndexes.get("raw_clonotype_id")];
            // For example clonotype12 becomes 12, which also keys chainMap below and matches
            // cell.rawClonotypeID later.
            clonotypeID =  clonotypeID.replace("clonotype", "");
            String concensusID = currentRow[headerIndexes.get("raw_consensus_id")];
            
            if(headerIndexes.get("VDJ_Gated") != -1) {
                // VDJ_Gated is read as an int only when that column exists; otherwise the
                // constructor without it is used.
                int vdj_gated = Integer.parseInt(currentRow[headerIndexes.get("VDJ_Gated")]);
                cell = new VDJ_Cell(barcode, isCell, contig, highConfidence, length, chain, vRegion, dRegion, jRegion, cRegion, fullLength, productive, cdr3_nt, cdr3, reads, umis, clonotypeID, concensusID, vdj_gated, metadataCSV.getAbsolutePath(), metadataCSV.getName());
                // Counts every decoded row, including rows that letCellPass rejects below, so the
                // success message reports rows read rather than cells kept.
                cellsAdded++;
            } else {
                cell = new VDJ_Cell(barcode, isCell, contig, highConfidence, length, chain, vRegion, dRegion, jRegion, cRegion, fullLength, productive, cdr3_nt, cdr3, reads, umis, clonotypeID, concensusID, metadataCSV.getAbsolutePath(), metadataCSV.getName());
                cellsAdded++;
            }
            syso("Set Barcode: " + barcode + " " + chain + " " + cdr3 + " " + clonotypeID);
            
            // Rows that fail the filter are dropped before they reach cellList or chainMap.
            if(letCellPass(cell)) {
                if(!currentBarcodes.contains(barcode)) {
                    syso("Added");
                    cellList.add(cell);
                } else {
                    // For a barcode that is already known, the new cell replaces the old ones of that
                    // barcode. The barcode then counts as new, so its other rows in this file are added.
                    cellList.removeIf(known -> known.barcodeID().equals(barcode));
                    currentBarcodes.removeIf(barcode::equals);
                    cellList.add(cell);
                }
                // Rows are aggregated when they carry a clonotype ID or a CDR3. For each clonotype
                // ID the first heavy-chain CDR3 fills sequence A and the first light-chain CDR3
                // fills sequence B. For example a heavy row with CDR3 X and a light row with CDR3
                // Y under the same ID give one VDJ_Chain with A set to X and B set to Y.
                if(!VDJ_Utilities.isVDJ_10X_NONE(clonotypeID) || !VDJ_Utilities.isVDJ_10X_NONE(cdr3)) {
                    VDJ_Chain vdjChain = null;
                    if(!chainMap.containsKey(clonotypeID)){
                        vdjChain = new VDJ_Chain(metadataCSV.getName(), clonotypeID);
                        if(VDJ_Utilities.isHeavyChain(chain)) {
                            vdjChain.setSequenceA(cdr3);
                        } else if(VDJ_Utilities.isLightChain(chain)) {
                            vdjChain.setSequenceB(cdr3);
                        }
                    } else if(chainMap.containsKey(clonotypeID)){
                        vdjChain = chainMap.get(clonotypeID);
                        if(VDJ_Utilities.isHeavyChain(chain) && !vdjChain.assignedA()) {
                            vdjChain.setSequenceA(cdr3);
                        } else if(VDJ_Utilities.isLightChain(chain) && !vdjChain.assignedB()) {
                            vdjChain.setSequenceB(cdr3);
                        }
                    }
                    // Stored again even when it was found above; the map already holds that same
                    // object, so the put matters only for a new chain.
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
            // and chains are set only for cells from this file, as this file's chainMap is keyed
            // by bare clonotype IDs, which restart in each file.
            for (VDJ_Cell cell : cellList) {
                boolean fromThisFile = metadataCSV.getAbsolutePath().equalsIgnoreCase(cell.metadataCSV());
                if(fromThisFile) {
                    // Subtracts the header row. A file with 100 data rows stores 100.
                    cell.setCSVTotalRows(parsedRows.size() - 1);
                }
                // Each cell of this file gets its partner chain's CDR3 as its resolute sequence: a
                // heavy cell takes sequence B and a light cell takes sequence A. Continuing the
                // example, the heavy cell with X gets Y and the light cell with Y gets X, which
                // getClonotypes later joins into the single key X :: Y.
                if(fromThisFile && chainMap.size() > 0 && !VDJ_Utilities.isVDJ_10X_NONE(cell.rawClonotypeID())) {
                    VDJ_Chain chain = chainMap.get(cell.rawClonotypeID());
                    if(chain != null) {
                        syso(chain.getClonotypeID() + " " + chain.getSequenceA() + " " + chain.getSequenceB() + " " + chain.getSequenceA().equalsIgnoreCase(chain.getSequenceB()));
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
            // Marks data as loaded and the run as active; showRepertoirePane and instantiateVDJ
            // read these flags.
            dataLoaded = true;
            activeRun = true;
            return true;

        } else {
            if(verbose) {
                // The header row is excluded, so a file holding only a header reports 0 cells.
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
        return cell.isCell() && cell.isFullLength() && cell.isHighConfidence() && cell.isProductive();
    }

    /*
     * Loader for BD files; not implemented, always returns false.
     */
    private boolean decodeCSV_BD(File metadataCSV) {
        return false;
    }

    
    /**
     * The barcode check ignores case, unlike initiate10XHeader, so a header with Barcode passes
     * here and is then reported missing by check10XHeader.
     */
    private boolean checkVDJHeader(File metadataCSV) {
        String[] myEntries = null;
        CSVReader reader = null;
        try {
            reader = new CSVReader(new FileReader(metadataCSV));
            myEntries = reader.readNext();
            // Closed before the check, since only the first row is needed.
            reader.close();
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
     * Returns every row, header included, or null when the file cannot be opened or parsed;
     * callers treat null as a failed load.
     */
    private List<String[]> readCSV(File metadataCSV) {
        List<String[]> myEntries = null;
        CSVReader reader = null;
        try {
            reader = new CSVReader(new FileReader(metadataCSV));
            myEntries = reader.readAll();
            reader.close();
        } catch (FileNotFoundException ex) {
            syso("Could not find file or could not load CSV.");
        } catch (IOException ex) {
            syso("Could not parse from VDJ file"+metadataCSV);
        }
        return myEntries;
    }

    
    /**
     * Default colours are handed out in turn and wrap around: with three colours, five populations
     * get colours 0, 1, 2, 0 and 1.
     */
    private void updateVDJPopulationsListView() {

        ObservableList<VDJ_Population> pops = getVDJPopulations();

        // Starts from the items already shown, which keep their on state and listeners; only
        // populations not yet present are appended.
        ObservableList<ColorListCell> rawData = FXCollections.observableArrayList(populationsTableView.getItems());
        List<Color> colors = settings.getDefaultColors();
        int counter = 0; 
        for(VDJ_Population pop : pops ) {
            if(counter >= colors.size()) {
                counter = 0;
            }
            ColorListCell item = new ColorListCell(pop.getPop(), colors.get(counter));
            counter++;
            // The listener is attached before the duplicate check, so it also sits on items that
            // checkPopulation then leaves out.
            addVDJ_PopulationPropertyListeners(item, pops);
            // Duplicates are checked against the items already shown in the table, which the new
            // list keeps.
            checkPopulation(rawData, item);
        }
        
        // The FilteredList starts by showing every item; the search field's listener replaces the
        // predicate as text is typed.
        FilteredList<ColorListCell> filteredList = new FilteredList(rawData, data -> {
            return true;
        });
        addPopulationFilterListeners(filteredList);
        
        // The view's items become the FilteredList, so getItems elsewhere returns only the
        // populations matching the search text.
        populationsTableView.setItems(filteredList);
        addPopulationTableListeners();
        populationsInitialized = true;
    }

    /**
     * Double-clicking an item flips its on property, which runs the assignment listener. The
     * exception handler covers a double click with nothing selected.
     */
    private void addPopulationTableListeners() {
        populationsTableView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                if(click != null) {
                    if (click.getClickCount() == 2){
                        try {
                            ColorListCell currentItemSelected = populationsTableView.getSelectionModel().getSelectedItem();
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
        
        // The callback hands each cell the item's on property, the same property a double click
        // flips, so both paths run the same listener.
        populationsTableView.setCellFactory((JFXColorListCell.forListView(new Callback<ColorListCell, ObservableValue<Boolean>>() {
            @Override 
            public ObservableValue<Boolean> call(ColorListCell item) {
                return item.onProperty();
            }
        })));
    }

    /**
     * Matching is a case-insensitive substring test on the item's text, so cd4 matches an item
     * whose text contains CD4, and clearing the field shows every item again.
     */
    private void addPopulationFilterListeners(FilteredList<ColorListCell> filteredList) {
        populationsSearchField.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredList.setPredicate(population -> {
                // If filter text is empty, display all populations.
                if(newValue == null || newValue.isEmpty()) {
                    return true;
                }
                // Compare the text of every population with the filter text.
                String lowerCaseFilter = newValue.toLowerCase();
                if(population.toString().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                }
                return false;
            });
        });
    }

    /**
     * Returns the workspace node of the first population that compareColorListCell matches, or
     * null when none does.
     */
    private PopNode findVDJ_Population(ColorListCell cell, ObservableList<VDJ_Population> pops) {
        for(VDJ_Population pop : pops) {
            if(pop.compareColorListCell(cell)) {
                return pop.getPop();
            }
        }
        return null;
    }

    /**
     * Compares against the items currently shown rather than rawData. The item is added to rawData
     * only when no shown item matches, and the return value tells whether one did.
     */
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
     * Cell IDs load on the switch to on and are removed from their cells on the switch to off. If
     * loading fails the item is switched back off, which fires this listener again with false.
     */
    private void addVDJ_PopulationPropertyListeners(ColorListCell item, ObservableList<VDJ_Population> pops) {
        item.onProperty().addListener((obs, wasOn, isNowOn) -> {
            // The node is looked up at each change, so a population no longer in the workspace
            // gives null and the change is ignored.
            PopNode pop = findVDJ_Population(item, pops);
            if(isNowOn) {
                if(pop != null) {
                    syso("Adding cell ids " + item.getName());
                    boolean success = addCellIDs(pop);
                    if(!success) {
                        DialogLauncher.showMessageDialog(root, "Population's barcodes did not map or could not be overwritten to imported metadata row list.");
                        // Setting the item off fires this listener again with false, which runs
                        // removeCellIDs for the same node.
                        item.setOn(false);
                    }
                    checkCellListCount();
                    populationsTableView.refresh();
                }
            } else if(pop != null) {
                // Cells of the populations still on are assigned again.
                if(removeCellIDs(pop)) checkSelectedPopulations();
                checkCellListCount();
                populationsTableView.refresh();
            }
        });
    }

    /**
     * Builds a new item list from getPopulations(true), labelling each item with its sample,
     * parent and population names, and installs it with its own search listener, click handler and
     * cell factory.
     */
    private void updatePopulationsListView() {
        HashMap<String, HashMap<String, PopNode>> popMap = getPopulations(true);
        ObservableList<String> popsTmp = meltPopNames(popMap);

        ObservableList<ColorListCell> rawData = FXCollections.observableArrayList();
        List<Color> colors = settings.getDefaultColors();
        int counter = 0;
        PopNode matchedPop = null;
        for(String population : popsTmp) {
            // Colours wrap around the default palette in the same way as in
            // updateVDJPopulationsListView.
            if(counter >= colors.size()) {
                counter = 0;
            }
            Color color = colors.get(counter);
            JFXColorPickerSquare colorPicker = new JFXColorPickerSquare(color);

            matchedPop = null;
            // Scans every sample's map for a key equal to the flattened name, ignoring case; when
            // several keys match, the last one scanned is kept.
            for (Map.Entry<String, HashMap<String, PopNode>> entry : popMap.entrySet()) {
                HashMap<String, PopNode> value = entry.getValue();
                for (Map.Entry<String, PopNode> entry1 : value.entrySet()) {

                    String popNameVal = entry1.getKey();
                    PopNode popVal = entry1.getValue();
                    if(popNameVal.equalsIgnoreCase(population)) {
                        matchedPop = popVal;
                    }
                }
            }
            
            if(matchedPop == null) {
                sysom("continue pop ");
                continue;
            }
            String populationName = matchedPop.getName();
            PopNode parent = matchedPop.getParentPop();

            // A top-level node has no parent pop and serves as its own parent, so its parent label
            // repeats its own name.
            if(parent == null) {
                parent = matchedPop;
            }
            String parentName = parent.getName();
            String sampleName = matchedPop.getSample().getName();

            sysom(sampleName + " " + parentName + " " + populationName);
            ColorListCell item = new ColorListCell(sampleName, parentName, populationName, false, colorPicker);
            counter++;
            // When the state changes, the node is found again by substring match on sample, parent
            // and name rather than kept from the loop above.
            item.onProperty().addListener((obs, wasOn, isNowOn) -> {
                if(isNowOn) {
                    PopNode pop = getPopulation(popMap, item.getSample(), item.getParent(), item.getName());
                    syso("Adding cell ids " + item.getName());
                    boolean success = addCellIDs(pop);
                    if(!success) {
                        DialogLauncher.showMessageDialog(root, "Population's barcodes did not map or could not be overwritten to imported metadata row list.");
                        item.setOn(false);
                    }
                    checkCellListCount();
                    populationsTableView.refresh();
                } else {
                    removeCellIDs(getPopulation(popMap, item.getSample(), item.getParent(), item.getName()));
                    checkCellListCount();
                    populationsTableView.refresh();
                }
            });
            boolean found = false;
            // Duplicate test using the parsed parts of the flattened name, by substring, against
            // the items currently shown.
            for (ColorListCell listCell : populationsTableView.getItems()) {
                
                String pop = parsePopName(population);
                String samp = parseSampleName(population);
                String parentNamez = parseParentName(population);
                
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
        // The same search filter as in addPopulationFilterListeners, attached to this new list.
        populationsSearchField.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredList.setPredicate(population -> {
                // If filter text is empty, display all populations.
                if(newValue == null || newValue.isEmpty()) {
                    return true;
                }
                // Compare the text of every population with the filter text.
                String lowerCaseFilter = newValue.toLowerCase();
                if(population.toString().toLowerCase().contains(lowerCaseFilter)) {
                    return true;
                }
                return false;
            });
        });

        populationsTableView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                if (click.getClickCount() == 2){
                    ColorListCell currentItemSelected = populationsTableView.getSelectionModel().getSelectedItem();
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
     * Merges every switched-on population into cellList again. For example a cell in both A and B
     * loses its owner when B is switched off, and merging A again gives it back to A. The order of
     * items decides the owner of a cell in several switched-on populations, since the last merge
     * wins.
     */
    private void checkSelectedPopulations() {
        ObservableList<ColorListCell> pops = populationsTableView.getItems();
        ObservableList<VDJ_Population> vdjPops = getVDJPopulations();
        for(ColorListCell item : pops) {
            if(item.isOn()) {
                sysom("Merging cellIDs " +item.getName());
                boolean success = false;
                String popName = item.getName();
                if(popName != null) {
                    sysom(popName);
                }
                PopNode pop = findVDJ_Population(item, vdjPops);
                // findVDJ_Population may give null; addCellIDs then fails, the message appears and
                // the item is switched off.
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
     * getItems returns the filtered list, so only populations matching the search text are
     * switched on. Each switch runs the item's listener, which may export cell IDs from the
     * workspace.
     */
    private void addAllPopulations() {
        ObservableList<ColorListCell> children = populationsTableView.getItems();
        children.forEach(colorListCell -> {
            colorListCell.setOn(true);
        });
        populationsTableView.refresh();
    }

    /**
     * Acts on the same filtered scope as addAllPopulations; resetVDJ calls it to release
     * populations.
     */
    private void removeAllPopulations() {
        ObservableList<ColorListCell> children = populationsTableView.getItems();
        children.forEach(colorListCell -> {
            colorListCell.setOn(false);
        });
        populationsTableView.refresh();
    }



  /**
   * With any owned cell the menu buttons are enabled, with menuButton_Summary passed to the
   * utility. With none, the Samples pane is marked for rebuild, disableHboxButtons receives
   * menuButton_Samples, and Load is enabled again so a new file can be opened.
   */
  private void checkCellListCount() {
    // Check if we are owned
    if(VDJ_Utilities.getIsOwned(cellList)) VDJ_Utilities.enableHboxButtons(menuHBox, menuButton_Summary); // There is nodes in our list that are owned
    else {
      // Nothing is owned, so go back to the initial state
      samplesInitialized = false;
      VDJ_Utilities.disableHboxButtons(menuHBox, menuButton_Samples);
      menuButton_Load.setDisable(false);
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
      // A cached list avoids exporting the population from the workspace again.
      cellIDs = cellIDCache.get(pop);
    } else {
      // Export full cellID file to associate cells by to sample and pops by flowjo
      File cellIDFile = exportCellIDs(pop);
      // Without an exported file the population cannot be released, and the cells keep their
      // owners.
      if (cellIDFile == null) return false;
      // Check the header of the exported file
      success = checkCellIDHeader(cellIDFile); // true for success
      // Read cell IDs
      cellIDs = readCellIDs(cellIDFile, pop);
      if (cellIDs == null) return false;
    }
    // Remove population from selected cells
    success = unMergePopulation(pop, cellIDs);

    // The sample list is rebuilt only when some cell changed, so its owned counts drop
    // accordingly.
    if(success)
      createPopulationsCheckList();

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
      // The owner is cleared whichever population currently owns the cell. List.contains makes the
      // cost grow with the number of cells times the number of IDs.
      if(cellIDs.contains(barcode))
      {
        // All three owner fields get the same Not_Assigned text, and owned false takes the cell
        // out of cellListFiltered.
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
      cellIDs = cellIDCache.get(pop);
    } else {
      // Export full cellID file to associate homeless cells by to sample and pops by flowjo
      File cellIDFile = exportCellIDs(pop);
      if (cellIDFile == null) return false;
      // Check the header of the exported file
      success = checkCellIDHeader(cellIDFile); // true for success
      // Read cell IDs
      cellIDs = readCellIDs(cellIDFile, pop);
      if (cellIDs == null) return false;
    }

    success = mergePopulation(pop, cellIDs);

    // The sample list is rebuilt so its owned row counts include the newly assigned cells.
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

    // The export goes to a fresh temporary CSV, which readCellIDs deletes after reading it.
    File outFile = VDJ_Utilities.getRandomCSVFile();
    // Add extension
    outFile = JFX_Utilities.checkFileExtension(outFile,"csv");
    File sampleFile =  pop.getSample().getLocalFileRef();

    sysom("File for cellIDs " +outFile.getAbsolutePath());

    // Builds an exportAnalytics request for the sample's data file, sized to the population's
    // event count.
    EngineRequestElement fcmlElem = new EngineRequestElement("exportAnalytics");

    int numEvents = pop.getCount();
    ExternalPopulationAlgorithmUtility util = new ExternalPopulationAlgorithmUtility();

    SElement exportRequest = util.composeParameterExportQuery(sampleFile, outFile, fcmlElem, numEvents, "", null);
    // The request's Population element receives the gate that limits the export.
    SElement populationElement = exportRequest.findAnyChildWithName("Population");

    // If we are not a sample node
    SElement gateElement = new SElement("Gate");
    if (!pop.isSampleNode()) {
      SElement gateQueryElement = new SElement("TempParent");
      // For a gated population, its gate query is written into a scratch parent element, and the
      // resulting Gate element gets the node's analysis path.
      pop.writeGateQuery(gateQueryElement, null);
      gateElement = gateQueryElement.getChild("Gate");
      gateElement.setString("path", pop.getAnalysisPathString());
    }
    populationElement.addContent(gateElement);

    exportRequest.addContent(populationElement);

    SimpleQueryCallback callback = new SimpleQueryCallback();
    Query query = new Query(exportRequest, callback);
    query.setNoCaching();
    query.executeQuery();

    // Checked right after executeQuery, so this relies on the query having written the file by the
    // time it returns; a missing file gives null and an error notice.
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

    // A read failure returns null, which callers treat as a failed assignment.
    if (myEntries == null)
      return null;

    // Read rows, skipping the header
    for (int i = 1; i < myEntries.size(); i++) {
      // The cell ID is taken from the first column of each row, whatever the header calls it.
      cellIDs.add(myEntries.get(i)[0] );
    } // End loop for each row
    // If not loaded, load cellIDs
    if (!cellIDCache.containsKey(pop))
      cellIDCache.put(pop, cellIDs);
    // The file is deleted once its IDs are in memory and, on the first read for this node, in
    // cellIDCache.
    outFile.delete();
    return cellIDs;
  }

  /**
   * Reads only the first row of the export; false is returned when the file cannot be opened or
   * read.
   */
  private boolean checkCellIDHeader(File file) {
    syso("Checking cellIDHeader");
    CSVReader reader = null;
    try {
      reader = new CSVReader(new FileReader(file));
      // just the first row (column names)
      String[] header = reader.readNext();
      boolean found = false;
      for (String headerElement : header) {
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
    // getRealParent supplies the parent name stored on each cell, which repertoireAddPopulations
    // later uses to group rows.
    PopNode parent = VDJ_Utilities.getRealParent(pop);
    String parentName = parent.getName();

    // Assign all cells to sample and population
    int foundCount = 0;
    boolean found = false;
    // The message names the CSV of the last matched cell, or none, even when matches come from
    // several files.
    String csvFile = "none";

    // Set owning pop and sample to each cell that matches the pop cell id list
    for (VDJ_Cell cell : cellList) {
      String cellID = cell.barcodeID();
      // A cell matching several switched-on populations ends up with whichever population merged
      // last.
      if (cellIDs.contains(cellID)) {
        cell.setOwningPopulation(owningPopulation);
        cell.setOwningParent(parentName);
        cell.setOwningSample(owningSample);
        cell.setOwned(true);
        found = true;
        foundCount++;
        csvFile = cell.metadataCSVShort();
      }
    }

    // Notification tray
    if (found){
      DialogLauncher.showNotificationTraySuccess("Mapped " + foundCount + " rows from  " + csvFile);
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
        // Substring tests can match more than intended: sample S1 is also contained in a key for
        // S10, and with HashMap order whichever match is found first is returned.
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
        // List.contains keeps the first occurrence of each name; the order follows HashMap
        // iteration, not workspace order.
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
        // Gates without events are left out.
        if(pop.getCount() > 0){
          PopNode parent = pop.getParentPop();
          if(parent==null) parent = pop;
          // The key joins sample, parent and population names through doubleColon, so two gates of
          // the same name under different parents stay apart.
          String coloned = JFX_Utilities.doubleColon(sampleNode.getName(), parent.getName(), pop.getName());
          // If list does not contain key yet
          if (!innerPop.containsKey(coloned)) {
            innerPop.put(coloned, pop);
          }
        }
      } // End loop for each population in sample

      // A sample is listed only when it has at least one gate with events, and the first map
      // stored under a sample name is kept.
      if(innerPop.size() > 0){
        if (!popMap.containsKey(sample.getName()))
          popMap.put(sample.getName(), innerPop);
      }

      // The current population, or the sample node when none is selected, is added once, into the
      // map built for the first sample visited.
      if(first){
        first = false;
        PopNode pop = VDJ_Explorer.getCurrentPop();
        if(pop==null) pop = VDJ_Explorer.getFJSample().getSampleNode();
        PopNode parent = pop.getParentPop();
        if(parent==null) parent = pop;
        String coloned = JFX_Utilities.doubleColon(pop.getSample().getName(), parent.getName(), pop.getName());
        innerPop.put(coloned, pop);
      }
      sysom("Finished adding: " + sample.getName());
    }
    // With no populations found, the current population alone is listed under the name of
    // VDJ_Explorer.getFJSample().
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

  /**
   * Collects the children returned by VDJ_Utilities.getParentChildrens plus the real parent of the
   * current population, dropping duplicates by VDJ_Population equality. The list is rebuilt from
   * the workspace on every call.
   */
  private ObservableList<VDJ_Population> getVDJPopulations() {
    ObservableList<VDJ_Population> pops = FXCollections.observableArrayList();

    List<PopNode> popList = VDJ_Utilities.getParentChildrens();

    // Add the parent's children, without duplicates
    for(PopNode popNode: popList){
      VDJ_Population pop = new VDJ_Population(popNode);
      if(!pops.contains(pop)) pops.add(pop);
    }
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
        // The sample node is stored under the bare sample name and each gate under doubleColon of
        // sample and gate name; a later gate with the same name replaces the earlier one.
        innerPop.put(sample.getName(), sampleNode);

        // get all children including parents and children
        List<PopNode> popChildrenList = sample.getSampleNode().getAllGates();
        for (PopNode pop : popChildrenList) {
          sysp(pop.getName());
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
        // For example sample S1 gives S1 :: root for its sample node and S1 :: CD4 for a gate
        // named CD4.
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

  /**
   * Groups cells by their short CSV name, ignoring case, into one VDJ_Sample per file, counting
   * owned cells and taking the file's total rows from the first cell seen. For example a file with
   * three cells, two of them owned, and 100 rows gives a sample with count 2 and total 100.
   */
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

      // Each cell scans the samples built so far, so the cost grows with cells times files.
      for (VDJ_Sample vdjSample : samples) {
        String csvFile = vdjSample.csvFile();

        if (owningCSVFile.equalsIgnoreCase(csvFile)) {
          if (owned) {
            vdjSample.setRowCountInt(vdjSample.rowCount() + 1);
          }
          found = true;
        }
      }

      if (!found) {
        // A new sample entry counts the cell that created it and takes its total row count from
        // that cell.
        samples.add(new VDJ_Sample(owningCSVFile, owned ? 1 : 0, totalRows));
      }
    });

    // setAll replaces the content but keeps the same list object inside the view.
    samplesListView.getItems().setAll(samples);

    // The cell factory is installed again on each rebuild; VDJ_Sample_ListCell draws each entry.
    samplesListView.setCellFactory(new Callback<ListView<VDJ_Sample>, ListCell<VDJ_Sample>>() {
      @Override
      public ListCell<VDJ_Sample> call(ListView<VDJ_Sample> listView) {
        return new VDJ_Sample_ListCell();
      }
    });
  }

  /**
   * Adds a Refresh Table item that rebuilds the sample list from cellList.
   */
  private void addPopulationCheckListListeners() {

    // Add a context menu for this list view
    ContextMenu tableContextMenu = new ContextMenu();
    MenuItem refreshMenuItem = new MenuItem("Refresh Table");
    refreshMenuItem.setOnAction((event) -> {
      refreshSamplesTable(event);
    });

    tableContextMenu.getItems().addAll(refreshMenuItem);
    samplesListView.setContextMenu(tableContextMenu);

  }

  private void refreshSamplesTable(ActionEvent event) {
    createPopulationsCheckList();
  }

  /**
   * Maps each switched-on population's long name to its own colour picker control, so charts read
   * the current colour through getValue when they style bars. getItems returns the filtered list,
   * so populations hidden by the search text are left out of the map.
   */
  private void updatePopColorMap() {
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
    settings.setPopColorMap(obsPopColorMap);
  }

  /**
   * Refills only the view of the tab now shown: the table from owned cells, or the clonotype list
   * rebuilt from them.
   */
  private void checkAndUpdateRepertoire() {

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
          Number clonotypesTabIndex = 1;
          // Leaving tab 1, Clonotypes, means the Metadata tab is now shown; leaving tab 0 means
          // Clonotypes is shown.
          repertoireShowingMetadataTableView = (oldNumber == clonotypesTabIndex);
          sysom("Metadata tab selected " + repertoireShowingMetadataTableView);
          checkAndUpdateRepertoire();
        }
      }
    });
    // Listen for width changes
    repertoireClonotypeTablePane.widthProperty().addListener((observable, oldValue, newValue) -> resizeRepertoireTabPane(tabPane, observable, oldValue, newValue));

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
    // The height is read once here, so a pane not yet laid out gives a preferred height of 0.
    repertoireListView.setPrefSize(600, repertoireClonotypeTablePane.getHeight());

    // Add data to the tabs
    metaDataTab.setContent(repertoireTableView);
    // repertoireTableView and repertoireListView become tab content here, which is why this method
    // runs only after both exist.
    clonotypeTab.setContent(repertoireListViewBox);

    // Add tabs to the main pane
    tabPane.getTabs().add(metaDataTab);
    tabPane.getTabs().add(clonotypeTab);
    tabPane.setPrefSize(repertoireClonotypeTablePane.getWidth(), repertoireClonotypeTablePane.getHeight());

    // Add the main pane containing the metadata and clonotypes to the anchor pane
    repertoireClonotypeTablePane.getChildren().add(tabPane);
    repertoireListViewInitialized = true;
    repertoireTableViewInitialized = true;
    // The Metadata tab is the first tab and is selected first, matching this flag.
    repertoireShowingMetadataTableView = true;
    
  }

  private void resizeRepertoireTabPane(JFXTabPane tabPane, ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
    tabPane.setPrefWidth(newValue.doubleValue());
  }

  /**
   * Add attriubutes to the box containing the clonotypes
   *
   * @param box the header row box
   */
  private void addRowAttributes(HBox box) {
    // The minimum width of 600 matches the preferred width given to the clonotype list below this
    // header.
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
    button.setPrefSize(200, 50);
    button.setStyle("-fx-background-color: #0097a7; -fx-text-fill: white;");

  }

  /**
   * Add attributes to a button
   *
   * @param button the button to style
   */
  private void addChainButtonAttributes(JFXButton button) {
    // Min, max and preferred sizes all agree, fixing the Chain header at 55 by 50.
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

	
	/** Listview for the clonotypes **/
	
	private void createClonotypeListView() {
		
		/** Instantiate and add data to Repertoire Clonotype List View. **/

		if (repertoireListView == null) repertoireListView = new JFXListView<VDJ_Clonotype>();			
		syso("Creating repertoire clonotype listView");
		// The list view is made once and reused by the tab pane; each call replaces its items with
		// clonotypes built afresh from the owned cells.
		Map<String,VDJ_Clonotype> map = getClonotypes();
		
		ObservableList<VDJ_Clonotype> rawData = extractClonotypes(map);			
		// Sorted with ComparatorVDJClonotypeTotalRows, the order that
		// repertoire_CreateTopClonotypes relies on when it takes the first items.
		Collections.sort(rawData, new ComparatorVDJClonotypeTotalRows());
		
		if (rawData.size()<1) {
			DialogLauncher.showNotificationTrayWarning("No clonotypes could be mapped.");
		}		
		repertoireListView.setCellFactory(new Callback<ListView<VDJ_Clonotype>, ListCell<VDJ_Clonotype>>() {
			@Override
			public ListCell<VDJ_Clonotype> call(ListView<VDJ_Clonotype> listView) {
				return new VDJ_Clonotype_ListCell(controller);
			}
		});		
        // The FilteredList wraps the sorted list, so filtering keeps the sort order.
        FilteredList<VDJ_Clonotype> filteredList = new FilteredList<VDJ_Clonotype>(rawData, 
        		p -> true);// Pass the data to a filtered list				
		repertoireListView.setItems(filteredList);
		// Multiple selection lets the summary, the exports and population creation work on several
		// clonotypes at once.
		repertoireListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
			
		/** MARK: UI Elements - Repertoire Tab - Event Handlers **/
		
		repertoireTableFilter.textProperty().addListener(
				(observable, oldValue, newValue) -> 
					filterClonotypeList(filteredList, observable, oldValue, newValue));
		
		// Selection changes refresh the counts only while Repertoire Summary is the chosen chart.
		repertoireListView.getSelectionModel().selectedIndexProperty().addListener(
				(observable, oldValue, newValue) -> 
					clonotypeSelectionChanged(observable, oldValue, newValue));			
			
		ContextMenu tableContextMenu = new ContextMenu();
		MenuItem clearFilterMenuItem = new MenuItem("Reset Selection");
		MenuItem refreshMenuItem = new MenuItem("Update");
		clearFilterMenuItem.setOnAction((e)->clearClonotypeSelection(e));
		tableContextMenu.getItems().addAll(clearFilterMenuItem, refreshMenuItem);		
		repertoireGraph_Title.setContextMenu(tableContextMenu);
	}

	/**
	 * An empty text shows every clonotype; otherwise VDJ_Clonotype.containsAttribute decides.
	 */
	private void filterClonotypeList(FilteredList<VDJ_Clonotype> filteredList,
			ObservableValue<? extends String> observable, String oldValue, String newValue) {
		filteredList.setPredicate(clonotype -> newValue.isEmpty() || clonotype.containsAttribute(newValue));
	}
	
	private void clonotypeSelectionChanged(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		if ("Repertoire Summary".equals(graphTypesList.getSelectionModel().getSelectedItem())) {
			updateRepertoireSummaryClonotype();
		}
	}
	
	private void clearClonotypeSelection(ActionEvent event) {
		repertoireListView.getSelectionModel().clearSelection();
	}
	
	/**
	 * Builds the metadata columns and the context menu, then fills the rows. The columns sit in an
	 * observable hash map, backed by a HashMap, so the table's column order follows hash order
	 * rather than the order written here.
	 */
	private void createRepertoireTable() {
		
		syso("Create Repertoire table.");
		// Starting width of 80; the width listener below later spreads the box width across the
		// columns.
		int startColumnWidthLarge = 80;			
		if (repertoireTableView == null) repertoireTableView = new TableView<VDJ_Cell>();						
		
		// *** Population
		
		String columnName_Population = "Population";
		TableColumn<VDJ_Cell, String> owning_population_col = new TableColumn<>(columnName_Population);
		owning_population_col.setPrefWidth(startColumnWidthLarge);
		owning_population_col.setText(columnName_Population);
		// PropertyValueFactory finds each value by property name on VDJ_Cell, through a matching
		// Property method or getter; when neither exists the cells stay empty.
		owning_population_col.setCellValueFactory(new PropertyValueFactory<>("owningPopulation"));
		// Putting a column under the same key on a later call replaces the old column, so the map
		// keeps one column per name.
		columns.put(columnName_Population, owning_population_col);
		
		// *** Barcode		
		
		String columnName_Barcode = "Barcode";
		TableColumn<VDJ_Cell, String> owning_barcode_col = new TableColumn<>(columnName_Barcode);
		owning_barcode_col.setPrefWidth(startColumnWidthLarge);
		owning_barcode_col.setText(columnName_Barcode);
		owning_barcode_col.setCellValueFactory(new PropertyValueFactory<>("barcodeID") );
		columns.put(columnName_Barcode, owning_barcode_col);		
		
		// *** CDR3		
		
		String columnName_CDR3 = "CDR3";
		TableColumn<VDJ_Cell, String> cdr3_gene_col = new TableColumn<>(columnName_CDR3);
		cdr3_gene_col.setPrefWidth(startColumnWidthLarge);
		cdr3_gene_col.setText(columnName_CDR3);
		cdr3_gene_col.setCellValueFactory(new PropertyValueFactory<>("sequenceCDR3"));
		columns.put(columnName_CDR3, cdr3_gene_col);
		
		// *** Chain
		
		String columnName_Chain = "Chain";
		TableColumn<VDJ_Cell, String> chain_ID_col = new TableColumn<>(columnName_Chain);
		chain_ID_col.setPrefWidth(startColumnWidthLarge);
		chain_ID_col.setText(columnName_Chain);
		chain_ID_col.setCellValueFactory(new PropertyValueFactory<>("chainID"));
		columns.put(columnName_Chain, chain_ID_col);
		
		// *** Variable				
		
		String columnName_Variable = "Variable";							
		TableColumn<VDJ_Cell, String> variable_gene_col = new TableColumn<>(columnName_Variable);
		variable_gene_col.setPrefWidth(startColumnWidthLarge);
		variable_gene_col.setText(columnName_Variable);
		variable_gene_col.setCellValueFactory(new PropertyValueFactory<>("variableGene") );
		columns.put(columnName_Variable, variable_gene_col);
		
		// *** Diversity		
		
		String columnName_Diversity = "Diversity";
		TableColumn<VDJ_Cell, String> diversity_gene_col = new TableColumn<>(columnName_Diversity);
		diversity_gene_col.setPrefWidth(startColumnWidthLarge);
		diversity_gene_col.setText(columnName_Diversity);
		diversity_gene_col.setCellValueFactory(new PropertyValueFactory<>("diversityGene") );
		columns.put(columnName_Diversity, diversity_gene_col);		
		
		// *** Joining		
		
		String columnName_Joining = "Joining";
		TableColumn<VDJ_Cell, String> joining_gene_col = new TableColumn<>(columnName_Joining);
		joining_gene_col.setPrefWidth(startColumnWidthLarge);
		joining_gene_col.setText(columnName_Joining);
		joining_gene_col.setCellValueFactory(new PropertyValueFactory<>("joiningGene") );
		columns.put(columnName_Joining, joining_gene_col);		
		
		// *** Contig ID (created but not added to the table)
				
		String columnName_contig_id = "Contig ID";
		TableColumn<VDJ_Cell, String> owning_contig_id_col = new TableColumn<>(columnName_contig_id);
		owning_contig_id_col.setPrefWidth(startColumnWidthLarge);
		owning_contig_id_col.setText(columnName_contig_id);
		owning_contig_id_col.setCellValueFactory(new PropertyValueFactory<>(""));

		// *** Productive	
		
		String columnName_productive = "Productive";
		TableColumn<VDJ_Cell, String> owning_productive_col = new TableColumn<>(columnName_productive);
		owning_productive_col.setPrefWidth(startColumnWidthLarge);
		owning_productive_col.setText(columnName_productive);
		owning_productive_col.setCellValueFactory(new PropertyValueFactory<>("isProductive"));
		columns.put(columnName_productive, owning_productive_col);
		
		// *** Full-Length		
				
		String columnName_full_length = "Full Length";
		TableColumn<VDJ_Cell, String> owning_full_length_col = new TableColumn<>(columnName_full_length);
		owning_full_length_col.setPrefWidth(startColumnWidthLarge);
		owning_full_length_col.setText(columnName_full_length);
		owning_full_length_col.setCellValueFactory(new PropertyValueFactory<>("isFullLength"));
		columns.put(columnName_full_length, owning_full_length_col);
		
		// ---------------------------------------------------
		//
		//   +++          TABLEVIEW           +++
		//
		// ---------------------------------------------------
		
		repertoireTableView.getColumns().setAll(columns.values());	
		repertoireTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		
		repertoireTableView.setEditable(false);
		// The table menu button lets users hide or show columns.
		repertoireTableView.setTableMenuButtonVisible(true);
		
		repertoireTableInitialized = true; 
		
		/** MARK: UI elements - repertoire metadata set autoresize columns **/
		
		repertoireClonotypeTableVBox.widthProperty().addListener(
				(observable, oldValue, newValue) -> 
					resizeMetadataColumns(observable, oldValue, newValue));					
		
		/** MARK: UI elements - graph context menu **/
		
		ContextMenu tableContextMenu = new ContextMenu();
		// Auto-create names the new populations from the column filter selections; the dialog item
		// opens the export dialog first.
		MenuItem createPopmMenuItem = new MenuItem("Auto-create populations from selection");
		MenuItem createPopDialogmMenuItem = new MenuItem("Create Populations dialog from selection");
		MenuItem refreshMenuItem = new MenuItem("Refresh");
		MenuItem clearFilterMenuItem = new MenuItem("Clear Filter");
		
		FontAwesomeIconView refreshIcon = new FontAwesomeIconView(FontAwesomeIcon.REFRESH);
		refreshMenuItem.setGraphic(refreshIcon);
		refreshMenuItem.setOnAction((e)->refreshRepertoireTable(e));
		
		FontAwesomeIconView clearIcon = new FontAwesomeIconView(FontAwesomeIcon.CROSSHAIRS);
		clearFilterMenuItem.setGraphic(clearIcon);
		clearFilterMenuItem.setOnAction((e)->clearRepertoireTableFilter(e));		
		
		FontAwesomeIconView createIcon = new FontAwesomeIconView(FontAwesomeIcon.PLUS);
		createPopmMenuItem.setGraphic(createIcon);
		createPopmMenuItem.setOnAction((e)->autoCreatePopulations(e));		
		
		FontAwesomeIconView plusCreateIcon = new FontAwesomeIconView(FontAwesomeIcon.PLUS_SQUARE);
		createPopDialogmMenuItem.setGraphic(plusCreateIcon);
		createPopDialogmMenuItem.setOnAction((e)->showCreatePopulationsDialog(e));		
		
		tableContextMenu.getItems().addAll(createPopmMenuItem, 
				createPopDialogmMenuItem,
				refreshMenuItem, clearFilterMenuItem);	

		repertoireTableView.setContextMenu(tableContextMenu);
				
		// Rows are loaded last, after the columns and the menu exist, and this call also recreates
		// the column filter.
		updateRepertoireMetadata();
	}

	
	/**
	 * Gives each column an equal share of the box width: with nine columns and 900 pixels, each
	 * column prefers 100.
	 */
	private void resizeMetadataColumns(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		columns.values().forEach(column -> column.setPrefWidth(newValue.doubleValue() / columns.size()));
	}
	
	private void refreshRepertoireTable(ActionEvent event) {
		repertoireTableView.refresh();
	}
	
	/**
	 * Clears filtering by reloading the rows and replacing metadataTableFilter, which drops
	 * earlier column choices.
	 */
	private void clearRepertoireTableFilter(ActionEvent event) {
		updateRepertoireMetadata();
	}
	
	private void autoCreatePopulations(ActionEvent event) {
		repertoireAddPopulations(false);
	}
	
	private void showCreatePopulationsDialog(ActionEvent event) {
		repertoireAddPopulations(true);
	}
	
	
	// *** starting style
	
	private void applyRepertoireTableStyling() {
		// The padding is set on each divider of the split pane.
		repertoireSplitPane.lookupAll(".split-pane-divider").forEach(divider -> divider.setStyle("-fx-padding: 0 0.75em 0 0.75em;"));		
	}

	
	/** MARK: GENERAL UI UPDATES **/
	
	private void updateRepertoireClonotypes() {
		createClonotypeListView();
	}
	
	private void updateRepertoireMetadata() {
		
		FilteredList<VDJ_Cell> filteredList;
		
		// Rows are set only when owned cells exist; with none the table keeps its earlier rows.
		if (cellListFiltered().size() > 0) {	    		

			filteredList = new FilteredList(cellListFiltered());
			
			// Capturing a null pointer exception here and now...
			 
			try {
				// Exceptions are caught and only logged in debug mode, so a failed fill leaves the
				// table as it was.
				repertoireTableView.getItems().setAll(filteredList);
			}
			catch (Exception e) {
				// Only println
				syso("Null in loading celllist to tableview");
			}
		} else {
			 
			/** MARK: help needed here with the ui elements null pointer **/

			if (debug) {
				DialogLauncher.showNotificationTrayWarning("Could not get Repertoire table.");
			}

		}
		
		// A new column filter is built over the current rows even when the fill failed or was
		// skipped.
		metadataTableFilter = new JFXTableFilter(repertoireTableView);
	}
	
	
	/** MARK: Clonotype Testing Create Repertoire Bar Chart **/
	
	private boolean addClonotypeTRA(
			VDJ_Clonotype clonotype, 
			VDJ_Cell cell
			) {
		
		// Adds a heavy-chain cell to the clonotype: the cell's barcode goes in with its sample,
		// parent and population, its V, J and C genes replace any earlier ones, and the A counter
		// and the total counter each grow by one.
		String variable = cell.variableGene();
		String joining = cell.joiningGene();
		String constant = cell.constantGene();
		
		String cellID = cell.barcodeID();
		String population = cell.owningPopulation();
		String sample = cell.owningSample();		
		
		String chain = cell.getChainID();
		String parent = cell.owningParent();
		
		// A cell is refused only when both its variable gene and its chain are unassigned; the
		// caller then skips that cell.
		if ( VDJ_Utilities.isVDJ_NOT_ASSIGNED(variable) &&
				VDJ_Utilities.isVDJ_NOT_ASSIGNED(chain) 
				) {
			return false; // not acceptable clonotype
		}
	
		// Light and heavy chain are simply designations of gene naming nomenclature
		clonotype.setHeavyChain(chain);
		clonotype.addCellID(cellID, 
				sample, 
				parent,
				population
				);
		clonotype.setVariableA(variable);
		clonotype.setJoiningA(joining);
		clonotype.setConstantA(constant);
		clonotype.addTotalRowA();
		clonotype.addTotalRow();
		return true;
	}
	
	/**
	 * Light-chain counterpart of addClonotypeTRA: fills the B side, also records the diversity
	 * gene, and grows the B counter and the total counter.
	 */
	private boolean addClonotypeTRB(
			VDJ_Clonotype clonotype,
			VDJ_Cell cell
			) {
		
		String variable = cell.variableGene();
		String joining = cell.joiningGene();
		String diversity = cell.diversityGene();
		String constant = cell.constantGene();
		
		String cellID = cell.barcodeID();
		String population = cell.owningPopulation();
		String sample = cell.owningSample();		
		
		String chain = cell.getChainID();
		String parent = cell.owningParent();
		
		if ( VDJ_Utilities.isVDJ_NOT_ASSIGNED(variable) &&
				VDJ_Utilities.isVDJ_NOT_ASSIGNED(chain) 
				) {
			return false;
		}
	
		// Light and heavy chain are simply designations of gene naming nomenclature
		clonotype.setlightChain(chain);
		clonotype.addCellID(cellID,
				sample, 
				parent,
				population
				);
		clonotype.setVariableB(variable);
		clonotype.setJoiningB(joining);	
		clonotype.setDiversityB(diversity);
		clonotype.setConstantB(constant);		
		clonotype.addTotalRowB();
		clonotype.addTotalRow();
		return true;
	}
	
	/**
	 * The purpose of this function is to return the 
	 * clonotype map. Only cells that have VDJ
	 * rearrangements are included in this map.
	 *  
	 * TODO: add equals operator to clonotype object for a set
	 */
	private Map<String, VDJ_Clonotype> getClonotypes() {
			
		// Create a new hashmap to contain cell chain information.
		Map<String,VDJ_Clonotype> chainMap = new HashMap<>();
		// Parse through all cells in germline.
		/** MARK: Get clonotypes from filtered cell lsit **/
		for (VDJ_Cell cell : cellListFiltered()) {
			// Get the chain specification for the current cell
			// Decide if chain is light or heavy
			String chain = cell.chainID();
			String sequenceID = null;
			boolean isHeavy = VDJ_Utilities.isHeavyChain(chain);
			boolean isLight = VDJ_Utilities.isLightChain(chain);
						
			/* *** Ensure that sequences are valid */
			
			String sequence = cell.sequenceCDR3();
			String resoluteSequence = cell.resoluteSequence();
			
			// A cell needs both its own CDR3 and the partner sequence set during decoding; a cell
			// lacking either is left out of every clonotype.
			if ( VDJ_Utilities.isVDJ_NOT_ASSIGNED(sequence) ||
					VDJ_Utilities.isVDJ_10X_NONE(sequence) 
					|| VDJ_Utilities.isVDJ_NOT_ASSIGNED(resoluteSequence) 
					|| VDJ_Utilities.isVDJ_10X_NONE(resoluteSequence)
					) {
				// ignore this cell if it lacks a VDJ aquisition
				syso("Cell not assigned to TRA or TRB");
				continue;						
			}
						
			// The key puts the heavy sequence first for both chain types, so the heavy and light
			// cells of one pair share it: heavy cell X with partner Y and light cell Y with
			// partner X both give X :: Y.
			if (isHeavy) {
				sequenceID = sequence+" :: "+resoluteSequence;	
			} else if (isLight) {
				sequenceID = resoluteSequence+" :: "+sequence;
			} else {
				syso("Cell is not TRA or TRB");
				continue;
			}
			
			/* MARK: Get CDR3 sequence for chains */
			
			boolean success = false;
			VDJ_Clonotype clonotype = null;
			// A new key starts a clonotype with A set to the heavy sequence and B to the light
			// one, then adds the cell; a refused cell leaves the key out of the map.
			if (!chainMap.containsKey(sequenceID)) {						
				clonotype = new VDJ_Clonotype();
				if (isHeavy) {
					clonotype.setSequences(
							sequence,
							resoluteSequence
							);
					success = addClonotypeTRA(clonotype, cell);
					if (!success) {
						continue;
					}
				} else if (isLight) {
					// Switching sequence A and B points
					clonotype.setSequences(
							resoluteSequence,
							sequence
							);
					success = addClonotypeTRB(clonotype, cell);
					if (!success) {
						continue;
					}
				}
			} else if (chainMap.containsKey(sequenceID)) {
				// The chain map contains a cell with the same code.
				clonotype = chainMap.get(sequenceID);
				// An existing clonotype takes the cell on its chain side; the counters grow per
				// cell, so a clonotype's total counts all of its cells.
				if (clonotype.assigned()) {
					if (isHeavy) {
						success = addClonotypeTRA(clonotype, cell);
						if (!success) {
							continue;
						}
					} else if (isLight) {
						success = addClonotypeTRB(clonotype, cell);
						if (!success) {
							continue;
						}
					}
				} else if (!clonotype.assigned()) {
					// Setting seauqneces to equal normal occurrence
					if (isHeavy) {
						// An unassigned clonotype first gets its sequences set in heavy-then-light
						// order.
						clonotype.setSequences(
								sequence,
								resoluteSequence
								);
						success = addClonotypeTRA(clonotype, cell);
						if (!success) {
							continue;
						}
					} else if (isLight) {
						clonotype.setSequences(
								resoluteSequence,
								sequence
								);
						syso("New Chain : "+clonotype.getSequenceA()+" :: "+clonotype.getSequenceB());
						success = addClonotypeTRB(clonotype, cell);
						if (!success) {
							continue;
						}
					}
				} else {
					String chainSequenceA = clonotype.getSequenceA();
					String chainSequenceB = clonotype.getSequenceB();	
					if (isHeavy && 
							(!chainSequenceA.equalsIgnoreCase(sequence)) && 
							(!chainSequenceB.equalsIgnoreCase(resoluteSequence))) {
						// They are different, store as a new clonotype
						// into the dataset
						clonotype = new VDJ_Clonotype();
						if (isHeavy) {
							clonotype.setSequences(
									sequence,
									resoluteSequence
									);	
							success = addClonotypeTRA(clonotype, cell);
							if (!success) {
								continue;
							}
						} else if (isLight) {
							clonotype.setSequences(
									resoluteSequence,
									sequence
									);						
							success = addClonotypeTRB(clonotype, cell);
							if (!success) {
								continue;
							}
						}
						
						syso("New Chain combo: "+
								clonotype.getSequenceA()+
								" :: "+clonotype.getSequenceB());
					} 
					syso("Finished: "+
							clonotype.getSequenceA()+
							" :: "+clonotype.getSequenceB());
				}
			}						
			if (clonotype!=null) {
				chainMap.put(sequenceID, clonotype);
			}		
		}
		
		// Remove any cells, for any reason, 
		// if they are not light or heavy chain
		
		Map<String,VDJ_Clonotype> realchainMap = new HashMap<>();
		// Entries whose light and heavy chains are both unassigned are dropped; a clonotype with
		// one side set stays here, and extractClonotypes applies the stricter test.
		for (Map.Entry<String, VDJ_Clonotype> entry : chainMap.entrySet()) {
		    String key = entry.getKey();
		    VDJ_Clonotype value = entry.getValue();
		    	    
		    if (VDJ_Utilities.isVDJ_NOT_ASSIGNED(value.lightChain()) && 
		    		VDJ_Utilities.isVDJ_NOT_ASSIGNED(value.heavyChain())
		    		) {
				continue;
			}
			
			realchainMap.put(key, value);
		}	
		syso("Chain map: "+realchainMap.size());
		return realchainMap;
	}
	
	private ObservableList<VDJ_Clonotype> extractClonotypes(
			Map<String, VDJ_Clonotype> map
			) {
		/**
		 * The purpose of this data class is to hold the appropriate 
		 * list for viewing within a linked UI (listview, table, etc). 
		 */
		ObservableList<VDJ_Clonotype> data = FXCollections.observableArrayList();
		// Only clonotypes with rows and with both chains assigned reach the list; for example a
		// clonotype seen only through heavy-chain cells is left out.
		map.values().forEach( (v) -> {
			if ( (v.totalRowsAll() > 0) && 
				( !VDJ_Utilities.isVDJ_NOT_ASSIGNED(v.heavyChain())) && 
				( !VDJ_Utilities.isVDJ_NOT_ASSIGNED(v.lightChain())) ) {
				data.add(v);
			}
		});
		return data;
	}
	
	private void createRepertoireGraphTypesList() {
		
		syso("Initialized repertoire graph types list.");
		
		List<String> graphTypes = new ArrayList<>();
		
		graphTypes.add("Repertoire Summary");
		graphTypes.add("Variable Gene Usage");
		graphTypes.add("Diversity Gene Usage");
		graphTypes.add("Joining Gene Usage");
		graphTypes.add("Constant Gene Usage");
		graphTypes.add("Clonotypes Diversity");
		graphTypes.add("Complementary Determining Region 3 Sequence");
		
		graphTypesList.getItems().setAll(graphTypes);
		// On the first call index 0 is selected before the listener below exists, so no chart is
		// drawn here and the title is set directly instead.
		graphTypesList.getSelectionModel().select(0);
		updateChartTitle(graphTypes.get(0));
		
		graphTypesList.getSelectionModel().selectedIndexProperty().addListener(
				(observable, oldValue, newValue) -> 
					graphTypeSelected(observable, oldValue, newValue));
		
		repertoireListInitialized = true;
		
	}

	
	private void graphTypeSelected(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		// A negative index comes from a cleared selection, for example while the item list is
		// replaced, and is ignored.
		if (newValue.intValue() < 0) {
			return;
		}
		String chartType = graphTypesList.getItems().get(newValue.intValue());
		// Repertoire Summary shows counts instead of a chart, for the view of the current tab.
		if (chartType.equals("Repertoire Summary")) {
			if (repertoireShowingMetadataTableView) {
				updateRepertoireSummaryMetadata();
			} else {
				updateRepertoireSummaryClonotype();
			}
		} else {
			createRepertoireBarChart(chartType, repertoireShowingMetadataTableView);
		}
	}
	
	private void createRepertoireBarChart(
			String chartType, 
			boolean metadata) {

		updateChartTitle(chartType);
		// Brings the chart pane forward in place of the summary.
		toggleChartPane(true);		
		
		/**
		 * The following section creates a bar chart for the repertoire
		 * analysis tab.
		 */
		CategoryAxis xAxis = new CategoryAxis();
		xAxis.setTickLabelRotation(45);
	    final NumberAxis yAxis = new NumberAxis();

		final StackedBarChart<String, Number> barChart = 
				new StackedBarChart<String, Number>(xAxis, yAxis);
		
	    // Carry out categorization here.
	    HashMap<String,HashMap<String,Integer>> datasetRoot = new HashMap<String,HashMap<String,Integer>>();
	    // Table rows or clonotypes feed the chart depending on the visible tab; both sources
	    // return a map from population to value counts.
	    if (metadata) {
		    datasetRoot = getMetadataCellData(chartType, true);	    	
	    } else {
		    datasetRoot = getClonotypeList(chartType, true);	    	
	    }
	    
	    if (datasetRoot!=null) {
	    	
	    	// Each id gets graphed using one data set  				
			List<XYChart.Series> chartSeries = new ArrayList<XYChart.Series>();
	    	int counter = 0;
			// One series per population key, in HashMap order; the series name is the population
			// part of the key.
			for (String population : datasetRoot.keySet() ) {
				// New data series is initiated here			
				XYChart.Series series = new XYChart.Series();
				HashMap<String,Integer> dataset = datasetRoot.get(population);		
				/* * Dataset Critera * * * * * * * * * 
				 * The HashMap must not be null or empty! * 
				 * * * * * * * * * * * * * * * * * * * */
				String seriesName = parseClonotypePopulation(population);
				if ( (dataset != null) && (!dataset.isEmpty())  ) {
					// Set each segment of the graph to the id
					// of each connection
					for (String string : dataset.keySet()) {
						// Every string is checked
						series.setName(seriesName);						
						// Unassigned, NONE and empty values get no bar; the empty case covers the
						// blank A value that getClonotypeList stores for diversity genes.
						if ( (VDJ_Utilities.isVDJ_NOT_ASSIGNED(string)) ||
								(VDJ_Utilities.isVDJ_10X_NONE(string)) ||
								(string.isEmpty())  
								) {
							continue;
						}						
						int count = dataset.get(string);
						// counter runs across all series, so at most 751 bars are drawn in total;
						// a series reached after the limit stops at its first drawable value and
						// stays empty.
						if (counter>750) {
							break;
						}
						// Add string as counts
						XYChart.Data data = new XYChart.Data(string, count);
						series.getData().add(data); // add a new chart segment to the bar
						counter++;
					}
				}
				// Empty series are still added, so every population gets a legend entry.
				chartSeries.add(series);
			}
			for (XYChart.Series chartSery : chartSeries) {
				syso(chartSery.getName()+" "+chartSery.getData().size());
				barChart.getData().add(chartSery);
			}
			// These helpers run after the series are added, because the bar nodes they style and
			// click-enable exist only once the chart holds the data.
			applyStylingChart(barChart);
			installToolTipsChart(barChart);
			installDynamicSizingChart(barChart);
			installLegendToggleChart(barChart);
			installHoverColorPalette(barChart);
			installGraphContextMenu(barChart);
			repertoireChart_Pane.setMinHeight(500);
			barChart.setMinHeight(500);
			// setAll replaces the previous chart, so the data export reads this chart as child 0.
			repertoireChart_Pane.getChildren().setAll(barChart);
			// The first chart opens the palette with toggle false, which fills the right pane
			// without moving the divider.
			if (!repertoireBarChartInitialized) {
				showGraphEditDecorations(false);				
			}
			repertoireBarChartInitialized = true;		    
	    }    
	    }
	
	/** MARK: Applying graph styling **/
	
	private void applyStylingChart(
			StackedBarChart<String, Number> barChart) {
		barChart.setAnimated(false);
		barChart.setCategoryGap(0);
		barChart.setLegendVisible(true);
		barChart.setPrefSize(repertoireChart_Pane.getWidth(), repertoireChart_Pane.getHeight());
		barChart.setStyle("-fx-background-color: white;");
		// Drops the pane's second child when it has more than one, before the new chart replaces
		// the children.
		if (repertoireChart_Pane.getChildren().size() > 1) {
			repertoireChart_Pane.getChildren().remove(1);
		}
		repertoireGraphVBox.setFillWidth(true);
	}
	
	
	/**
	 * Colours every bar and legend symbol from the population colour map and installs a
	 * "population :: x" tooltip and a selection-toggle click handler, which on a metadata chart
	 * also toggles the bar's value in the table's column filter. The bar nodes must already
	 * exist, so this runs only after the chart has created them.
	 */
	private void installToolTipsChart(StackedBarChart<String, Number> barChart)
		{
		ObservableMap<String, JFXColorPickerSquare> popColorMap = settings.getPopColorMap();
		for(String string : popColorMap.keySet()) 
			{
			syso("Color Pop: " + string);
			}
		syso("Barchart series: " + barChart.getData().size());
		for(XYChart.Series<String, Number> s : barChart.getData()) 
			{
			String popName = s.getName();
			popName = parseClonotypePopulation(popName);
			syso("Curr Pop: "+ popName);
			String popColor = "-fx-background-color: lightseagreen;";
			// When several keys share the population part, the last one scanned in map order sets
			// the colour.
			for(String string : popColorMap.keySet()) 
				{				
				// The population part of each key is matched.
				if(parseClonotypePopulation(string).equals(popName)) 
					{
					Color col = popColorMap.get(string).getValue();					
					// If no key in the map names the population, the bar keeps the lightseagreen
					// default.
					popColor = "-fx-background-color: "+ JFX_Utilities.toRGBCode(col) +";";
					syso(popColor);
					}
				}			
			// Copied into a final variable for the lambdas below, which restore this colour when a
			// bar is clicked a second time.
			String barColor = popColor;
			// The legend symbol of the series shows the colour of its bars.
			for (Node n : barChart.getChildrenUnmodifiable()) 
				{
				if (n instanceof Legend) 
					{
					((Legend) n).getItems().stream().filter(li -> s.getName().equals(li.getText())).forEach(li -> li.getSymbol().setStyle(barColor));
					}
				}
			for (XYChart.Data<String, Number> d : s.getData()) 
				{
				d.getNode().setStyle(popColor);		
				// The tooltip reads population :: category, joined with the bar's count through
				// doubleColon.
				Tooltip.install(d.getNode(), 
						new Tooltip(
						JFX_Utilities.doubleColon(popName + " :: " +d.getXValue(), d.getYValue())
						));
				/*
				 * Color selector
				 */
				d.getNode().setOnMouseClicked(
					    (MouseEvent e) -> 
					    {
						 // Other buttons open the chart's menu.
						 if(!MouseButton.PRIMARY.equals(e.getButton())) return;
						 int rand = JFX_Utilities.randInt(100, 200);
						 String styleToChange = "";
						 syso("Rand: " + rand);
						 // The onSelected style class marks a clicked bar: the first click paints
						 // it white, the next click restores its population colour.
						 if(!d.getNode().getStyleClass().contains("onSelected")) 
						 	{
							 styleToChange = "-fx-background-color: white;";
							 d.getNode().getStyleClass().add("onSelected");
							 d.getNode().setStyle(styleToChange);
						 	}
						 else {
							 d.getNode().getStyleClass().remove("onSelected");
							 d.getNode().setStyle(barColor);
						 	}
						 // On the Metadata tab the click also changes the table's column filter
						 // for the bar's category.
						 if(repertoireShowingMetadataTableView) setMetadataTableColumnFilter(d.getXValue());
					    });
				}			
			}
		}
				
	/**
	 * Maps the chart type to a table column header. Skip is returned for a missing selection and
	 * for types without a column, such as Clonotypes Diversity, so setMetadataTableColumnFilter
	 * then matches no column and changes nothing.
	 */
	private String getMetadataColumnName() 
			{
			String chartType = graphTypesList.getSelectionModel().getSelectedItem();
			if(chartType == null) 
				{
				DialogLauncher.showNotificationTrayError("Coud not get chart type");
				return "Skip";
				}
			
			switch (chartType) {
				case "Variable Gene Usage":
					{
					return "Variable";
					}					
				case "Diversity Gene Usage":
					{
					return "Diversity";
					}						
				case "Joining Gene Usage":
					{
					return "Joining";
					}					
				case "Constant Gene Usage":
					{
					return "Constant";
					}					
				// Lengths stand in no column; sequences are in the table's "CDR3" column.
				case "Complementary Determining Region 3 Length":
					{
					return "Complementary Determining Region 3";
					}					
				case "Complementary Determining Region 3 Sequence":
					{
					return "CDR3";
					}
				default:
					break;
			}			
			return "Skip";
			}
	
	/*
	 * Takes a string with a filtered value and toggles it in the filter. 
	 * For example on mouse click on a chart.
	 */
	private void setMetadataTableColumnFilter(String filterValue)
		{
		// The column to filter follows the chart type currently selected in graphTypesList.
		String metadataColumnName = getMetadataColumnName();
		syso("Setting column filter");
		/*
		 * A table filter is added to the table
		 */
		if(metadataTableFilter != null) 
			{			
			ObservableList<ColumnFilter<?,?>> filters 
			= metadataTableFilter.getColumnFilters();			
			for(ColumnFilter<?,?> columnFilter : filters) 
				{
				String columnName = columnFilter.getTableColumn().getText();
				String columnID = columnFilter.getTableColumn().getId();
				syso("Col: " + columnName + " ID: " + columnID);
				// Columns are matched by their header text, ignoring case.
				if(columnName.equalsIgnoreCase(metadataColumnName)) 
					{					
					FilterPanel panel = columnFilter.getFilterPanel();
					/*
					 * Check is any filter is active. 
					 */
					if(!columnFilter.hasUnselections()) 
						{
						// When the column has no unselected value yet, every value is unselected
						// first, so the first click leaves only the clicked value selected; when
						// values are already unselected, the clicked value is selected on top of
						// them.
						panel.unSelectAllValues();
						}
					
					panel.selectValue(filterValue);
					// The new selection is applied through the panel's apply action before the
					// panel is shown.
					panel.fireApplyButton();
					panel.showContextMenu();
					DialogLauncher.showNotificationTrayInfo("Toggled filter: " + filterValue);
					// Stops after the first matching column.
					break;
					}				
				}
			}
		}
	
	/**
	 * Reset the tooltips by using a grey colour palette.
	 * @param barChart
	 */
	private void removeToolTipsChart(StackedBarChart<String, Number> barChart)
		{
		syso("Barchart series: " + barChart.getData().size());
		for(XYChart.Series<String, Number> s : barChart.getData()) 
			{
			s.getData().forEach((data) 
					->
					{
					data.getNode().getStyleClass().remove("onSelected");
					data.getNode().setStyle("-fx-background-color: grey");
					});
			}
		}
	
	private void installDynamicSizingChart(StackedBarChart<String, Number> barChart)
		{
		// Each chart adds its own width listener to the pane; the chart follows the pane's width
		// but not its height.
		repertoireChart_Pane.widthProperty().addListener(new ChangeListener<Number>() 
			{
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldvalue, Number newvalue)
				{
				barChart.setPrefWidth(newvalue.doubleValue());
				}
			});
		}
	
	private void installLegendToggleChart(StackedBarChart<String, Number> barChart)
		{
		/*
		 * Show / hide series 
		 */
		try 
			{
			// Clicking a legend symbol hides all bars of its series when any is visible and shows
			// them all otherwise; for example a series with one hidden and two shown bars is fully
			// hidden by the next click.
			for (Node n : barChart.getChildrenUnmodifiable()) 
				{
				if (n instanceof Legend) 
					{
					Legend l = (Legend) n;
					for (Legend.LegendItem li : l.getItems()) 
						{
						for (XYChart.Series<String, Number> s : barChart.getData()) 
							{
							if (s.getName().equals(li.getText())) 
								{                               						
								li.getSymbol().setCursor(Cursor.HAND);
								li.getSymbol().setOnMouseClicked(event -> 
									{
				                    if (s.getData().stream().anyMatch(data -> data.getNode().isVisible())) 
				                    	{
				                        s.getData().forEach((data) -> 
				                        	{
				                            data.getNode().setVisible(false);
				                        	});
				                    	} 
				                    else 
				                    	{
				                        s.getData().forEach((data) -> 
											{
				                            data.getNode().setVisible(true);
											});
				                    	}
									});
								// Each legend item is bound to the first series with the same
								// name.
								break;
                           	}
                       }
                   }
               }
           }
			} 
		catch (Exception e) {syso("Exception in adding show/hide series to chart data.");}
		}
	
	private void installGraphContextMenu(XYChart chart)
		{
		// Menu items toggle the palette, save a PNG, add the image to a layout, or export the
		// chart data as CSV.
		final ContextMenu tableContextMenu = new ContextMenu();
		tableContextMenu.setAutoHide(true);
			
		MenuItem editChart = new MenuItem("Toggle Edit Chart");
		MenuItem saveChartFile = new MenuItem("Save Chart to File");
		MenuItem saveChartLayout = new MenuItem("Save Chart to Layout");
		MenuItem exportChartData = new MenuItem("Export Chart Data");	
			
		/*
		 * Show the colour palette of the current chart
		 */
		FontAwesomeIconView editChartIcon = new FontAwesomeIconView(FontAwesomeIcon.EDIT);
		editChart.setGraphic(editChartIcon);		
		editChart.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) 
				{
				showGraphEditDecorations(true);
				}
		});
		
		FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
		saveChartFile.setGraphic(saveChartFileIcon);		
		saveChartFile.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) 
				{
				getImageRepertoireChart();
				}
		});
		
		FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
		saveChartLayout.setGraphic(saveChartLayoutIcon);		
		saveChartLayout.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) 
				{
				saveImageRepertoireToLayout();
				}
		});
		
		FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
		exportChartData.setGraphic(exportChartIcon);		
		exportChartData.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) 
				{
				// Reads the data back from the chart currently in the pane, not from the data
				// maps.
				saveRepertoireChartData(getRepertoireStackedChartData());
				}
		});
		
		/*
		 * set context menu
		 */
		tableContextMenu.getItems().setAll(
				editChart, 
				saveChartFile, 
				saveChartLayout, 
				exportChartData);
			
		// A non-primary click on the chart opens the menu at the cursor; any click while the menu
		// is showing closes it instead.
		chart.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
    		public void handle(MouseEvent event) 
				{
    			if (tableContextMenu.isShowing()) {
    				tableContextMenu.hide();
    				} 
    			else {
    				if (!MouseButton.PRIMARY.equals(event.getButton())) {
    					tableContextMenu.show(repertoireChart_Pane, event.getScreenX(), event.getScreenY());
    					}
    				}
				}
			});
		}
	
	/**
	 * Show the population colour pickers in the right chart pane.
	 * @param toggle
	 */
	private void showGraphEditDecorations(boolean toggle)
		{
		VBox stPane = new VBox();
		double popColorWidth = 0;
		ObservableMap<String, JFXColorPickerSquare> colorMap 
		= settings.getPopColorMap();
		for (Map.Entry<String, JFXColorPickerSquare> entry : colorMap.entrySet()) 
			{
			String population = entry.getKey();
			JFXColorPickerSquare popColor = entry.getValue();
			
			// Each picker's action redraws the current chart type, so a new colour shows at once;
			// the pickers are the same controls held in settings.getPopColorMap.
			popColor.setOnAction(new EventHandler() 
				{
				@Override
				public void handle(Event t) 
					{
					/*
					 * Reload the graph type
					 */
					String chartType = graphTypesList.getSelectionModel().getSelectedItem();
					createRepertoireBarChart(chartType, repertoireShowingMetadataTableView);
					}
				});								
			HBox popColorBox = new HBox();	
			
			popColorWidth = popColor.getWidth();
			Text colorText = new Text(population);
			
			popColorBox.setPadding(new Insets(5));
			popColorBox.setSpacing(25);
			// Placing the picker in this box moves it out of any parent it had, since a JavaFX
			// node has a single parent.
			popColorBox.getChildren().setAll(popColor, colorText);
			popColor.toBack();
			stPane.getChildren().addAll(popColorBox);			
			}
		
		ScrollPane colorPalettePane = new ScrollPane(stPane);
				
		colorPalettePane.setStyle("-fx-background-color: white;");
		stPane.setStyle("-fx-background-color: white;");		
		colorPalettePane.setVisible(true);	
		
		/*
		 * Add scroll panel to charts pane
		 */
		if(toggle)
			{
			double[] pos = 
				repertoireGraphSplitPane.getDividerPositions();
			// A first divider position below 0.95 means the palette is visible, so it gets
			// collapsed (a collapsed divider sits just below 1). Otherwise it is opened to about
			// nine percent of the width.
			if(pos[0] < 0.95)
				{
				repertoireGraphSplitPane.setDividerPositions(1,0);	
				} 
			else
				{
				repertoireGraphSplitPane.setDividerPositions(0.91f,0.09f);
				}	
			}
		
		/*
		 * Populate the charts pane right
		 */
		repertoireChart_Pane_Right.getChildren().setAll(colorPalettePane);		
		}
	
	private void installHoverColorPalette(XYChart chart)
		{
		
		}
	
	/**
	 * The title button's text is reused in default file names for images and data exports.
	 */
	private void updateChartTitle(String text)
		{
		repertoireGraph_Title.setText(text);
		}
	
	private String getChartTitle()
		{
		return repertoireGraph_Title.getText();
		}
	
	/**
	 * Setting the text runs the filter listener, so the clonotype list is filtered at once.
	 */
	public void setRepertoireFilter(String filter)
		{
		repertoireTableFilter.setText(filter);
		}
	
	/**
	 * Get the text from the repertoire filter text box.
	 */
	public String getRepertoireFilter()
		{
		return repertoireTableFilter.getText();
		}
	
	/**
	 * Clear the text from filter editor Jfoenix text box.
	 */
	public void clearRepertoirefilter()
		{
		repertoireTableFilter.clear();
		}
	
	/**
	 * Checks if nothing is selected, return all items from the listview
	 * @param selection
	 * @return
	 */
	private ObservableList<VDJ_Clonotype> checkClonotypeSelection(ObservableList<VDJ_Clonotype> selection)
		{
		// Falls back to every clonotype shown, which is the filtered list; null means there is
		// nothing to use.
		if(selection.isEmpty()) 
			{
			selection = repertoireListView.getItems();
			if(selection.isEmpty()) 
				{
				DialogLauncher.showNotificationTrayInfo("Could not fetch clonotypes");
				return null;
				}
			else {
				DialogLauncher.showNotificationTrayInfo("No clonotypes selected, get all.");
				return selection;
				}
			}
		else 
			{
			return selection;
			}
		}
	
	/**
	 * Toggle on/off so the repertoire table summary statistics or the graphs 
	 * are shown in the main pane's center.
	 */
	private void toggleChartPane(boolean showChart)
		{
		// Switching to the summary happens only while the chart is visible; asking for the summary
		// when it already shows changes nothing.
		if(repertoireChart_Pane.isVisible() && !showChart) 
			{
			repertoireSummary.setVisible(true);
			repertoireChart_Pane.setVisible(false);
			repertoireSummary.toFront();
			} 
		else if(showChart)
			{
			repertoireChart_Pane.setVisible(true);
			repertoireSummary.setVisible(false);
			repertoireSummary.toFront();
			}
		}
	
	private void updateRepertoireSummaryMetadata()
		{
		syso("Repertoire pane children: " + repertoireChart_Pane.getChildren().size());
		toggleChartPane(false);
		// The counts use the selected rows, or all rows when nothing is selected.
		ObservableList<VDJ_Cell> selected = repertoireTableView.getSelectionModel().getSelectedItems();
		selected = checkCellsSelection(selected);
		if(selected != null) 
			{
			List<String> clonotypeList = new ArrayList<>();
			List<String> variableList = new ArrayList<>();
			List<String> diversityList = new ArrayList<>();
			List<String> joiningList = new ArrayList<>();
			List<String> constantList = new ArrayList<>();
			int cells = 0;
			
			// Distinct values are counted with List.contains, exact and case-sensitive, skipping
			// unassigned ones. For example three cells with variable genes TRAV1, TRAV1 and TRAV2
			// give a variable count of 2 and a cell count of 3.
			for (VDJ_Cell selectedCell : selected) 
				{
				/*
				 * Summary info
				 * Total clonotypes
				 * Total cells
				 * Total variable, diversity, joining, constant genes
				 * Add clonotype if is not in the list and is not UNASSIGEND
				 */
				/*
				 * Clonotypes
				 */
				String clonotype = selectedCell.identifierCDR3();
				String variableA = selectedCell.variableGene();
				String variableB = selectedCell.variableGene();
				String diversity = selectedCell.diversityGene();
				String joiningA = selectedCell.joiningGene();
				String constantA = selectedCell.constantGene();	 	
				
				/*
				 * Count cells
				 */
				cells++;
				if(!clonotypeList.contains(clonotype) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(clonotype)) 
					{
					clonotypeList.add(clonotype);
					}
				if(!variableList.contains(variableA) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(variableA)) 
					{
					variableList.add(variableA);
					}
				if(!variableList.contains(variableB) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(variableB)) 
					{
					variableList.add(variableB);
					}
				if(!diversityList.contains(diversity) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(diversity)) 
					{
					diversityList.add(diversity);
					}
				if(!joiningList.contains(joiningA) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(joiningA)) 
					{
					joiningList.add(joiningA);
					}
				if(!constantList.contains(constantA) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(constantA)) 
					{
					constantList.add(constantA);
					}
				}
			
			usage_clonotype.setText(clonotypeList.size() + "");
			usage_variable.setText(variableList.size() + "");
			usage_diversity.setText(diversityList.size() + "");
			usage_joining.setText(joiningList.size() + "");
			usage_constant.setText(constantList.size() + "");
			usage_cells.setText(cells + "");
			updateChartTitle("Repertoire Summary");
			}	
		}
	
	private void updateRepertoireSummaryClonotype()
		{
		syso("Repertoire pane children: " + repertoireChart_Pane.getChildren().size());
		toggleChartPane(false);
		ObservableList<VDJ_Clonotype> selected 
		= repertoireListView.getSelectionModel().getSelectedItems();
		// Uses the selected clonotypes, or the whole filtered list when nothing is selected.
		selected = checkClonotypeSelection(selected);
		if(selected != null) 
			{
			List<String> clonotypeList = new ArrayList<>();
			List<String> variableList = new ArrayList<>();
			List<String> diversityList = new ArrayList<>();
			List<String> joiningList = new ArrayList<>();
			List<String> constantList = new ArrayList<>();
			int cells = 0;
			
			for (VDJ_Clonotype selectedClonotype : selected) 
				{
				/*
				 * Summary info
				 * Total clonotypes
				 * Total cells
				 * Total variable, diversity, joining, constant genes
				 * Add clonotype if is not in the list and is not UNASSIGEND
				 */
				String clonotype = selectedClonotype.getSequenceA();
				String variableA = selectedClonotype.variableA();
				String variableB = selectedClonotype.variableB();
				String diversity = selectedClonotype.diversityB();
				String joiningA = selectedClonotype.joiningA();
				String joiningB = selectedClonotype.joiningB();
				String constantA = selectedClonotype.constantA();
				String constantB = selectedClonotype.constantB();
				
				// Cells are summed from each clonotype's row total: clonotypes with 5 and 3 rows
				// give 8.
				cells += selectedClonotype.totalRowsAll();
				
				// Clonotypes are counted by distinct sequence A, so two clonotypes sharing A but
				// not B count once.
				if(!clonotypeList.contains(clonotype) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(clonotype)) 
					{
					clonotypeList.add(clonotype);
					}
				if(!variableList.contains(variableA) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(variableA)) 
					{
					variableList.add(variableA);
					}
				if(!variableList.contains(variableB) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(variableB)) 
					{
					variableList.add(variableB);
					}
				if(!diversityList.contains(diversity) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(diversity)) 
					{
					diversityList.add(diversity);
					}
				if(!joiningList.contains(joiningA) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(joiningA)) 
					{
					joiningList.add(joiningA);
					}
				if(!joiningList.contains(joiningB) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(joiningB)) 
					{
					joiningList.add(joiningB);
					}
				if(!constantList.contains(constantA) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(constantA)) 
					{
					constantList.add(constantA);
					}
				if(!constantList.contains(constantB) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(constantB)) 
					{
					constantList.add(constantB);
					}
				}
			
			usage_clonotype.setText(clonotypeList.size() + "");
			usage_variable.setText(variableList.size() + "");
			usage_diversity.setText(diversityList.size() + "");
			usage_joining.setText(joiningList.size() + "");
			usage_constant.setText(constantList.size() + "");
			usage_cells.setText(cells + "");
			updateChartTitle("Repertoire Summary");
			}	
		}	
	
	/**
	 * Get a map containing all the populations 
	 * as keys and map containing all the attributes as keys with their cells as values.
	 * @return
	 */
	private HashMap<String, HashMap<String, Integer>> getClonotypeList(String selection, boolean sort)
		{
		syso("Getting attributes from clonotypes");		
		HashMap<String, HashMap<String, Integer>> datasetRoot = new HashMap<>();
		// Uses every clonotype in the list view, as filtered by the search text, rather than the
		// selection.
		ObservableList<VDJ_Clonotype> selected = repertoireListView.getItems();		
		if(selected != null) 
			{
			/*
			 * Filter by item type
			 */
			syso("Selected size: " + selected.size());
			boolean chainA = true;
			boolean chainB = true;
			for (VDJ_Clonotype clonotype : selected) 
				{
				boolean cdr3Length = false;
				String attributeA = "";
				String attributeB = "";
				// Picks the attribute pair for the chart type; the A and B suffixes on sequences
				// keep the same text on both chains as separate bars.
				switch (selection)
				{
				case "Variable Gene Usage":
					attributeA = clonotype.variableA();
					attributeB = clonotype.variableB();
					break;
				case "Diversity Gene Usage":
					/*
					 * Only process the B string
					 */
					attributeB = clonotype.diversityB();
					break;
				case "Joining Gene Usage":
					attributeA = clonotype.joiningA();
					attributeB = clonotype.joiningB();
					break;
				case "Constant Gene Usage":
					attributeA = clonotype.constantA();
					attributeB = clonotype.constantB();
					break;
				case "Clonotypes Diversity":
					attributeA = clonotype.getSequenceA()+"A";
					attributeB = clonotype.getSequenceB()+"B";
					break;
				case "Complementary Determining Region 3 Sequence":
					attributeA = clonotype.getSequenceA()+"A";
					attributeB = clonotype.getSequenceB()+"B";
					break;
				// For the length type the stored value is the sequence length, not a cell count:
				// CASSL gives 5.
				case "Complementary Determining Region 3 Length":
					attributeA = clonotype.getSequenceA();
					cdr3Length = true;
					break;
				default:
					break;
				}
				// Counts come per population from the clonotype's cell ID map.
				HashMap<String, List<String>> populations = clonotype.getCellIDMap();
				syso("PopMap : " + populations.size());
				for (Map.Entry<String, List<String>> entry : populations.entrySet()) 
					{
					String pop = entry.getKey();
					// cellCount is the number of this clonotype's cells in that population. For
					// example a TRAV1 clonotype with 4 cells in P and another TRAV1 clonotype with
					// 2 cells in P give P a TRAV1 count of 6.
					Integer cellCount = entry.getValue().size();
					syso("Pop: " + pop + " :: cellCount: " + cellCount);
					if(datasetRoot.containsKey(pop)) 
						{
						HashMap<String, Integer> innerData = datasetRoot.get(pop);												
						/*
						 * Add count of cells from current attribute to the ones 
						 * stored in the population map
						 */
						if(chainA) 
							{
							if(innerData.containsKey(attributeA)) 
								{
								if(!cdr3Length) {innerData.put(attributeA, innerData.get(attributeA) + cellCount);}
								}
							else 
								{
								if(cdr3Length) {innerData.put(attributeA, attributeA.length());}
								else {innerData.put(attributeA, cellCount);}								
								}
							}
						if(chainB) 
							{
							if(innerData.containsKey(attributeB)) 
								{
								if(!cdr3Length) {innerData.put(attributeB, innerData.get(attributeB) + cellCount);}
								}
							else 
								{
								if(cdr3Length) {innerData.put(attributeB, attributeB.length());}
								else {innerData.put(attributeB, cellCount);}
								}
							}							
						}
					/*
					 * The current population does not exist yet
					 * create a new entry
					 */
					else 
						{
						HashMap<String, Integer> newMap = new HashMap<>();
						/*
						 * Check what chains to add to the map
						 */
						if(chainA) 
							{
							if(cdr3Length) {newMap.put(attributeA, attributeA.length());}
							else {newMap.put(attributeA, cellCount);}
							}
						if(chainB) 
							{
							if(cdr3Length) {newMap.put(attributeB, attributeB.length());}
							else {newMap.put(attributeB, cellCount);}
							}						
						datasetRoot.put(pop, newMap);
						syso("Put " + pop + " > map: " + attributeA + " :: " + cellCount);
						}
					}								
				}
			syso("Dataset root size: " + datasetRoot.size());
			}
		return datasetRoot;
		}


    /**
     * Counts the values of the selected attribute over the cells of the
     * repertoire table. The root map is keyed by sample name and population
     * joined with a double colon (such as "FCS.fcs::All_CD4_Live"); each inner
     * map holds the count of each attribute value (such as "TRAV2-1") for that
     * sample and population.
     */
    private HashMap<String, HashMap<String, Integer>> getMetadataCellData(String selection, boolean sort) {
        //[
        //(FCS_DATA_SET)::(POP_COV_NAME) | 
        // (TRBV)[52], (TBRD)[9], ... ,(TRBJ)[1]
        //]

        HashMap<String, HashMap<String, Integer>> datasetRoot = new HashMap<>();
        sysom(repertoireTableView.getItems().size() + "");
        // Reads every row of the table, not only the selected ones.
        ObservableList<VDJ_Cell> repertoireTableSelection = repertoireTableView.getItems();
        if (repertoireTableSelection == null) {
            return null;
        }

        //check selection, default to all in position
        repertoireTableSelection = this.checkRepertoireSelection(repertoireTableSelection);
        if (repertoireTableSelection == null) {
            return null;
        }

        //start accumulating data
        for (VDJ_Cell cell : repertoireTableSelection) {
            if (cell == null) {
                continue;
            }

            boolean cdr3Length = false;
            String attribute = "NA";
            try {
                // The switch has no default, so an unknown type counts every cell under NA.
                switch (selection) {
                    case "Variable Gene Usage":
                        attribute = cell.variableGene();
                        break;
                    case "Diversity Gene Usage":
                        attribute = cell.diversityGene();
                        break;
                    case "Joining Gene Usage":
                        attribute = cell.joiningGene();
                        break;
                    case "Constant Gene Usage":
                        attribute = cell.constantGene();
                        break;
                    case "Clonotypes Diversity":
                        attribute = cell.rawClonotypeID();
                        // The prefix turns a bare ID into a label: ID 12 counts under
                        // Clonototype_12.
                        attribute = "Clonototype_" + attribute;
                        break;
                    case "Complementary Determining Region 3 Sequence":
                        attribute = cell.sequenceCDR3();
                        break;
                    case "Complementary Determining Region 3 Length":
                        attribute = cell.sequenceCDR3();
                        cdr3Length = true;
                        break;
                }

                String population = cell.owningPopulation();
                String sample = cell.owningSample();
                String concatSample = JFX_Utilities.doubleColon(sample, population);

                if (datasetRoot.containsKey(concatSample)) {
                    syso("Found: " + concatSample);
                    HashMap<String, Integer> interim = datasetRoot.get(concatSample);
                    if (interim.containsKey(attribute)) {
                        // Count mode adds one per cell, while length mode stores the value's
                        // length, so repeated values keep one entry. For example two cells with
                        // TRAV1 in the same sample and population give TRAV1 a count of 2.
                        interim.put(attribute, cdr3Length ? attribute.length() : interim.get(attribute) + 1);
                    } else {
                        interim.put(attribute, cdr3Length ? attribute.length() : 1);
                    }
                    datasetRoot.put(concatSample, interim);
                } else {
                    syso("Added: " + concatSample);
                    HashMap<String, Integer> interim = new HashMap<>();
                    syso("Set: " + attribute);
                    interim.put(attribute, cdr3Length ? attribute.length() : 1);
                    datasetRoot.put(concatSample, interim);
                }

            } catch (Exception e) {
                // A failing cell, such as one with a null attribute in length mode, is logged and
                // skipped.
                syserr("Exception in getting VDJ attribute from cell.");
            }

        }

        syso("Dataset root: " + datasetRoot.size());

        return datasetRoot;
    }

    private ObservableList<VDJ_Cell> checkRepertoireSelection(ObservableList<VDJ_Cell> selection) {
        // An empty list falls back to all table rows; null means the table has no rows either.
        if (selection.isEmpty()) {
            selection = this.repertoireTableView.getItems();
            if (selection.isEmpty()) {
                DialogLauncher.showNotificationTrayError("Repertoire table view is empty");
                return null;
            } else {
                syso("Selection was empty, set to all items");
                return selection;
            }
        } else {
            syso("Selection checked out, return as is");
            return selection;
        }
    }

    private HashMap<String, HashMap<String, Integer>> getClonotypeData(String selection, boolean sort) {
        syso("Getting attributes from clonotypes");
        // Unlike getClonotypeList, this keys the result by chain, TRA and TRB, and counts
        // clonotypes, one each, rather than cells; for example three selected clonotypes with
        // TRAV1 give TRA a TRAV1 count of 3.
        HashMap<String, HashMap<String, Integer>> datasetRoot = new HashMap<>();

        HashMap<String, Integer> datasetA = new HashMap<>();
        HashMap<String, Integer> datasetB = new HashMap<>();

        //Repertoire List View
        ObservableList<VDJ_Clonotype> selected = repertoireListView.getSelectionModel().getSelectedItems();

        //check selection, default to all in position
        selected = this.checkClonotypeSelection(selected);

        boolean chainA = true;
        boolean chainB = true;

        //start accumulating data
        if (selected != null) {
            for (VDJ_Clonotype clonotype : selected) {
                if (clonotype == null) {
                    continue;
                }

                boolean cdr3Length = false;
                String attributeA = "";
                String attributeB = "";
                switch (selection) {
                    case "Variable Gene Usage":
                        attributeA = clonotype.variableA();
                        attributeB = clonotype.variableB();
                        break;
                    case "Diversity Gene Usage":
                        attributeA = clonotype.diversityB();
                        break;
                    case "Joining Gene Usage":
                        attributeA = clonotype.joiningA();
                        attributeB = clonotype.joiningB();
                        break;
                    case "Constant Gene Usage":
                        attributeA = clonotype.constantA();
                        attributeB = clonotype.constantB();
                        break;
                    case "Clonotypes Diversity":
                        attributeA = clonotype.getSequenceA() + "A";
                        attributeB = clonotype.getSequenceB() + "B";
                        break;
                    case "Complementary Determining Region 3 Sequence":
                        attributeA = clonotype.getSequenceA() + "A";
                        attributeB = clonotype.getSequenceB() + "B";
                        break;
                    case "Complementary Determining Region 3 Length":
                        attributeA = clonotype.getSequenceA();
                        cdr3Length = true;
                        break;
                }

                // A null attribute on either side skips the whole clonotype.
                if (attributeA == null || attributeB == null) {
                    continue;
                }

                //Remove not assigned
                if (chainA && !attributeA.isEmpty() && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(attributeA)) {
                    // Length mode stores the length the first time a value is seen only.
                    if (cdr3Length) {
                        if (!datasetA.containsKey(attributeA)) {
                            datasetA.put(attributeA, attributeA.length());
                        }
                    } else if (datasetA.containsKey(attributeA)) {
                        datasetA.put(attributeA, datasetA.get(attributeA) + 1);
                    } else {
                        datasetA.put(attributeA, 1);
                    }
                }

                if (chainB && !attributeB.isEmpty() && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(attributeB)) {
                    if (cdr3Length) {
                        if (!datasetB.containsKey(attributeB)) {
                            datasetB.put(attributeB, attributeB.length());
                        }
                    } else if (datasetB.containsKey(attributeB)) {
                        datasetB.put(attributeB, datasetB.get(attributeB) + 1);
                    } else {
                        datasetB.put(attributeB, 1);
                    }
                }
            }

            syso("Collected Dataset: " + datasetA.size() + " :: " + datasetB.size());
        }

        //now set all data, depending on chain selection
        if (chainA && !datasetA.isEmpty()) {
            // A side without data is left out of the result.
            datasetRoot.put("TRA", datasetA);
        }

        if (chainB && !datasetB.isEmpty()) {
            datasetRoot.put("TRB", datasetB);
        }

        if (sort) {
            //Sort each dataset by its values
            if (chainA) {
                JFX_Utilities.sortByValues(datasetA);
            }

            if (chainB) {
                JFX_Utilities.sortByValues(datasetB);
            }
        }

        return datasetRoot;
    }

    private File getImageRepertoireChart() {
        File selectedFile = null;
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save VDJ Graph");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("PNG", "*.png")
        );
        fileChooser.setInitialDirectory(JFX_Utilities.getDesktopFile());

        // Suggests VDJ_ followed by the chart title and three random characters.
        fileChooser.setInitialFileName("VDJ_" + getChartTitle() + JFX_Utilities.getRandomString(3));

        selectedFile = fileChooser.showSaveDialog(null);

        if (selectedFile == null) {
            DialogLauncher.showNotificationTrayWarning("File not selected, aborting export.");
            return null;
        }

        selectedFile = JFX_Utilities.checkFileExtension(selectedFile, "PNG");

        return getImageRepertoireChart(selectedFile);
    }

    private File getImageRepertoireChart(File imageFile) {
        imageFile = JFX_Utilities.checkFileExtension(imageFile, "PNG");

        // The image has the box's current size, truncated to whole pixels.
        WritableImage writableImage = new WritableImage((int) repertoireGraphVBox.getWidth(), (int) repertoireGraphVBox.getHeight());
        repertoireGraphVBox.snapshot(null, writableImage);
        RenderedImage renderedImage = SwingFXUtils.fromFXImage(writableImage, null);

        boolean written;
        try {
            written = ImageIO.write(renderedImage, "PNG", imageFile);
            if (!written) {
                DialogLauncher.showNotificationTrayError("Could not create an image out of chart, rendered image error.");
            }
        } catch (IOException ex) {
            DialogLauncher.showNotificationTrayError("Could not create an image out of chart.");
        }

        // The file is returned whether or not the write succeeded; failures are reported only
        // through notifications.
        return imageFile;
    }

    /**
     * Saving Export image handlers....
     */
    private void showSaveImage() {
        // The dialog lives in a new StackPane added over root; its buttons hide and disable that
        // pane and close the dialog before acting.
        final StackPane stackPaneDialog = new StackPane();

        JFXDialogLayout content = new JFXDialogLayout();

        content.setHeading(new Text("Save VDJ Graph"));
        content.setBody(new Text("Add graph to a layout in SeqGeq or save as PNG?"));

        JFXButton dialogSaveImageButton = new JFXButton("To File");
        JFXButton dialogSaveLayoutButton = new JFXButton("To Layout");
        JFXButton cancelExitButton = new JFXButton("Cancel");
        dialogSaveImageButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
        dialogSaveLayoutButton.setButtonType(JFXButton.ButtonType.RAISED);

        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);

        dialogSaveImageButton.setOnAction(event -> {
            saveImageToFile(stackPaneDialog, dialog, event);
        });

        dialogSaveLayoutButton.setOnAction(event -> {
            saveImageToLayout(stackPaneDialog, dialog, event);
        });
        cancelExitButton.setOnAction(event -> {
            closeDialog(stackPaneDialog, dialog, event);
        });
        dialogSaveImageButton.setDefaultButton(true);
        stackPaneDialog.setPickOnBounds(false);
        content.setActions(dialogSaveImageButton, dialogSaveLayoutButton, cancelExitButton);
        dialogSaveLayoutButton.setDefaultButton(true);
        stackPaneDialog.setPrefHeight(DialogLauncher.hPref);
        stackPaneDialog.setPrefWidth(DialogLauncher.wPref);
        // The overlay pane stays among root's children after closing, hidden and disabled.
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();
    }

    /**
     * Export Chart Value handlers...
     */
    private void showExportData() {
        // Same overlay pattern as showSaveImage; Save exports the data of the chart in the pane.
        final StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();

        content.setHeading(new Text("Save Graph Data"));
        content.setBody(new Text("Save current data in Graph as CSV."));
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);
        JFXButton dialogSaveImageButton = new JFXButton("Save");
        JFXButton cancelExitButton = new JFXButton("Cancel");
        dialogSaveImageButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelExitButton.setOnAction(event -> {
            cancelExportData(stackPaneDialog, dialog, event);
        });

        dialogSaveImageButton.setOnAction(event -> {
            saveExportData(stackPaneDialog, dialog, event);
        });

        dialogSaveImageButton.setDefaultButton(true);
        stackPaneDialog.setPickOnBounds(false);
        content.setActions(cancelExitButton, dialogSaveImageButton);
        dialogSaveImageButton.setDefaultButton(true);
        stackPaneDialog.setPrefHeight(DialogLauncher.hPref);
        stackPaneDialog.setPrefWidth(DialogLauncher.wPref);
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();
    }

    /**
     * Dialog actions: each hides and disables the overlay and closes the dialog, then acts.
     */
    private void closeDialog(StackPane stackPaneDialog, JFXDialog dialog, ActionEvent event) {
        stackPaneDialog.setVisible(false);
        stackPaneDialog.setDisable(true);
        dialog.close();
        // Consumed so the action goes no further than this handler.
        event.consume();
    }

    private void cancelExportData(StackPane stackPaneDialog, JFXDialog dialog, ActionEvent event) {
        closeDialog(stackPaneDialog, dialog, event);
    }

    private void saveImageToFile(StackPane stackPaneDialog, JFXDialog dialog, ActionEvent event) {
        closeDialog(stackPaneDialog, dialog, event);
        getImageRepertoireChart();
    }

    private void saveImageToLayout(StackPane stackPaneDialog, JFXDialog dialog, ActionEvent event) {
        closeDialog(stackPaneDialog, dialog, event);
        saveImageRepertoireToLayout();
    }

    private void saveExportData(StackPane stackPaneDialog, JFXDialog dialog, ActionEvent event) {
        closeDialog(stackPaneDialog, dialog, event);
        saveRepertoireChartData(getRepertoireStackedChartData());
    }

    /**
     * Writes the repertoire chart into the plugin folder and adds it to a new layout.
     */
    private void saveImageRepertoireToLayout() {
        // A random eight-character name in the plugin folder, passed through checkFileExtension
        // with PNG by getImageRepertoireChart.
        File imageFile = getImageRepertoireChart(new File(VDJ_Explorer.getPluginFolderPath(), JFX_Utilities.getRandomString(8)));
        // The layout name combines the run name and three random characters, so repeated saves
        // create new layouts.
        String layoutName = "RepertoireChart_Run_" + settings.getRunName() + "_" + JFX_Utilities.getRandomString(3);
        JFX_Utilities.addImageToLE(imageFile, VDJ_Explorer.getFJSample(), layoutName);
    }

    private List<String[]> getRepertoireStackedChartData() {
        try {
            if (repertoireChart_Pane.getChildren().size() <= 0) {
                return null;
            }

            syso("RepertoireChartPane; " + repertoireChart_Pane.getChildren().size());
            // The first child of the chart pane is cast to the bar chart; a node of another type
            // throws, and the outer handler shows an error message.
            final StackedBarChart<String, Number> barChart = (StackedBarChart<String, Number>) repertoireChart_Pane.getChildren().get(0);

            if (barChart == null) {
                DialogLauncher.showNotificationTrayError("Could not get data from chart, chart was null.");
                return null;
            }

            //one row for the series name plus one row per data point
            int rows = 0;
            // Rows are sized to the longest series plus a name row, and columns to the series
            // count plus one. For example series of 2 and 3 bars give 4 rows by 3 columns, with
            // the last column and the unused cells left null.
            for (XYChart.Series<String, Number> s : barChart.getData()) {
                rows = Math.max(rows, s.getData().size());
            }
            String[][] dataMatrix = new String[rows + 1][barChart.getData().size() + 1];

            int col = 0;
            int row = 0;

            syso("Export matrix size: " + dataMatrix.length + " " + dataMatrix[0].length);

            try {
                for (XYChart.Series<String, Number> s : barChart.getData()) {
                    if (s == null) {
                        if (debug) {
                            syso("null series in chart data");
                        }
                        continue;
                    }

                    // Each series fills one column from the top: its name, then each category and
                    // count joined by doubleColon.
                    dataMatrix[row][col] = s.getName();
                    row += 1;

                    for (XYChart.Data<String, Number> d : s.getData()) {
                        if (d == null) {
                            syso("null data in chart data");
                            continue;
                        }

                        dataMatrix[row][col] = JFX_Utilities.doubleColon(d.getXValue(), d.getYValue());
                        row += 1;
                    }

                    row = 0;
                    col += 1;
                } //end loop
            } catch (Exception e) {
            }

            return Arrays.asList(dataMatrix);

        } catch (Exception e) {
            DialogLauncher.showMessageDialog(root, "Error in fetching data for export.");
        }

        return null;
    }

    /**
     * Asks for a CSV file, starting on the desktop, and saves the chart data
     * to it.
     */
    private boolean saveRepertoireChartData(List<String[]> data) {
        File selectedFile = null;
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save VDJ Graph Data");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV", "*.csv")
        );
        fileChooser.setInitialFileName("VDJ_" + getChartTitle() + JFX_Utilities.getRandomString(3));
        fileChooser.setInitialDirectory(JFX_Utilities.getDesktopFile());
        selectedFile = fileChooser.showSaveDialog(null);

        if (selectedFile == null) {
            return false;
        }

        selectedFile = JFX_Utilities.checkFileExtension(selectedFile, "CSV");

        return saveRepertoireChartData(data, selectedFile);
    }

    /**
     * Writes commas with no quoting and newline line ends, so a value containing a comma spreads
     * over two columns when read back.
     */
    private boolean saveRepertoireChartData(List<String[]> data, File csvFile) {
        try (Writer writer = new FileWriter(csvFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.NO_QUOTE_CHARACTER, '\"', "\n")) {
            if (data == null) {
                DialogLauncher.showNotificationTrayError("Data was null, could not write Repertoire Chart out, try again.");
                return false;
            }

            csvWriter.writeAll(data);

            if (csvFile.exists()) {
                if (debug) {
                    DialogLauncher.showNotificationTraySuccess("Finished writing data export to " + csvFile.getAbsolutePath());
                }
                return true;
            }
        } catch (IOException ex) {
            DialogLauncher.showNotificationTrayError("Error: Could not write Repertoire Chart out, try again.");
        }

        return false;
    }

    /**
     * Loads the export-populations layout with the class loader of JFX_Initializer and hands its
     * controller this controller, the dialog, its overlay pane, the sample name, the number of
     * rows concerned and a population name taken from the column filters.
     */
    private void showExportPopsDialog() {
        sysom("Entered export pops dialog");
        final StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);

        URL url = VDJ_Explorer.class.getResource("/raldaLor/FXML_Export_Populations.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        FXML_Export_Populations_Controller exportPopController = new FXML_Export_Populations_Controller() {
        };
        fxmlLoader.setClassLoader(JFX_Initializer.class.getClassLoader());
        fxmlLoader.setLocation(url);
        fxmlLoader.setController(exportPopController);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            sysom("Could not get FXML for pops dialog");
        }

        Parent p = fxmlLoader.getRoot();

        exportPopController.setController(this);
        exportPopController.setDialog(dialog);
        exportPopController.setRoot(stackPaneDialog);
        exportPopController.setSampleNameField(VDJ_Explorer.getFJSample().getName());

        //Repertoire TableView
        ObservableList<VDJ_Cell> selected = repertoireTableView.getSelectionModel().getSelectedItems();

        //check selection, default to all in position
        selected = this.checkRepertoireSelection(selected);
        // The count is the selected rows, or all rows when nothing is selected, and 0 when the
        // table is empty.
        exportPopController.setBarcodeCount(selected == null ? 0 : selected.size());

        exportPopController.setPopulationNameField(this.getColumnFiltersString());

        stackPaneDialog.setPickOnBounds(false);
        stackPaneDialog.setPrefHeight(DialogLauncher.hPref);
        stackPaneDialog.setPrefWidth(DialogLauncher.wPref);
        content.setPadding(Insets.EMPTY);
        content.setBody(p);
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();
    }

    /**
     * Same pattern for clonotypes; the count given is the selected clonotypes, or all shown
     * clonotypes when nothing is selected.
     */
    private void showExportClonotypesDialog() {
        final StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);

        URL url = VDJ_Explorer.class.getResource("/raldaLor/FXML_Export_Clonotypes.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        FXML_Export_Clonotypes_Controller exportClonotypesController = new FXML_Export_Clonotypes_Controller() {
        };
        fxmlLoader.setClassLoader(JFX_Initializer.class.getClassLoader());
        fxmlLoader.setLocation(url);
        fxmlLoader.setController(exportClonotypesController);
        int clonotypesSelected = 0;

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(VDJ_Main_Controller.class.getName()).log(Level.SEVERE, null, ex);
        }

        Parent p = fxmlLoader.getRoot();

        exportClonotypesController.setController(this);
        exportClonotypesController.setDialog(dialog);
        exportClonotypesController.setRoot(stackPaneDialog);

        //Clonotypes List View
        if (repertoireListView != null) {
            try {
                clonotypesSelected = repertoireListView.getSelectionModel().getSelectedItems().size();
            } catch (Exception e) {
                clonotypesSelected = repertoireListView.getItems().size();
            }
        }

        if (clonotypesSelected == 0 && repertoireListView != null) {
            clonotypesSelected = repertoireListView.getItems().size();
        }

        exportClonotypesController.setClonotypeCount(clonotypesSelected);

        exportClonotypesController.setTreshhold();

        stackPaneDialog.setPickOnBounds(false);
        stackPaneDialog.setPrefHeight(DialogLauncher.hPref);
        stackPaneDialog.setPrefWidth(DialogLauncher.wPref);
        content.setPadding(Insets.EMPTY);
        content.setBody(p);
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();
    }



    /**
     * Takes the text before the first colon minus one character, the space before it: S :: P gives
     * S.
     */
    private String parseClonotypeSample(String samplePop) {
        return samplePop.substring(0, samplePop.indexOf(":") - 1);
    }

    /**
     * Takes everything after the last colon, including any space that follows it.
     */
    private String parsePopName(String string) {
        return string.substring(string.lastIndexOf(":") + 1, string.length());
    }

    /**
     * Takes the text from two characters after the first colon up to one character before the last
     * colon.
     */
    private String parseParentName(String string) {
        return string.substring(string.indexOf(":") + 2, string.lastIndexOf(":") - 1);
    }

    /**
     * Same cut as parseClonotypeSample: the text up to one character before the first colon.
     */
    private String parseSampleName(String string) {
        return string.substring(0, string.indexOf(":") - 1);
    }

    /**
     * Text without a colon is returned whole; otherwise the text starting two characters after the
     * last colon is returned, so S :: P gives P.
     */
    private String parseClonotypePopulation(String samplePop) {
        if (!samplePop.contains(":")) {
            return samplePop;
        }
        return samplePop.substring((samplePop.lastIndexOf(":") + 2), samplePop.length());
    }

    /**
     * Merges the cell IDs of the selected clonotypes, or of all of them when nothing is selected,
     * per population key: P with a and b in one clonotype and c in another gives P with a, b and
     * c. Any exception is logged and the map built so far is returned.
     */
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

    /**
     * Returns the first gate, in getAllGates order, whose name equals popName ignoring case,
     * inside the sample whose name equals sampleName; null when none is found.
     */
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

    /**
     * Returns the sample node only when its own name equals popName; gates are not searched.
     */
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

    /**
     * Public entry point: true with the dialog means only that the dialog was opened, not that
     * anything was created.
     */
    public boolean repertoireAddClonotypes(boolean showExportDialog) {
        if (showExportDialog) {
            showExportClonotypesDialog();
            return true;
        } else {
            return repertoireAddClonotypes();
        }
    }

    /**
     * Gathers the cell IDs of the selected clonotypes, or of all shown when nothing is selected,
     * into one list and creates a single population under the current workspace population, named
     * Clonotype plus three random characters.
     */
    private boolean repertoireAddClonotypes() {
        boolean success = false;
        if (repertoireListView == null) {
            return success;
        }
        ObservableList<VDJ_Clonotype> selection = repertoireListView.getSelectionModel().getSelectedItems();
        selection = checkClonotypeSelection(selection);
        List<String> cellIDs = new ArrayList<>();
        selection.stream().map((clonotype) -> {
            return clonotype.getCellIDs();
        }).forEachOrdered((clonotypeCellIDs) -> {
            cellIDs.addAll(clonotypeCellIDs);
        });
        PopNode pop = VDJ_Explorer.getCurrentPop();
        success = addPopulations(pop, cellIDs, "Clonotype" + JFX_Utilities.getRandomString(3));
        return success;
    }

    /**
     * Takes the first topClonotypeCount clonotypes in list order and creates one population for
     * each population they occur in. With a count of 2, a first clonotype in P and Q and a second
     * in P alone give three new gates, because count grows per clonotype, not per gate.
     */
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
                // Joined without " :: ", which the charts would read as the population popName
                String clonotypeID = String.join("_", clonotype.getSequenceA(), clonotype.getSequenceB(), popName);
                // Clonotypes without a sequence A, or with the text null as A, make no gate.
                if (clonotype.getSequenceA() == null || clonotype.getSequenceA().equalsIgnoreCase("null")) {
                    continue;
                }
                PopNode pop = VDJ_Explorer.getCurrentPop();
                // A copy is passed because writePopulationCSV removes each matched ID from the
                // list it receives; the clonotype's own list stays whole for mergePopulation
                // below.
                success = addPopulations(pop, new ArrayList<>(cellIDs), clonotypeID, false);
                if (success) {
                    exportCellIDs(pop);
                    // The cells are then assigned to the current population in cellList, so the
                    // tables show them under it.
                    success = mergePopulation(pop, cellIDs);
                }
            }
            count++;
        }
        // success holds the outcome of the last gate attempted.
        if (success) {
            createPopulationsCheckList();
            DialogLauncher.showNotificationTraySuccess("Created Top Clonotypes: ", topClonotypeCount);
        }
        return success;
    }

    /**
     * Falls back to all table rows when nothing is selected; null when the table is empty as well.
     */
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
            // Without the dialog, the population name comes from the values chosen in the column
            // filters.
            String columnFilters = getColumnFiltersString();
            sysom("Current filter selections " + columnFilters);
            return repertoireAddPopulations(false, columnFilters);
        }
    }

    /**
     * Joins with underscores, with none at the ends: TRAV1 and TRAV2 give TRAV1_TRAV2, and an
     * empty list gives an empty string.
     */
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

    /**
     * Collects the selected values of every column whose filter has unselected values; with no
     * narrowed column the name is VDJ_ plus three random characters. For example narrowing
     * Variable to TRAV1 gives TRAV1.
     */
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

    /**
     * Needs selected rows. They are grouped by sample, parent and population through
     * compareAttributes, and each group becomes one new population on its matching workspace node.
     * For example rows owned by P1 and P2 under the name TRAV1 give two populations, each named
     * TRAV1_ followed by its group's name.
     */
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
            // The group's workspace node is looked up with comparePop; when none matches, the
            // sample node of VDJ_Explorer.getFJSample() is used.
            PopNode pop = findPopulationsObject(currentPopulation, pops);
            if (pop == null) {
                pop = VDJ_Explorer.getFJSample().getSampleNode();
            }
            // Several groups each get their own name and parameter, so that merging one group's CSV
            // does not write the other groups' cells outside their range gates
            success = addPopulations(pop, cellIDs, cellPops.size() > 1 ? populationName + "_" + currentPopulation.name() : populationName, verbose);
        }
        sysom("Finished adding populations.");
        // success reflects the last group only.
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
        // The CSV covers the events of the parent, or of the sample node when pop has no parent,
        // so the new parameter has a value for each of them.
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
            // The parent's IDs are read and cached under the parent node.
            cellIDs = readCellIDs(sampleCellIDFile, rootPop);
            if (cellIDs == null) {
                return false;
            }
        }
        // The merge file goes to a fresh temporary CSV.
        File populationCSV = VDJ_Utilities.getRandomCSVFile();
        success = writePopulationCSV(populationCSV, cellIDs, populationCellIDs, parameterName);
        // No population IDs, no owned cells or a failed write stop here before the workspace
        // sample is changed.
        if (!success) {
            return false;
        }
        // With the root-node-only setting, the merge and the gate go to the current population
        // instead of pop.
        if (settings.getRootNodeOnly()) {
            pop = VDJ_Explorer.getCurrentPop();
        }
        // The merge must make parameterName a parameter of the sample, since rangeGatePopulation
        // checks for it before gating.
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

    /**
     * Writes CellId and the new parameter for every ID of the parent: sample IDs a, b and c with
     * population ID b give rows a 2000, b 6000 and c 2000. Matched IDs are removed from
     * popCellIDs, so callers pass a list they can spare.
     */
    private boolean writePopulationCSV(File popCSV, List<String> sampleCellIDs, List<String> popCellIDs, String parameterName) {
        boolean success = false;
        List<String[]> exportArray = new ArrayList<>();
        String[] header = {"CellId", parameterName};
        exportArray.add(header);
        syso("sampleCellIDs size: " + sampleCellIDs.size());
        if (popCellIDs == null) {
            return false;
        }

        // Returns false when there are no population IDs or no owned cells.
        if (popCellIDs.size() < 1 || cellListFiltered().size() < 1) {
            return false;
        }

        // Cells of the population get a value inside the range gate, all others one below it
        for (int i = 0; i < sampleCellIDs.size(); i++) {
            String currentBarcode = sampleCellIDs.get(i);
            // List.contains and remove make the cost grow with sample IDs times population IDs.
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

    /**
     * Gates the parameter between 5800 and 6200, a range that holds the 6000 written for
     * population cells and leaves out the 2000 of the rest. Any exception gives false.
     */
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
            // The gate is built only when the sample already has the parameter, that is after a
            // successful merge.
            if (checkParameterExists(sample, parameter)) {
                PopNode subrangeNode = new PopNode(populationName, rangeGate, spec, ws, sample);
                parentNode.addAnalysisNode(subrangeNode);
                syso("Got parent node");
                // Uses the selected colour from settings and a hairline outline.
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

    /**
     * Scans every parameter, matching names ignoring case.
     */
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

    /**
     * Same CSV format as saveRepertoireChartData, written line by line.
     */
    private boolean writeCSV(List<String[]> data, File csvFile) {
        try {
            try (Writer writer = new FileWriter(csvFile);
                 CSVWriter csvWriter = new CSVWriter(writer, ',', CSVWriter.NO_QUOTE_CHARACTER, '"', "\n")) {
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

    /**
     * The sample must be a CSVSample; for another sample type the cast throws a
     * ClassCastException, which this method does not catch.
     */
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
                // A DemoModeException or NullPointerException from the merge leaves success false.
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


	/**
	 * Shows the population colour pickers beside the comparison chart; picking a
	 * colour redraws the selected chart.
	 */
	private void comparison_showGraphEditDecorations(boolean toggle) {
		VBox stPane = new VBox();
		double popColorWidth = 0;
		ObservableMap<String, JFXColorPickerSquare> colorMap = settings.getPopColorMap();
		for (Map.Entry<String, JFXColorPickerSquare> entry : colorMap.entrySet()) {
			String population = entry.getKey();
			JFXColorPickerSquare popColor = entry.getValue();

			popColor.setOnAction(new EventHandler() {
				@Override
				public void handle(Event event) {
					String chartType = comparisonChartList.getSelectionModel().getSelectedItem();
					comparison_updateComparisonChart(chartType);
				}
			});
			HBox popColorBox = new HBox();
			popColorWidth = popColor.getWidth();
			Text colorText = new Text(population);
			popColorBox.setPadding(new Insets(5));
			popColorBox.setSpacing(25);
			// As in showGraphEditDecorations, this moves the shared picker controls into the new
			// palette.
			popColorBox.getChildren().setAll(popColor, colorText);
			popColor.toBack();
			stPane.getChildren().addAll(popColorBox);
		}

		ScrollPane colorPalettePane = new ScrollPane(stPane);

		colorPalettePane.setStyle("-fx-background-color: white;");
		stPane.setStyle("-fx-background-color: white;");
		comparisonChartPane_Right.setStyle("-fx-background-color: white;");
		colorPalettePane.setVisible(true);
		
		// In toggle mode, a divider below 0.95 hides the colour panel by moving it to 1, and a
		// divider near 1 reopens the panel at 85/15. Without toggle, the panel is always opened.
		if (toggle) {
			double[] pos = comparisonGraphSplitPane.getDividerPositions();
			if (pos[0] < 0.95) {
				comparisonGraphSplitPane.setDividerPositions(new double[] { 1, 0 });
			} else {
				comparisonGraphSplitPane.setDividerPositions(new double[] { 0.85f, 0.15f });
			}
		} else {
			comparisonGraphSplitPane.setDividerPositions(new double[] { 0.85f, 0.15f });
		}

		comparisonChartPane_Right.getChildren().setAll(colorPalettePane);
	}

	/**
	 * Three chart types; the listener is added before select(0), so the first chart is drawn as
	 * soon as the list is filled.
	 */
	private void comparison_populateComparisonChartlist() {
		List<String> chartTypes = new ArrayList<String>();
		chartTypes.add("Variable IRad");
		chartTypes.add("Joining IRad");
		chartTypes.add("Clonotype Diversity");

		comparisonChartList.getItems().setAll(chartTypes);
		comparisonChartList.getSelectionModel().selectedIndexProperty()
				.addListener((o, oldVal,
						newVal) -> comparisonChartSelected(o, oldVal, newVal));
		comparisonChartList.getSelectionModel().select(0);
	}

	private void comparisonChartSelected(ObservableValue<? extends Number> o, Number oldVal, Number newVal) {
		if (newVal.intValue() >= 0) {
			comparison_updateComparisonChart(comparisonChartList.getItems().get(newVal.intValue()));
		}
	}

	private void comparison_updateComparisonChart(String chartType) {
		// Variable IRad and Joining IRad draw divergence doughnuts for that gene; an unknown type
		// draws nothing.
		switch (chartType) {
		case "Variable IRad":
			comparison_addShannonDivergenceDoughnutChart("Variable");
			break;
		case "Joining IRad":
			comparison_addShannonDivergenceDoughnutChart("Joining");
			break;
		case "Clonotype Diversity":
			comparison_addClonotypeDiversityDoughnutChart();
			break;
		}
	}

	/**
	 * One doughnut per population, each with Concensus and Unique slices, laid out in a scrolling
	 * tile pane sized to the chart pane's minimum height.
	 */
	private void comparison_addClonotypeDiversityDoughnutChart() {
		TilePane tlPane = new TilePane();
		List<DoughnutChart> charts = FXCollections.observableArrayList();

		HashMap<String, ObservableList<PieChart.Data>> mapClonotypeDiversity = comparison_getClonotypeDiversityPieChart();
		for (String population : mapClonotypeDiversity.keySet()) {
			ObservableList<PieChart.Data> pieChartData = mapClonotypeDiversity.get(population);
			DoughnutChart chart = new DoughnutChart(pieChartData);

			chart.setTitle(parseClonotypePopulation(population));
			chart.setLegendVisible(false);
			addGraphContextMenu(chart);
			applyCustomColorPieChart(pieChartData);

			charts.add(chart);
		}
		tlPane.getChildren().setAll(charts);
		ScrollPane scroll = new ScrollPane(tlPane);

		scroll.setMaxHeight(comparisonChartPane.getMinHeight());
		tlPane.setMaxHeight(comparisonChartPane.getMinHeight());
		scroll.setPrefHeight(comparisonChartPane.getMinHeight());
		tlPane.setPrefHeight(comparisonChartPane.getMinHeight());

		comparisonChartPane.getChildren().setAll(scroll);
	}

	/**
	 * One doughnut per population whose slices are its divergence from each other population, each
	 * slice coloured with the other population's colour.
	 */
	private void comparison_addShannonDivergenceDoughnutChart(String gene) {
		TilePane tlPane = new TilePane();
		List<DoughnutChart> charts = FXCollections.observableArrayList();

		HashMap<String, ObservableList<PieChart.Data>> mapJSD = comparison_getJSD_DoughnutData(gene);
		tlPane.setStyle("-fx-background-color: white;");
		syso("JSD size: " + mapJSD.size());
		for (String population : mapJSD.keySet()) {
			ObservableList<PieChart.Data> pieChartData = mapJSD.get(population);
			DoughnutChart chart = new DoughnutChart(pieChartData);

			chart.setTitle(parseClonotypePopulation(population));
			chart.setLegendVisible(false);
			addGraphContextMenu(chart);
			applyPopColorPiecChartData(pieChartData);

			// The title label is looked up so that long population names can wrap.
			Label l = (Label) chart.lookup(".chart-title");
			l.setWrapText(true);
			chart.setStyle("-fx-background-color: white;");
			charts.add(chart);
		}

		tlPane.getChildren().setAll(charts);

		ScrollPane scroll = new ScrollPane(tlPane);
		scroll.setStyle("-fx-background-color: white;");

		int offset = 0;
		scroll.setMaxSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
		tlPane.setMaxSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
		scroll.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
		tlPane.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
		// Anchored on both sides, the scroll pane follows the chart pane's width as the palette opens.
		AnchorPane.setLeftAnchor(scroll, 0.0);
		AnchorPane.setRightAnchor(scroll, 0.0);

		comparisonChartPane.getChildren().setAll(scroll);
	}

	/**
	 * Each slice is named after another population, so its colour comes from that population's
	 * picker; an unmatched slice keeps its default colour.
	 */
	private void applyPopColorPiecChartData(ObservableList<PieChart.Data> pieChartData) {
		ObservableMap<String, JFXColorPickerSquare> popColorMap = settings.getPopColorMap();
		if (pieChartData.size() > 0) {
			for (int i = 0; i < pieChartData.size(); i++) {
				PieChart.Data data = pieChartData.get(i);
				String popName = data.getName();
				popName = parseClonotypePopulation(popName);
				syso("Curr Pop: " + popName);
				for (String string : popColorMap.keySet()) {
					// The population part of each key is matched.
					if (parseClonotypePopulation(string).equals(popName)) {
						Color color = popColorMap.get(string).getValue();
						String hex2 = JFX_Utilities.toRGBCode(color);
						syso(hex2);
						data.getNode().setStyle("-fx-pie-color: " + hex2 + ";");
					}
				}
			}
		}
	}

	private void applyCustomColorPieChart(ObservableList<PieChart.Data> pieChartData) {
		// Starting from rgb(200,50,50), each slice lowers red and raises green and blue by
		// smallStep; with 4 slices the colours are rgb(200,50,50), rgb(150,100,100),
		// rgb(100,150,150) and rgb(50,200,200). A channel leaving 10 to 254 is reset to 150.
		int r = 200;
		int g = 50;
		int b = 50;
		if (pieChartData.size() > 0) {
			// Integer division: with more than 200 slices smallStep is 0, so every slice then gets
			// the same colour. For example, 4 slices give smallStep = 50.
			int smallStep = 200 / pieChartData.size();

			// Sorting puts the smallest value first, so that slice gets the starting colour.
			Collections.sort(pieChartData, new Comparator<PieChart.Data>() {
				public int compare(PieChart.Data o1, PieChart.Data o2) {
					return new BigDecimal(o1.getPieValue()).compareTo(new BigDecimal(o2.getPieValue()));
				}
			});
			for (int i = 0; i < pieChartData.size(); i++) {
				PieChart.Data data = pieChartData.get(i);
				if (r >= 255 || r < 10) {
					r = 150;
				}
				if (g >= 255 || g < 10) {
					g = 150;
				}
				if (b >= 255 || b < 10) {
					b = 150;
				}

				data.getNode().setStyle("-fx-pie-color: " + "rgb(" + r + "," + g + "," + b + ");");
				b += smallStep;
				g += smallStep;
				r -= smallStep;
			}
		}
	}

	/**
	 * Builds the doughnut's menu and installs a tooltip per slice that follows value changes.
	 */
	private void addGraphContextMenu(DoughnutChart chart) {
		final ContextMenu tableContextMenu = new ContextMenu();
		tableContextMenu.setAutoHide(true);
		MenuItem changeTitle = new MenuItem("Change Title");
		MenuItem saveChartFile = new MenuItem("Save Chart to File");
		MenuItem saveChartFiles = new MenuItem("Save Chart to File");
		MenuItem saveCharstFiles = new MenuItem("Save Charts to File");
		MenuItem saveChartLayout = new MenuItem("Save Chart to Layout");
		MenuItem exportChartData = new MenuItem("Export Chart Data");
		MenuItem editChart = new MenuItem("Toggle Edit Chart");

		FontAwesomeIconView editChartIcon = new FontAwesomeIconView(FontAwesomeIcon.EDIT);
		editChart.setGraphic(editChartIcon);
		editChart.setOnAction((ActionEvent event) -> editComparisonChart(event));

		FontAwesomeIconView changeTitleIcon = new FontAwesomeIconView(FontAwesomeIcon.EDIT);
		changeTitle.setGraphic(changeTitleIcon);
		changeTitle.setOnAction((ActionEvent event) -> changeComparisonChartTitle(event));

		FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
		saveChartFile.setGraphic(saveChartFileIcon);
		saveChartFile.setOnAction((ActionEvent event) -> saveComparisonChartToFile(chart, event));

		FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
		saveChartLayout.setGraphic(saveChartLayoutIcon);
		saveChartLayout.setOnAction((ActionEvent event) -> saveComparisonChartToLayout(chart, event));

		FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
		exportChartData.setGraphic(exportChartIcon);
		exportChartData.setOnAction((ActionEvent event) -> exportComparisonChartData(chart, event));
		// The menu holds four items: palette toggle, save to file, save to layout and data export.
		tableContextMenu.getItems().addAll(editChart, saveChartFile, saveChartLayout, exportChartData);
		// A non-primary click opens the menu over root; any click while it is showing hides it.
		chart.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				sysom("Cliked chart");
				// Hide the context menu if it's already showing
				if (tableContextMenu.isShowing()) {
					tableContextMenu.hide();
				}
				// Show the context menu on a right click
				else if (!MouseButton.PRIMARY.equals(event.getButton())) {
					tableContextMenu.show(root, event.getScreenX(), event.getScreenY());
				}
			}
		});

		chart.getData().stream().forEach((data) -> {
			Tooltip t = new Tooltip(JFX_Utilities.doubleColon(data.getName(), data.getPieValue()));
			Tooltip.install(data.getNode(), t);

			data.pieValueProperty().addListener((observable, oldValue,
					newValue) -> updateSliceTooltip(t, data, observable, oldValue, newValue));
		});
	}

	private void editComparisonChart(ActionEvent event) {
		comparison_showGraphEditDecorations(true);
	}

	/**
	 * Edits the same title button that the repertoire pane uses, whose text feeds default file
	 * names.
	 */
	private void changeComparisonChartTitle(ActionEvent event) {
		new TextInputDialog(getChartTitle()).showAndWait().ifPresent(title -> updateChartTitle(title));
	}

	/**
	 * Asks for a folder; the chart is written there as a PNG named after its title.
	 */
	private void saveComparisonChartToFile(DoughnutChart chart, ActionEvent event) {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		directoryChooser.setTitle("Save Comparison Graph");
		directoryChooser.setInitialDirectory(JFX_Utilities.getDesktopFile());
		File selectedFile = directoryChooser.showDialog(null);
		if (selectedFile == null) {
			DialogLauncher.showNotificationTrayWarning("Folder not selected, aborting export.");
			return;
		}
		comparison_getImageChartFile(chart, selectedFile);
	}

	private void saveComparisonChartToLayout(DoughnutChart chart, ActionEvent event) {
		comparison_toLayoutCharts(chart);
	}

	/**
	 * Exports this chart's slices through the same CSV save dialog as the repertoire chart.
	 */
	private void exportComparisonChartData(DoughnutChart chart, ActionEvent event) {
		saveRepertoireChartData(comparison_getComparisonChartData(chart));
	}

	private void updateSliceTooltip(Tooltip t, PieChart.Data data, ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		t.setText(JFX_Utilities.doubleColon(data.getName(), data.getPieValue()));
	}

	/**
	 * Gets usage of a clonotype gene per population, in terms of cell count
	 * 
	 * <p>
	 * Captures the two attributes of each clonotype and, if both are assigned,
	 * saves them to a map and increments the count by the population's cell count.
	 * </p>
	 * 
	 * @return nested map containing population -> gene -> usage count.
	 */
	private HashMap<String, HashMap<String, Integer>> getJSDGenes(String gene) {
		syso("Getting attributes from clonotypes");
		HashMap<String, HashMap<String, Integer>> datasetRoot = new HashMap<>();
		// Reads every clonotype in the list view, so the repertoire pane must have built that list
		// first.
		ObservableList<VDJ_Clonotype> selected = repertoireListView.getItems();
		if (selected != null) {
			syso("Selected size: " + selected.size());
			boolean chainA = true;
			boolean chainB = false; // only chain A is counted for now
			for (VDJ_Clonotype clonotype : selected) {
				String attributeA = "";
				String attributeB = "";
				switch (gene) {
				case "Variable":
					attributeA = clonotype.variableA();
					attributeB = clonotype.variableB();
					break;
				case "Joining":
					attributeA = clonotype.joiningA();
					attributeB = clonotype.joiningB();
					break;
				}
				// Both attributes must be assigned, even though only A is counted.
				if (!VDJ_Utilities.isVDJ_NOT_ASSIGNED(attributeA) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(attributeB)) {
					HashMap<String, List<String>> populations = clonotype.getCellIDMap();
					syso("PopMap : " + populations.size());
					for (Map.Entry<String, List<String>> entry : populations.entrySet()) {
						String pop = entry.getKey();
						// Counts cells, not clonotypes: a clonotype with TRAV1 and 3 cells in P
						// adds 3 to P's TRAV1 entry.
						Integer cellCount = entry.getValue().size();
						syso("Pop: " + pop + " :: cellCount: " + cellCount);
						if (datasetRoot.containsKey(pop)) {
							// population exists, update its genemap
							HashMap<String, Integer> innerData = datasetRoot.get(pop);
							if (chainA) {
								if (innerData.containsKey(attributeA)) {
									innerData.put(attributeA, innerData.get(attributeA) + cellCount);
								} else {
									// new innerData entry with attributeA and
									// this population's cell count
									innerData.put(attributeA, cellCount);
								}
							}
							if (chainB) {
								if (innerData.containsKey(attributeB)) {
									innerData.put(attributeB, innerData.get(attributeB) + cellCount);
								} else {
									// new innerData entry with attributeB and
									// this population's cell count
									innerData.put(attributeB, cellCount);
								}
							}
						} else {
							// gene map doesn't contain this population, make a
							// new innerData
							// and immediately add to root.
							HashMap<String, Integer> newMap = new HashMap<>();
							if (chainA) {
								newMap.put(attributeA, cellCount);
							}
							if (chainB) {
								newMap.put(attributeB, cellCount);
							}
							datasetRoot.put(pop, newMap);
							syso("Put " + pop + " > map: " + attributeA + " :: " + cellCount);
						}
					}
				}
			}
			syso("Dataset root size: " + datasetRoot.size());
		}
		return datasetRoot;
	}

	/**
	 * Counts owned cells per population part of the owner name: 4 cells in P and 2 in Q give P 4
	 * and Q 2.
	 */
	private ObservableList<ChartDataRadial> comparison_getRadialData() {
		HashMap<String, Double> data = new HashMap<>();
		for (VDJ_Cell cell : cellListFiltered()) {
			String population = cell.owningPopulation();
			population = parseClonotypePopulation(population);
			if (data.containsKey(population)) {
				Double count = data.get(population);
				data.put(population, count + 1);
			} else {
				data.put(population, (double) 1);
			}
		}

		ObservableList<ChartDataRadial> answer = FXCollections.observableArrayList();
		for (Map.Entry<String, Double> entry : data.entrySet()) {
			String key = entry.getKey();
			Double value = entry.getValue();
			syso("Key: " + key + " data: " + value);
			ChartDataRadial currData = new ChartDataRadial(key, value, JFX_Utilities.getScenePaletteColor());
			currData.setName(key);
			answer.add(currData);
		}
		return answer;
	}

	private HashMap<String, ObservableList<PieChart.Data>> comparison_getJSD_DoughnutData(String gene) {
		HashMap<String, Double[]> usageMap = comparison_getGeneArrays(gene);
		syso("Usage map: " + usageMap.size());
		return comparison_getJSDPieChart(usageMap);
	}

	/**
	 * Turns the per-population gene counts into arrays aligned on one gene order, so index i means
	 * geneNames.get(i) in every array. For example P with V1 3 and V2 1, and Q with V2 4 and V3 2,
	 * give names V1, V2 and V3 and the arrays 3, 1, 0 and 0, 4, 2; the name order follows HashMap
	 * iteration.
	 */
	private HashMap<String, Double[]> comparison_getGeneArrays(String gene) {
		List<String> geneNames = new ArrayList<>();
		HashMap<String, HashMap<String, Integer>> popUsage = getJSDGenes(gene);

		// collect the gene names of all populations
		for (Map.Entry<String, HashMap<String, Integer>> entry : popUsage.entrySet()) {
			syso("Pop: " + entry.getKey());
			HashMap<String, Integer> geneMap = entry.getValue();
			for (Map.Entry<String, Integer> entry1 : geneMap.entrySet()) {
				String key = entry1.getKey();
				Integer value = entry1.getValue();
				syso("Gene: " + key + " Count: " + value);
				if (!geneNames.contains(key)) {
					geneNames.add(key);
				}
			}
		}

		// make sure every gene exists in each population's gene map
		for (Map.Entry<String, HashMap<String, Integer>> entry : popUsage.entrySet()) {
			String pop = entry.getKey();
			syso("Pop: " + entry.getKey());
			HashMap<String, Integer> geneMap = entry.getValue();

			for (String geneName : geneNames) {
				if (!geneMap.containsKey(geneName)) {
					// Zero fills give every array the same length, which performJSD requires.
					geneMap.put(geneName, 0);
					syso("Added: " + geneName);
				} else {
					syso("Skipped: " + geneName);
				}
			}
			popUsage.put(pop, geneMap);
		}

		HashMap<String, Double[]> popMap = new HashMap<>();
		for (Map.Entry<String, HashMap<String, Integer>> entry : popUsage.entrySet()) {
			String population = entry.getKey();
			HashMap<String, Integer> geneMap = entry.getValue();
			syso("Gene map: " + geneMap.size());
			// geneMap.size() equals the number of gene names after the fill above.
			Double[] popArray = new Double[geneMap.size()];
			for (int i = 0; i < geneMap.size(); i++) {
				popArray[i] = (geneMap.get(geneNames.get(i)) + 0.);
				syso("Gene " + geneNames.get(i) + " " + popArray[i] + "");
			}
			popMap.put(population, popArray);
		}
		syso("PopMap getGeneUsageMap: " + popMap.size());
		return popMap;
	}

	/**
	 * Groups clonotypes by population key, then counts for each population the clonotypes whose A
	 * and B identifiers also occur in another population: with 5 clonotypes in P, 2 of them also
	 * in Q, P gets Concensus 2 and Unique 3.
	 */
	private HashMap<String, ObservableList<PieChart.Data>> comparison_getClonotypeDiversityPieChart() {
		HashMap<String, ObservableList<PieChart.Data>> map = new HashMap<>();
		HashMap<String, List<VDJ_Clonotype>> clonoMap = new HashMap<>();
		ObservableList<VDJ_Clonotype> clonotypes = repertoireListView.getItems();
		for (VDJ_Clonotype clonotype : clonotypes) {
			HashMap<String, List<String>> clonotypeMap = clonotype.getCellIDMap();
			// A clonotype with cells in several populations is listed under each of them.
			for (Map.Entry<String, List<String>> entry : clonotypeMap.entrySet()) {
				String key = entry.getKey();
				if (!clonoMap.containsKey(key)) {
					List<VDJ_Clonotype> clonoList = new ArrayList<>();
					clonoList.add(clonotype);
					clonoMap.put(key, clonoList);
				} else {
					List<VDJ_Clonotype> clonoList = clonoMap.get(key);
					clonoList.add(clonotype);
					clonoMap.put(key, clonoList);
				}
			}
		}

		for (Map.Entry<String, List<VDJ_Clonotype>> outerMap : clonoMap.entrySet()) { // original
																						// pop
			String outPop = outerMap.getKey();
			List<VDJ_Clonotype> outerClonotypes = outerMap.getValue();
			ObservableList<PieChart.Data> pieData = null;
			if (map.containsKey(outPop)) {
				pieData = map.get(outPop);
			} else {
				pieData = FXCollections.observableArrayList();
			}

			double concensus = 0.;
			List<VDJ_Clonotype> shared = new ArrayList<>();
			for (Map.Entry<String, List<VDJ_Clonotype>> innerMap : clonoMap.entrySet()) { // this
																							// pop
																							// includes
																							// all
																							// other
																							// populations
																							// but
																							// the
																							// one
																							// selected
																							// in
																							// outerMap.
				String innerPop = innerMap.getKey();
				if (innerPop.equalsIgnoreCase(outPop)) {
					continue; // skip checking against current population. Population
					// should not overlap with itself.
				}
				List<VDJ_Clonotype> innerClonotypes = innerMap.getValue();

				for (VDJ_Clonotype innerClonotype : innerClonotypes) {
					String innerCDR3A = innerClonotype.getIdentifierA().get();
					String innerCDR3B = innerClonotype.getIdentifierB().get();

					for (VDJ_Clonotype outerClonotype : outerClonotypes) {
						String outerCDR3A = outerClonotype.getIdentifierA().get();
						String outerCDR3B = outerClonotype.getIdentifierB().get();

						// Two clonotypes match only when both identifiers match, ignoring case.
						// Each outer clonotype that matches in another population counts once.
						if (outerCDR3A.equalsIgnoreCase(innerCDR3A) && outerCDR3B.equalsIgnoreCase(innerCDR3B)
								&& !shared.contains(outerClonotype)) {
							shared.add(outerClonotype);
							concensus += 1.;
						}
					}
				}
			}
			pieData.add(new PieChart.Data("Concensus", concensus));
			double nonConcensus = outerClonotypes.size() - concensus;
			pieData.add(new PieChart.Data("Unique", nonConcensus));

			map.put(outPop, pieData);
		}
		return map;
	}


    // ============================= COMPARISON TAB ==================== //
    private HashMap<String, ObservableList<PieChart.Data>> comparison_getJSDPieChart(HashMap<String, Double[]> popMap) {
        // For each population, one slice per other population holds their divergence; a population
        // is not compared with itself.
        HashMap<String, ObservableList<PieChart.Data>> map = new HashMap<>();
        // first lets get all pops one by one
        for (Map.Entry<String, Double[]> outerPops : popMap.entrySet()) {
            String mainPop = outerPops.getKey();
            Double[] outerArray = outerPops.getValue();

            ObservableList<PieChart.Data> pieData = null;
            // this will be below inner loop for each run of original (current pop/fam)
            if (map.containsKey(mainPop)) {
                pieData = map.get(mainPop);
            } else {
                pieData = FXCollections.observableArrayList();
            }

            for (Map.Entry<String, Double[]> innerPops : popMap.entrySet()) {
                String comparatorPop = innerPops.getKey();
                // now lets get an inner loop for this one
                if (!comparatorPop.equalsIgnoreCase(mainPop)) {
                    // now lets perform JSD with original vs  other
                    syso(comparatorPop + " " + mainPop + " calc");
                    Double[] innerArray = innerPops.getValue();
                    double resultValue = performJSD(outerArray, innerArray); 
                    syso("JSD: " + comparatorPop + " " + resultValue);
                    String popOnly = parseClonotypePopulation(comparatorPop);
                    
                    // Rounded to two decimals with Locale.ROOT so the formatted text uses a dot,
                    // which Double.parseDouble needs: 0.12345 becomes 0.12.
                    pieData.add(new PieChart.Data(popOnly, Double.parseDouble((String.format(Locale.ROOT, "%.2f", resultValue)))));
                } else {
                    syso(comparatorPop + " " + mainPop + " skip");
                }

            }
            map.put(mainPop, pieData);
        }

        syso("JSD Map size:" + map.size());
        return map;
    }
    
    private double performJSD(Double[] currentArray, Double[] comparatorArray) {
        // 1 is returned when the arrays differ in length or the computation throws.
        double result = 1D;
        try {
            
        
        if(currentArray.length != comparatorArray.length) {
            DialogLauncher.showNotificationTrayError("P1 and P2 aren't the same length");
            return 1D;
        }

        // CONVERT Double[] TO double[]
        double[] currentPop = Stream.of(currentArray).mapToDouble(Double::doubleValue).toArray();
        double[] comparatorPop = Stream.of(comparatorArray).mapToDouble(Double::doubleValue).toArray();
        // NORMALIZE DATA
        double sumCurrent = Arrays.stream(currentPop).sum();
        double sumComparator = Arrays.stream(comparatorPop).sum();

        // Both arrays become percentages of their own totals: counts 2, 2 and 1, 3 become 50, 50
        // and 25, 75.
        for (int i = 0; i < currentPop.length; i++) {
            currentPop[i] = (currentPop[i] / sumCurrent) * 100;
            comparatorPop[i] = (comparatorPop[i] / sumComparator) * 100;
        }
        // now do JSD on it
        result = JSD.jensenShannonDivergence(currentPop, comparatorPop);
        } catch(Exception e) {
            DialogLauncher.showNotificationTrayERROR("Error", "Failure in calculating JSD", 1);
        }
        return result;
    }

    /**
     * Draws one radial bar per population from comparison_getRadialData into the comparison pane,
     * with a menu on non-primary clicks.
     */
    private void addRadialChart() {

        ObservableList<ChartDataRadial> chartDatas = comparison_getRadialData();

        RadialChart graph = new RadialChart();

        chartDatas.forEach((ChartDataRadial chartData) -> {
            graph.addChartData(chartData);
        });
        graph.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
        graph.setBarBorderColor(Color.rgb(90, 90, 90, .1));
        graph.setTextColor(Color.BLACK);
        graph.setPrefSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
        comparisonChartPane.getChildren().setAll(graph);

        // === CREATE CONTEXT MENU ON TORTA === //
        // general button
        ContextMenu tableContextMenu = new ContextMenu();
        MenuItem saveChartFile = new MenuItem("Save Chart to File");
        MenuItem saveChartLayout = new MenuItem("Save Chart to Layout");
        MenuItem exportChartData = new MenuItem("Export Chart Data");

        // icons for context menu
        FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
        saveChartFile.setGraphic(saveChartFileIcon);
        saveChartFile.setOnAction((ActionEvent event) -> {
            saveRadialChartToFile(event);
        });

        FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
        saveChartLayout.setGraphic(saveChartLayoutIcon);
        saveChartLayout.setOnAction((ActionEvent event) -> {
            saveRadialChartToLayout(event);
        });

        FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
        exportChartData.setGraphic(exportChartIcon);
        exportChartData.setOnAction((ActionEvent event) -> {
            exportRadialChartData(event);
        });

        tableContextMenu.getItems().addAll(saveChartFile, saveChartLayout, exportChartData);
        graph.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!MouseButton.PRIMARY.equals(event.getButton())) {
                    tableContextMenu.show(root, event.getScreenX(), event.getScreenY());
                }
            }
        });
    }

    private void saveRadialChartToFile(ActionEvent event) {
        comparison_getImageChart();
    }

    private void saveRadialChartToLayout(ActionEvent event) {
        comparison_getImageChartFile(true);
    }

    private void exportRadialChartData(ActionEvent event) {
        comparison_exportCharts();
    }

    

    /**
     * Adds a tree node for each child gate of pop, skipping gates with a zero share or with the
     * parent's name, and recurses into it; the share is 100 times the gate's count over the
     * parent's count.
     */
    private void recursionLeafNodes(TreeNode tree, AppNode pop) {
        if (pop != null) {
            syso("Pop: " + pop.getName());
            // get each gate from pop
            List<AppNode> gates = pop.getChildren();
            if (gates != null && gates.size() > 0) {
                for (AppNode gate : gates) {
                    String gateName = gate.getName();
                    double gateCount = 100 * (gate.getCount() / pop.getCount());
                    syso("GateName: " + gateName);

                    if (pop.getName().equalsIgnoreCase(gateName) || gateCount == 0D) {
                        // do nothing
                    } else {
                        TreeNode subRootChild = new TreeNode(new ChartData(gateName, gateCount, JFX_Utilities.getJavaSceneRandomColor()), tree);

                        List<AppNode> subGates = pop.getChildren();
                        if (subGates.size() > 0) {
                            syso("Children " + subGates.size() + " : " + pop.getName());
                            recursionLeafNodes(subRootChild, gate);
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Builds a tree rooted at the sample node of VDJ_Explorer.getFJSample(), with its first-level
     * gates and their descendants, and shows it as an interactive sunburst in the comparison pane;
     * selecting a segment logs its name and value.
     */
    private void addSunburstChart() {
        SampleNode curSample = VDJ_Explorer.getFJSample().getSampleNode();
        TreeNode topTree = new TreeNode(new ChartData(curSample.getName(), curSample.getFrequency(), JFX_Utilities.getJavaSceneRandomColor()));

        for (AppNode sample : curSample.getChildren()) {
            double subRootCount = 100 * (sample.getCount() / curSample.getCount());
            String subRootName = sample.getName();

            if (subRootCount == 0D) {
                // skip
            } else {

                // sub root is basically the gates
                TreeNode subRoot = new TreeNode(new ChartData(subRootName, subRootCount,
                        JFX_Utilities.getJavaSceneRandomColor()), topTree);

                if (sample.getChildCount() > 0) {

                    // lets do a function to go through leaf nodes
                    recursionLeafNodes(subRoot, sample);
                }
            }
        }

        topTree.setOnTreeNodeEvent(e -> {
            TreeNodeEvent.EventType type = e.getType();
            if (TreeNodeEvent.EventType.NODE_SELECTED == type) {
                TreeNode segment = e.getSource();
                syso(segment.getData().getName() + ": " + segment.getData().getValue());
            }
        });

        // draw a chart
        // Only start up the static graph //
        SunburstChart sunburstChart = SunburstChartBuilder.create()
                .prefSize(400, 400)
                .tree(topTree)
                .textOrientation(TextOrientation.TANGENT)
                .useColorFromParent(false)
                .visibleData(VisibleData.NAME)
                .backgroundColor(Color.WHITE)
                .textColor(Color.WHITE)
                .autoTextColor(true)
                .useChartDataTextColor(true)
                .decimals(1)
                .interactive(false)
                .build();
        
        // INTERACTIVE GRAPH //
        SunburstChart interactiveSunburstChart = SunburstChartBuilder.create()
                .prefSize(400, 400)
                .tree(topTree)
                .textOrientation(TextOrientation.TANGENT)
                .useColorFromParent(false)
                .visibleData(VisibleData.NAME)
                .backgroundColor(Color.WHITE)
                .textColor(Color.WHITE)
                .autoTextColor(true)
                .useChartDataTextColor(true)
                .decimals(1)
                .interactive(true)
                .build();

        interactiveSunburstChart.setMaxSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
        interactiveSunburstChart.setPrefSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
        
        comparisonChartPane.setMaxSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
        comparisonChartPane.getChildren().setAll(interactiveSunburstChart);

        // general button
        ContextMenu tableContextMenu = new ContextMenu();
        MenuItem saveChartFile = new MenuItem("Save Chart to File");
        MenuItem saveChartLayout = new MenuItem("Save Chart to Layout");
        MenuItem exportChartData = new MenuItem("Export Chart Data");
        MenuItem refreshGraph = new MenuItem("Export Chart Data");

        // icons for context menu
        FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
        saveChartFile.setGraphic(saveChartFileIcon);
        saveChartFile.setOnAction((ActionEvent event) -> {
            saveSunburstChartToFile(event);
        });

        FontAwesomeIconView refreshFileIcon = new FontAwesomeIconView(FontAwesomeIcon.REFRESH);
        refreshGraph.setGraphic(refreshFileIcon);
        refreshGraph.setOnAction((ActionEvent event) -> {
            refreshSunburstChart(event);
        });

        FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
        saveChartLayout.setGraphic(saveChartLayoutIcon);
        saveChartLayout.setOnAction((ActionEvent event) -> {
            saveSunburstChartToLayout(event);
        });

        FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
        exportChartData.setGraphic(exportChartIcon);
        exportChartData.setOnAction((ActionEvent event) -> {
            exportSunburstChartData(event);
        });

        // The menu opens on a non-primary click; its refresh item rebuilds the chart from the
        // workspace.
        tableContextMenu.getItems().addAll(refreshGraph, saveChartFile, saveChartLayout, exportChartData);
        interactiveSunburstChart.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (!MouseButton.PRIMARY.equals(event.getButton())) {
                    tableContextMenu.show(root, event.getScreenX(), event.getScreenY());
                }
            }
        });
    }

    private void saveSunburstChartToFile(ActionEvent event) {
        comparison_getImageChart();
    }

    private void refreshSunburstChart(ActionEvent event) {
        addSunburstChart();
    }

    private void saveSunburstChartToLayout(ActionEvent event) {
        comparison_getImageChartFile(true);
    }

    private void exportSunburstChartData(ActionEvent event) {
        comparison_exportCharts();
    }

    // ============================= SAVING ============================ //
    private List<String[]> comparison_getComparisonChartData(DoughnutChart chart) {
        // Header Population, PieValue, then one row per slice: a chart with Concensus 2 and Unique
        // 3 gives three rows.
        ObservableList<PieChart.Data> data = chart.getData();

        List<String[]> outData = new ArrayList<>();
        String[] header = {"Population", "PieValue"};
        outData.add(header);
        data.forEach((pop) -> {
            outData.add(new String[]{pop.getName(), pop.getPieValue() + ""});
        });
        return outData;
    }

    /**
     * Concatenates the rows of every doughnut in the pane, each with its own header, so two charts
     * of two slices give six rows.
     */
    private List<String[]> comparison_getComparisonChartsData() {
        ObservableList<DoughnutChart> donuts = comparison_getDoughnutCharts();
        List<String[]> datas = new ArrayList<>();

        for (DoughnutChart donut : donuts) {
            datas.addAll(comparison_getComparisonChartData(donut));
        }
        return datas;
    }

    /**
     * Asks for a PNG file on the desktop and snapshots the whole comparison pane into it.
     */
    private File comparison_getImageChart() {
        File selectedFile = null;
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save VDJ Graph");

        // Set extension filter
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("PNG", "*.png")
        );

        // Set to user's desktop
        fileChooser.setInitialDirectory(JFX_Utilities.getDesktopFile());

        fileChooser.setInitialFileName("VDJ_" + getChartTitle() + JFX_Utilities.getRandomString(3));

        // Choose file to output
        selectedFile = fileChooser.showSaveDialog(null);
        // If the user closes the window
        if (selectedFile == null) {
            DialogLauncher.showNotificationTrayWarning("File not selected, aborting export.");
            return null;
        }
        selectedFile = JFX_Utilities.checkFileExtension(selectedFile, "PNG");
        return comparison_getImageChartFile(selectedFile);
    }

    private File comparison_getImageChartFile() {
        return comparison_getImageChartFile(false);
    }

    private File comparison_getImageChart(File selectedFile) {
        return getImageRepertoireChart();
    }

    /**
     * Writes the pane to a random name in the plugin folder and, when asked, adds the image to a
     * new layout named after the run.
     */
    private File comparison_getImageChartFile(boolean addToLE) {
        File outputFile = new File(VDJ_Explorer.getPluginFolderPath(), JFX_Utilities.getRandomString(8));
        // LayoutName
        String layoutName = "ComparisonChart_Run_" + settings.getRunName() + "_" + JFX_Utilities.getRandomString(3);
        outputFile = comparison_getImageChartFile(outputFile);
        if (addToLE) {
            JFX_Utilities.addImageToLE(outputFile, VDJ_Explorer.getFJSample(), layoutName);
        }
        return outputFile;
    }

    /**
     * Snapshots the comparison pane at its current size; the file is returned whether or not the
     * write succeeded.
     */
    private File comparison_getImageChartFile(File imageFile) {
        imageFile = JFX_Utilities.checkFileExtension(imageFile, "PNG");
        // Convert the chart pane to a writable image
        WritableImage writableImage = new WritableImage((int) comparisonChartPane.getWidth(), (int) comparisonChartPane.getHeight());

        comparisonChartPane.snapshot(null, writableImage);

        RenderedImage renderedImage = SwingFXUtils.fromFXImage(writableImage, null);

        //Write the snapshot to the chosen file
        boolean written = false;
        try {
            written = ImageIO.write(renderedImage, "PNG", imageFile);
            if (!written) {
                DialogLauncher.showNotificationTrayError("Could not create an image out of chart, rendered image error.");
            }
        } catch (IOException ex) {
            DialogLauncher.showNotificationTrayError("Could not create an image out of chart.");
        }
        return imageFile;
    }

    private File comparison_getImageChartFile(Node node) {
        return comparison_getImageChartFile(node, VDJ_Explorer.getPluginFolder());
    }

    /**
     * A node that is not a DoughnutChart gives null.
     */
    private File comparison_getImageChartFile(Node node, File dir) {
        DoughnutChart chart = null;
        try {
            chart = ((DoughnutChart) node);

        } catch (Exception e) {
            sysom("not a chart");
            return null;
        }
        // The name is the chart title followed by PNG, passed through checkFileExtension, so two
        // charts with the same title write the same file.
        File imageFile = new File(dir, chart.getTitle() + "PNG");
        imageFile = JFX_Utilities.checkFileExtension(imageFile, "PNG");
        // Convert the chart to a writable image
        WritableImage writableImage = new WritableImage((int) chart.getWidth(), (int) chart.getHeight());

        chart.snapshot(null, writableImage);

        RenderedImage renderedImage = SwingFXUtils.fromFXImage(writableImage, null);

        //Write the snapshot to the chosen file
        boolean written = false;
        try {
            written = ImageIO.write(renderedImage, "PNG", imageFile);
            if (!written) {
                DialogLauncher.showNotificationTrayError("Could not create an image out of chart, rendered image error.");
            }
        } catch (IOException ex) {
            DialogLauncher.showNotificationTrayError("Could not create an image out of chart.");
        }
        return imageFile;
    }

    /**
     * Collects doughnuts from each ScrollPane child of the comparison pane, whose content is
     * expected to be a TilePane.
     */
    private ObservableList<DoughnutChart> comparison_getDoughnutCharts() {
        ObservableList<DoughnutChart> donuts = FXCollections.observableArrayList();
        ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();
        
        if (!scrollChildren.isEmpty()) {

            for (Node scroll : scrollChildren) {

                if (scroll instanceof ScrollPane) {
                    ScrollPane scrollPane = (ScrollPane) scroll;
                    TilePane stPane = (TilePane) scrollPane.getContent();
                    for (Node node : stPane.getChildren()) {
                        if (node instanceof DoughnutChart) {
                            donuts.add((DoughnutChart) node);
                        }
                    } // end of stPane children
                } // end of scrollPane
            } // end of scrollChildren
        }
        return donuts;
    }

    /**
     * Exports only the chart equal to targetChart and adds it as a new layout. If nothing matches, it
     * does nothing.
     */
    private void comparison_getCharts(DoughnutChart targetChart) {
        ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();
        if (!scrollChildren.isEmpty()) {
            List<File> images = new ArrayList<>();

            for (Node scroll : scrollChildren) {
                sysom(scroll.toString());
                if (scroll instanceof ScrollPane) {
                    ScrollPane scrollPane = (ScrollPane) scroll;
                    TilePane stPane = (TilePane) scrollPane.getContent();

                    for (Node node : stPane.getChildren()) {
                        if (node instanceof DoughnutChart) {
                            if (node.equals(targetChart)) {
                                File image = comparison_getImageChartFile(node);
                                if (image != null) {
                                    images.add(image);
                                }
                                break;
                            }
                        }

                    } // end of stPane children
                } // end of scrollPane
            } // end of scrollChildren

            if (!images.isEmpty()) {
                // LayoutName
                String layoutName = "Comparison_Run_" + settings.getRunName() + "_" + JFX_Utilities.getRandomString(3);
                JFX_Utilities.addImageToLE(images, VDJ_Explorer.getFJSample(), layoutName, 2, true, true);
                DialogLauncher.showNotificationTraySuccess("Created " + layoutName);
            }
        }
    }

    /**
     * Writes every doughnut to the plugin folder and returns the files, or null when the pane has
     * no children.
     */
    private List<File> comparison_getCharts() {
        ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();
        if (!scrollChildren.isEmpty()) {
            List<File> images = new ArrayList<>();

            for (Node scroll : scrollChildren) {
                sysom(scroll.toString());
                if (scroll instanceof ScrollPane) {
                    ScrollPane scrollPane = (ScrollPane) scroll;
                    TilePane stPane = (TilePane) scrollPane.getContent();
                    for (Node node : stPane.getChildren()) {
                        if (node instanceof DoughnutChart) {
                            File image = comparison_getImageChartFile(node);
                            if (image != null) {
                                images.add(image);
                            }
                        }
                    } // end of stPane children
                } // end of scrollPane
            } // end of scrollChildren

            return images;
        }
        return null;
    }

    private void comparison_exportCharts() {
        //get all datas from charts
        List<String[]> datas = comparison_getComparisonChartsData();
        // save to file
        saveRepertoireChartData(datas);
    }

    /**
     * Writes each doughnut as a PNG named after its title into a chosen folder; cancelling does
     * nothing.
     */
    private void comparison_saveCharts() {
        //Get user's desktop
        File desktopDirectory = JFX_Utilities.getDesktopFile();

        File selectedFile = null;
        DirectoryChooser fileChooser = new DirectoryChooser();
        fileChooser.setTitle("Save Comparison Graphs");
        // Set to user's desktop
        fileChooser.setInitialDirectory(desktopDirectory);

        // Choose file to output
        selectedFile = fileChooser.showDialog(null);
        // If the user closes the window
        if (selectedFile == null || !selectedFile.exists()) {

        } else {
            ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();
            if (!scrollChildren.isEmpty()) {
                List<File> images = new ArrayList<>();

                for (Node scroll : scrollChildren) {
                    if (scroll instanceof ScrollPane) {
                        ScrollPane scrollPane = (ScrollPane) scroll;
                        TilePane stPane = (TilePane) scrollPane.getContent();
                        for (Node node : stPane.getChildren()) {
                            if (node instanceof DoughnutChart) {
                                File image = comparison_getImageChartFile(node, selectedFile);
                                if (image != null) {
                                    images.add(image);
                                }
                            }
                        } // end of stPane children
                    } // end of scrollPane
                } // end of scrollChildren

            }
        }
    }

    /**
     * Exports only the given chart, found by reference, and adds it to a new layout; an error
     * notice follows when that chart is not in the pane.
     */
    private void comparison_toLayoutCharts(Node targetChart) {
        ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();
        if (!scrollChildren.isEmpty()) {
            List<File> images = new ArrayList<>();

            for (Node scroll : scrollChildren) {
                if (scroll instanceof ScrollPane) {
                    ScrollPane scrollPane = (ScrollPane) scroll;
                    TilePane stPane = (TilePane) scrollPane.getContent();
                    for (Node node : stPane.getChildren()) {

                        if (node instanceof DoughnutChart) {
                            if (targetChart == node) {
                                File image = comparison_getImageChartFile(node);
                                if (image != null) {
                                    images.add(image);
                                }
                                break;
                            }
                        }
                    } // end of stPane children
                } // end of scrollPane
            } // end of scrollChildren

            if (!images.isEmpty()) {
                // LayoutName
                String layoutName = "Comparison_Run_" + settings.getRunName() + "_" + JFX_Utilities.getRandomString(3);
                JFX_Utilities.addImageToLE(images, VDJ_Explorer.getFJSample(), layoutName, 2, true, true);
                DialogLauncher.showNotificationTraySuccess("Created " + layoutName);
            } else {
                DialogLauncher.showNotificationTrayError("Coud not find any images");
            }
        }
    }

    /**
     * Adds every doughnut image to one new layout.
     */
    private void comparison_toLayoutCharts() {
        ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();
        if (!scrollChildren.isEmpty()) {
            List<File> images = new ArrayList<>();

            for (Node scroll : scrollChildren) {
                if (scroll instanceof ScrollPane) {
                    ScrollPane scrollPane = (ScrollPane) scroll;
                    TilePane stPane = (TilePane) scrollPane.getContent();
                    for (Node node : stPane.getChildren()) {

                        if (node instanceof DoughnutChart) {
                            File image = comparison_getImageChartFile(node);
                            if (image != null) {
                                images.add(image);
                            }
                        }
                    } // end of stPane children
                } // end of scrollPane
            } // end of scrollChildren

            if (!images.isEmpty()) {
                // LayoutName
                String layoutName = "Comparison_Run_" + settings.getRunName() + "_" + JFX_Utilities.getRandomString(3);
                JFX_Utilities.addImageToLE(images, VDJ_Explorer.getFJSample(), layoutName, 2, true, true);
                DialogLauncher.showNotificationTraySuccess("Created " + layoutName);
            } else {
                DialogLauncher.showNotificationTrayError("Coud not find any images");
            }
        }
    }


	/**
	 * To File writes every doughnut into a chosen folder, and To Layout adds them all to one
	 * layout; each button hides the overlay and closes the dialog first.
	 */
	private void comparison_showSaveImage() {
		StackPane stackPaneDialog = new StackPane();
		JFXDialogLayout content = new JFXDialogLayout();
		content.setHeading(new Text("Save VDJ Graph"));
		content.setBody(new Text("Add graph to a layout in SeqGeq or save as PNG?"));

		JFXButton dialogSaveImageButton = new JFXButton("To File");
		JFXButton dialogSaveLayoutButton = new JFXButton("To Layout");
		JFXButton cancelExitButton = new JFXButton("Cancel");

		dialogSaveImageButton.setButtonType(JFXButton.ButtonType.RAISED);
		cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
		dialogSaveLayoutButton.setButtonType(JFXButton.ButtonType.RAISED);

		final JFXDialog dialog = new JFXDialog(stackPaneDialog,
				content, JFXDialog.DialogTransition.CENTER);

		dialogSaveImageButton.setOnAction(event -> {
			stackPaneDialog.setVisible(false);
			stackPaneDialog.setDisable(true);
			dialog.close();
			comparison_saveCharts();
			event.consume();
		});

		dialogSaveLayoutButton.setOnAction(event -> {
			stackPaneDialog.setVisible(false);
			stackPaneDialog.setDisable(true);
			dialog.close();
			comparison_toLayoutCharts();
			event.consume();
		});

		cancelExitButton.setOnAction(event -> {
			stackPaneDialog.setVisible(false);
			stackPaneDialog.setDisable(true);
			dialog.close();
			event.consume();
		});
		dialogSaveImageButton.setDefaultButton(true);
		stackPaneDialog.setPickOnBounds(false);
		content.setActions(dialogSaveImageButton, dialogSaveLayoutButton, cancelExitButton);
		dialogSaveLayoutButton.setDefaultButton(true);

		stackPaneDialog.setPrefHeight(DialogLauncher.hPref);
		stackPaneDialog.setPrefWidth(DialogLauncher.wPref);
		root.getChildren().addAll(stackPaneDialog);
		dialog.show();
	}

	/**
	 * Builds the same overlay dialog structure as showExportData, for the comparison pane.
	 */
	private void comparison_showExportData() {
		StackPane stackPaneDialog = new StackPane();
		JFXDialogLayout content = new JFXDialogLayout();
		content.setHeading(new Text("Save Graph Data"));
		content.setBody(new Text("Save current data in Graph as CSV."));

		final JFXDialog dialog = new JFXDialog(stackPaneDialog,
				content, JFXDialog.DialogTransition.CENTER);
		JFXButton dialogSaveImageButton = new JFXButton("Save");
		JFXButton cancelExitButton = new JFXButton("Cancel");
		dialogSaveImageButton.setButtonType(JFXButton.ButtonType.RAISED);
		cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
		dialogSaveImageButton.setOnAction(event -> {
			stackPaneDialog.setVisible(false);
			stackPaneDialog.setDisable(true);
			dialog.close();
			event.consume();
		});
		cancelExitButton.setOnAction(event -> {
			stackPaneDialog.setVisible(false);
			stackPaneDialog.setDisable(true);
			dialog.close();
			event.consume();
		});
		dialogSaveImageButton.setDefaultButton(true);
		stackPaneDialog.setPickOnBounds(false);
		content.setActions(cancelExitButton, dialogSaveImageButton);
		dialogSaveImageButton.setDefaultButton(true);
		stackPaneDialog.setPrefHeight(DialogLauncher.hPref);
		stackPaneDialog.setPrefWidth(DialogLauncher.wPref);
		root.getChildren().addAll(stackPaneDialog);
		dialog.show();
	}
}
