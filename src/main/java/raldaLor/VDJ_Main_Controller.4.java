package raldaLor;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Clonotype_ListCell;

import galvebex.ComparatorVDJClonotypeTotalRows;
import galvebex.VDJ_Utilities;
import org.controlsfx.control.table.JFXTableFilter;

public class VDJ_Main_Controller 
	implements Initializable {	
	
	
	/** Debugger variable **/	
	
	boolean debug = false; // show warning messages
	
	/**
	 * A named reference to this controller, passed into each clonotype list cell from inside the
	 * anonymous cell factory.
	 */
	VDJ_Main_Controller controller = this;
	
	/** Repertoire UI Elements **/
	
	@FXML private JFXComboBox<String> graphTypesList;
	@FXML private SplitPane repertoireSplitPane;	
	@FXML private JFXButton repertoireGraph_Title;
	
	@FXML private Pane repertoireChart_Pane;
	
	@FXML private VBox repertoireClonotypeTableVBox;
	@FXML private VBox repertoireGraphVBox;
	
	@FXML private JFXTextField repertoireTableFilter;
	
	
	/** Tabview repertoire list controllers **/
	
	boolean repertoireListInitialized = false;
	boolean repertoireBarChartInitialized = false;
	boolean repertoireTableInitialized = false;
	
	private JFXListView<VDJ_Clonotype> repertoireListView;
	private TableView<VDJ_Cell> repertoireTableView;
	
	/** Listview for the clonotypes **/
	
	private void createClonotypeListView() {
		
		/** Instantiate and add data to Repertoire Clonotype List View. **/

		repertoireListView = new JFXListView<VDJ_Clonotype>();			
		syso("Creating repertoire clonotype listView");
		Map<String,VDJ_Clonotype> map = getClonotypes();
		
		ObservableList<VDJ_Clonotype> rawData = FXCollections.observableArrayList();
		rawData = extractClonotypes(map);			
		// Sorting happens before wrapping in the FilteredList, so the filter keeps this order.
		Collections.sort(rawData, new ComparatorVDJClonotypeTotalRows());
		
		// An empty result still builds the list view; the user only gets a tray warning.
		if (rawData.size()<1) {
			DialogLauncher.showNotificationTrayWarning("No clonotypes could be mapped.");
		}		
		repertoireListView.setCellFactory(new Callback<ListView<VDJ_Clonotype>, ListCell<VDJ_Clonotype>>() {
			@Override
			public ListCell<VDJ_Clonotype> call(ListView<VDJ_Clonotype> listView) {
				return new VDJ_Clonotype_ListCell(controller);
			}
		});		
        // The predicate starting at true shows every clonotype until the filter text listener
        // replaces it.
        FilteredList<VDJ_Clonotype> filteredList = new FilteredList<VDJ_Clonotype>(rawData, 
        		p -> true);// Pass the data to a filtered list				
		repertoireListView.setItems(filteredList);
		repertoireListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
			
		/** MARK: UI Elements - Repertoire Tab - Event Handlers **/
		
		repertoireTableFilter.textProperty().addListener(
				(observable, oldValue, newValue) -> 
					_lambda$createClonotypeListView$20(filteredList, observable, oldValue, newValue));
		
		repertoireListView.getSelectionModel().selectedIndexProperty().addListener(
				(observable, oldValue, newValue) -> 
					_lambda$createClonotypeListView$21(observable, oldValue, newValue));			
			
		ContextMenu tableContextMenu = new ContextMenu();
		MenuItem clearFilterMenuItem = new MenuItem("Reset Selection");
		MenuItem refreshMenuItem = new MenuItem("Update");
		clearFilterMenuItem.setOnAction((e)->_lambda$createClonotypeListView$22(e));
		tableContextMenu.getItems().addAll(clearFilterMenuItem, refreshMenuItem);		
		repertoireGraph_Title.setContextMenu(tableContextMenu);
	}
	
	/** Create repertoire table **/
	
	ObservableMap<String,TableColumn<VDJ_Cell,String>> columns =
			FXCollections.observableHashMap();
	JFXTableFilter metadataTableFilter = null;
	
	private void createRepertoireTable() {
		
		syso("Create Repertoire table.");
		int startColumnWidthLarge = 80;			
		repertoireTableView = new TableView<VDJ_Cell>();						
		
		// *** Population
		
		String columnName_Population = "Population";
		TableColumn<VDJ_Cell, String> owning_population_col = new TableColumn<>(columnName_Population);
		owning_population_col.setPrefWidth(startColumnWidthLarge);
		owning_population_col.setText(columnName_Population);
		owning_population_col.setCellValueFactory(new PropertyValueFactory<>("owningPopulation"));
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
		// This column gets an empty property name and is never put into the columns map, so it
		// never appears in the table.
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
		repertoireTableView.setTableMenuButtonVisible(true);
		
		// The flag is set before the listener, context menu and data load, so it is already true
		// even if loading the rows fails.
		repertoireTableInitialized = true; 
		
		/** MARK: UI elements - repertoire metadata set autoresize columns **/
		
		repertoireClonotypeTableVBox.widthProperty().addListener(
				(observable, oldValue, newValue) -> 
					_lambda$createRepertoireTable$23(observable, oldValue, newValue));					
		
		/** MARK: UI elements - graph context menu **/
		
		ContextMenu tableContextMenu = new ContextMenu();
		MenuItem createPopmMenuItem = new MenuItem("Auto-create populations from selection");
		MenuItem createPopDialogmMenuItem = new MenuItem("Create Populations dialog from selection");
		MenuItem refreshMenuItem = new MenuItem("Refresh");
		MenuItem clearFilterMenuItem = new MenuItem("Clear Filter");
		
		FontAwesomeIconView refreshIcon = new FontAwesomeIconView(FontAwesomeIcon.REFRESH);
		refreshMenuItem.setGraphic(refreshIcon);
		refreshMenuItem.setOnAction((e)->_lambda$createRepertoireTable$24(e));
		
		FontAwesomeIconView clearIcon = new FontAwesomeIconView(FontAwesomeIcon.CROSSHAIRS);
		clearFilterMenuItem.setGraphic(clearIcon);
		clearFilterMenuItem.setOnAction((e)->_lambda$createRepertoireTable$25(e));		
		
		FontAwesomeIconView createIcon = new FontAwesomeIconView(FontAwesomeIcon.PLUS);
		createPopmMenuItem.setGraphic(createIcon);
		createPopmMenuItem.setOnAction((e)->_lambda$createRepertoireTable$26(e));		
		
		FontAwesomeIconView plusCreateIcon = new FontAwesomeIconView(FontAwesomeIcon.PLUS_SQUARE);
		createPopDialogmMenuItem.setGraphic(plusCreateIcon);
		createPopDialogmMenuItem.setOnAction((e)->_lambda$createRepertoireTable$27(e));		
		
		tableContextMenu.getItems().addAll(createPopmMenuItem, 
				createPopDialogmMenuItem,
				refreshMenuItem, clearFilterMenuItem);	

		repertoireTableView.setContextMenu(tableContextMenu);
				
		// The rows are loaded last, after the columns, menu and listener are in place.
		updateRepertoireMetadata();
	}
	
	
	// *** starting style
	
	private void applyRepertoireTableStyling() {
		// This selector text is passed to setStyle, which applies it as an inline style on the
		// split pane itself.
		repertoireSplitPane.setStyle(".split-pane > .split-pane-divider {-fx-padding: 0 0.75em 0 0.75em} ");		
	}

	
	/** MARK: GENERAL UI UPDATES **/
	
	private void updateRepertoireClonotypes() {
		createClonotypeListView();
	}
	
	private void updateRepertoireMetadata() {
		
		FilteredList<VDJ_Cell> filteredList;
		
		// An empty filtered cell list leaves the table's current rows untouched; with debug off,
		// nothing is shown to the user.
		if (cellListFiltered().size() > 0) {	    		

			filteredList = new FilteredList(cellListFiltered());
			
			// Capturing a null pointer exception here and now...
			 
			try {
				// Any exception while filling the rows is caught and only printed, so the table
				// may stay empty with no dialog.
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
		
		// A new filter object is built on every metadata update, whether or not rows were loaded.
		metadataTableFilter = new JFXTableFilter(repertoireTableView);
	}
	
	
	/** MARK: Clonotype Testing Create Repertoire Bar Chart **/
	
	private boolean addClonotypeTRA(
			VDJ_Clonotype clonotype, 
			VDJ_Cell cell
			) {
		
		String variable = cell.variableGene();
		String joining = cell.joiningGene();
		String constant = cell.constantGene();
		
		String cellID = cell.barcodeID();
		String population = cell.owningPopulation();
		String sample = cell.owningSample();		
		
		String chain = cell.getChainID();
		String parent = cell.owningParent();
		
		// The cell is rejected only when both its variable gene and its chain are unassigned;
		// either one alone is accepted.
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
			
			// A cell is skipped when either its CDR3 or its resolute sequence is unassigned or the
			// 10X "none" value; both parts are needed to build the key.
			if ( VDJ_Utilities.isVDJ_NOT_ASSIGNED(sequence) ||
					VDJ_Utilities.isVDJ_10X_NONE(sequence) 
					|| VDJ_Utilities.isVDJ_NOT_ASSIGNED(resoluteSequence) 
					|| VDJ_Utilities.isVDJ_10X_NONE(resoluteSequence)
					) {
				// ignore this cell if it lacks a VDJ aquisition
				syso("Cell not assigned to TRA or TRB");
				continue;						
			}
						
			// Heavy cells key as "CDR3 :: resolute" and light cells as "resolute :: CDR3", so a
			// heavy and a light cell whose two sequences are swapped produce the same key and land
			// in the same clonotype.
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
			// A new clonotype is only stored when the chain-specific add succeeds; on failure the
			// loop continues before the put, so no empty entry is left in the map.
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
				// The assigned and not-assigned branches cover every case, so the final else below
				// is never reached.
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
			// Putting under the same key replaces the entry with the updated clonotype.
			if (clonotype!=null) {
				chainMap.put(sequenceID, clonotype);
			}		
		}
		
		// Remove any cells, for any reason, 
		// if they are not light or heavy chain
		
		Map<String,VDJ_Clonotype> realchainMap = new HashMap<>();
		for (Map.Entry<String, VDJ_Clonotype> entry : chainMap.entrySet()) {
		    String key = entry.getKey();
		    VDJ_Clonotype value = entry.getValue();
		    	    
		    // An entry is dropped only when both chains are unassigned; one assigned chain is
		    // enough to keep it here, unlike extractClonotypes, which needs both.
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
		map.values().forEach( (v) -> {
			// Only clonotypes with at least one row and with both heavy and light chains assigned
			// reach the list view; single-chain clonotypes are left out.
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
		
		// The first entry is preselected and its title shown before the listener is attached, so
		// this initial selection does not trigger the handler.
		graphTypes.add("Repertoire Summary");
		graphTypes.add("Variable Gene Usage");
		graphTypes.add("Diversity Gene Usage");
		graphTypes.add("Joining Gene Usage");
		graphTypes.add("Constant Gene Usage");
		graphTypes.add("Complementary Determining Region 3 Sequence");
		
		graphTypesList.getItems().setAll(graphTypes);
		graphTypesList.getSelectionModel().select(0);
		updateChartTitle(graphTypes.get(0));
		
		graphTypesList.getSelectionModel().selectedIndexProperty().addListener(
				(observable, oldValue, newValue) -> 
					_lambda$createRepertoireGraphTypesList$29(observable, oldValue, newValue));
		
		repertoireListInitialized = true;
		
	}
	
	private void createRepertoireBarChart(
			String chartType, 
			boolean metadata) {

		updateChartTitle(chartType);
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
	    // The metadata flag chooses the data source: per-cell metadata counts or clonotype counts,
	    // both keyed by population and then by category.
	    if (metadata) {
		    datasetRoot = getMetadataCellData(chartType, true);	    	
	    } else {
		    datasetRoot = getClonotypeList(chartType, true);	    	
	    }
	    
	    // A null dataset leaves the previous chart in the pane and the initialized flag unchanged.
	    if (datasetRoot!=null) {
	    	
	    	// Each id gets graphed using one data set  				
			List<XYChart.Series> chartSeries = new ArrayList<XYChart.Series>();
	    	// The counter is shared across all series, so at most about 751 bars are drawn in
	    	// total. Once it passes 750, every later series is still added but stays empty.
	    	int counter = 0;
			for (String population : datasetRoot.keySet() ) {
				// New data series is initiated here			
				XYChart.Series series = new XYChart.Series();
				HashMap<String,Integer> dataset = datasetRoot.get(population);		
				/* * Dataset Critera * * * * * * * * * 
				 * The HashMap must not be null or empty! * 
				 * * * * * * * * * * * * * * * * * * * */
				String interim = parseClonotypePopulation(population);
				if ( (dataset != null) && (!dataset.isEmpty())  ) {
					// Set each segment of the graph to the id
					// of each connection
					for (String string : dataset.keySet()) {
						// Every string is checked
						series.setName(interim);						
						// Unassigned, 10X "none" and empty categories are skipped without being
						// counted toward the bar limit.
						if ( (VDJ_Utilities.isVDJ_NOT_ASSIGNED(string)) ||
								(VDJ_Utilities.isVDJ_10X_NONE(string)) ||
								(string.isEmpty())  
								) {
							continue;
						}						
						int count = dataset.get(string);
						if (counter>750) {
							break;
						}
						// Add string as counts
						XYChart.Data data = new XYChart.Data(string, count);
						series.getData().add(data); // add a new chart segment to the bar
						counter++;
					}
				}
				// Empty or null datasets still add an unnamed, empty series.
				chartSeries.add(series);
			}
			for (XYChart.Series chartSery : chartSeries) {
				syso(chartSery.getName()+" "+chartSery.getData().size());
				barChart.getData().add(chartSery);
			}
			applyStylingChart(barChart);
			installToolTipsChart(barChart);
			installDynamicSizingChart(barChart);
			installLegendToggleChart(barChart);
			installHoverColorPalette(barChart);
			installGraphContextMenu(barChart);
			// The 500 pixel minimum height is set both on the pane and on the chart, so neither
			// can be shrunk below it.
			repertoireChart_Pane.setMinHeight(500);
			barChart.setMinHeight(500);
			repertoireChart_Pane.getChildren().setAll(barChart);
			// Edit decorations are hidden only the first time a chart is drawn; later redraws
			// leave their state as it is.
			if (!repertoireBarChartInitialized) {
				showGraphEditDecorations(false);				
			}
			repertoireBarChartInitialized = true;		    
	    }    
	    }
	
	/** MARK: Applying graph styling **/
	
	private void applyStylingChart(
			StackedBarChart<String, Number> barChart) {
		// Animation is turned off and the category gap set to zero, so stacked bars sit next to
		// each other with no gap.
		barChart.setAnimated(false);
		barChart.setCategoryGap(0);
		barChart.setLegendVisible(false);
		// The preferred size is taken from the pane's current size, which can be zero if the pane
		// has not been laid out yet.
		barChart.setPrefSize(repertoireChart_Pane.getWidth(), repertoireChart_Pane.getHeight());
		barChart.setStyle("-fx-background-color: white;");
		// Only the child at index 1 is removed, leaving at most one extra node behind; the caller
		// then replaces all children anyway.
		if (repertoireChart_Pane.getChildren().size() > 1) {
			repertoireChart_Pane.getChildren().remove(1);
		}
		repertoireGraphVBox.setFillWidth(true);
	}

}
