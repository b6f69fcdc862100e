package raldaLor;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;
import com.sun.javafx.charts.Legend;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Settings;
import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;
import org.controlsfx.control.table.ColumnFilter;
import org.controlsfx.control.table.FilterPanel;
import org.controlsfx.control.table.JFXTableFilter;

public class VDJ_Main_Controller implements Initializable
	{
	/******************************************************************************************************
	 * Tabs Fields Main 
	 *****************************************************************************************************/	
	@FXML private JFXComboBox<String> graphTypesList;
	@FXML private JFXButton repertoireGraph_Title;
	@FXML private Pane repertoireChart_Pane;
	@FXML private Pane repertoireChart_Pane_Right;
	@FXML private SplitPane repertoireGraphSplitPane;
	@FXML private JFXTextField repertoireTableFilter;
	
	/*
	 * Repertoire Split Pane Right
	 */
	@FXML private JFXButton usage_clonotype;
	@FXML private JFXButton usage_variable;
	@FXML private JFXButton usage_diversity;
	@FXML private JFXButton usage_joining;
	@FXML private JFXButton usage_constant;
	@FXML private JFXButton usage_cells;
	@FXML private VBox repertoireSummary;
	
	/******************************************************************************************************
	 * Launcher Fields
	 *****************************************************************************************************/	
	VDJ_Settings settings = null;
	boolean repertoireShowingMetadataTableView = true;
	private JFXListView<VDJ_Clonotype> repertoireListView;
	private TableView<VDJ_Cell> repertoireTableView;
	JFXTableFilter metadataTableFilter = null;	
	
	/**
	 * Colours every bar from the population colour map and installs a "population :: x" tooltip
	 * and a selection-toggle click handler. The bar nodes must already exist, so this runs only
	 * after the chart has created them.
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
			// Series names go through parseClonotypePopulation so they can match keys in the
			// population colour map.
			popName = parseClonotypePopulation(popName);
			syso("Curr Pop: "+ popName);
			String popColor = "-fx-background-color: lightseagreen;";
			for(String string : popColorMap.keySet()) 
				{				
				// The match is a substring test, so when several keys contain the name, the last
				// one iterated wins.
				if(string.contains(popName)) 
					{
					Color col = (Color) popColorMap.get(string).getValue();					
					// The hex string comes from the colour's hashCode, so the CSS value is only as
					// valid as that hash's hex digits. If no key in the map contains the
					// population name, the bar keeps the lightseagreen default.
					String hex2 = "#"+Integer.toHexString(col.hashCode());
					popColor = "-fx-background-color: "+ hex2 +";";
					syso(popColor);
					}
				}			
			for (XYChart.Data<String, Number> d : s.getData()) 
				{
				d.getNode().setStyle(popColor);		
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
						 int rand = JFX_Utilities.randInt(100, 200);
						 String styleToChange = "";
						 syso("Rand: " + rand);
						 if(!d.getNode().getStyleClass().contains("onSelected")) 
						 	{
							 styleToChange = "-fx-background-color: white;";
							 d.getNode().getStyleClass().add("onSelected");
							 d.getNode().setStyle(styleToChange);
						 	}
						 else {
							 d.getNode().getStyleClass().remove("onSelected");
						 	}
					    });
				}			
			}
		}
				
	/**
	 * Maps the chart type chosen in the combo box to a metadata table column title. Any unknown or
	 * missing type gives "Skip", which matches no column, so the filter does nothing.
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
				// Both CDR3 chart types filter on the same column.
				case "Complementary Determining Region 3 Length":
					{
					return "Complementary Determining Region 3";
					}					
				case "Complementary Determining Region 3 Sequence":
					{
					return "Complementary Determining Region 3";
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
		String currentGraphType = getMetadataColumnName();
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
				if(columnName.equalsIgnoreCase(currentGraphType)) 
					{					
					FilterPanel panel = columnFilter.getFilterPanel();
					/*
					 * Check is any filter is active. 
					 */
					if(!columnFilter.hasUnselections()) 
						{
						panel.unSelectAllValues();
						}
					
					panel.selectValue(filterValue);
					// Applying the filter before the context menu opens makes the panel show the
					// filtered state.
					panel.fireApplyButton();
					panel.showContextMenu();
					DialogLauncher.showNotificationTrayInfo("Toggled filter: " + filterValue);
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
		repertoireChart_Pane.widthProperty().addListener(new ChangeListener<Number>() 
			{
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldvalue, Number newvalue)
				{
				}
			});
		}
	
	/**
	 * Makes each legend symbol hide or show its series. It relies on the internal Legend class
	 * among the chart's children, so any failure is caught and only logged, and the chart keeps
	 * working without the toggle.
	 */
	private void installLegendToggleChart(StackedBarChart<String, Number> barChart)
		{
		/*
		 * Show / hide series 
		 */
		try 
			{
			for (Node n : barChart.getChildrenUnmodifiable()) 
				{
				if (n instanceof Legend) 
					{
					Legend l = (Legend) n;
					for (Legend.LegendItem li : l.getItems()) 
						{
						for (XYChart.Series<String, Number> s : barChart.getData()) 
							{
							// Legend items are paired with series by name, so two series with the
							// same name both get bound to the first match.
							if (s.getName().equals(li.getText())) 
								{                               						
								li.getSymbol().setCursor(Cursor.HAND);
								li.getSymbol().setOnMouseClicked(event -> 
									{
				                    if (s.getNode().isVisible()) 
				                    	{
				                        s.getNode().setVisible(false);
				                        s.getData().forEach((data) -> 
				                        	{
				                            data.getNode().setVisible(false);
				                        	});
				                    	} 
				                    else 
				                    	{
				                        s.getNode().setVisible(true);
				                        s.getData().forEach((data) -> 
											{
				                            data.getNode().setVisible(true);
											});
				                    	}
									});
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
				}
		});
		
		FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
		saveChartLayout.setGraphic(saveChartLayoutIcon);		
		saveChartLayout.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) 
				{
				}
		});
		
		FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
		exportChartData.setGraphic(exportChartIcon);		
		exportChartData.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) 
				{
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
			
		// Any non-primary click opens the menu at the pointer, and any click while it is showing
		// closes it. This replaces the chart's own mouse-click handler.
		chart.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
    		public void handle(MouseEvent event) 
				{
    			if (tableContextMenu.isShowing()) {
    				tableContextMenu.hide();
    				} 
    			else {
    				if (!MouseButton.PRIMARY.equals(event.getButton())) {
    					// The menu is anchored to the chart pane rather than to the chart, so its
    					// owner stays the same for every chart.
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
			
			// Picking a new colour redraws the current chart type so the bars take up the new
			// colour map.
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
			
			// Only the last picker's width is kept. The value is not read in this method.
			popColorWidth = popColor.getWidth();
			Text colorText = new Text(population);
			
			popColorBox.setPadding(new Insets(5));
			popColorBox.setSpacing(25);
			popColorBox.getChildren().setAll(popColor, colorText);
			// The same picker nodes from settings are moved into new boxes, so they leave their
			// previous parent each time the palette is rebuilt.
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
			// A first divider position below 1 means the palette is visible, so it gets collapsed.
			// Otherwise it is opened to about nine percent of the width.
			if(pos[0] < 1)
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
	
	private void updateChartTitle(String text)
		{
		repertoireGraph_Title.setText(text);
		}
	
	private String getChartTitle()
		{
		return repertoireGraph_Title.getText();
		}
	
	public void setRepertoireFilter(String filter)
		{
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
	
	/**
	 * Counts distinct non-unassigned clonotypes and genes over the selected cells. Every selected
	 * cell counts once toward the cell total.
	 */
	private void updateRepertoireSummaryMetadata()
		{
		syso("Repertoire pane children: " + repertoireChart_Pane.getChildren().size());
		toggleChartPane(false);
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
			
			for (VDJ_Cell treeItem : selected) 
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
				String clonotype = treeItem.identifierCDR3();
				// The variable gene is read twice, so the second check never adds anything new.
				String variableA = treeItem.variableGene();
				String variableB = treeItem.variableGene();
				String diversity = treeItem.diversityGene();
				String joiningA = treeItem.joiningGene();
				String constantA = treeItem.constantGene();	 	
				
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
	
	/**
	 * Same summary as for cells, but over clonotypes. Here the cell total sums each clonotype's
	 * row count, and both chains feed the gene sets.
	 */
	private void updateRepertoireSummaryClonotype()
		{
		syso("Repertoire pane children: " + repertoireChart_Pane.getChildren().size());
		toggleChartPane(false);
		ObservableList<VDJ_Clonotype> selected 
		= repertoireListView.getSelectionModel().getSelectedItems();
		selected = checkClonotypeSelection(selected);
		if(selected != null) 
			{
			List<String> clonotypeList = new ArrayList<>();
			List<String> variableList = new ArrayList<>();
			List<String> diversityList = new ArrayList<>();
			List<String> joiningList = new ArrayList<>();
			List<String> constantList = new ArrayList<>();
			int cells = 0;
			
			for (VDJ_Clonotype treeItem : selected) 
				{
				/*
				 * Summary info
				 * Total clonotypes
				 * Total cells
				 * Total variable, diversity, joining, constant genes
				 * Add clonotype if is not in the list and is not UNASSIGEND
				 */
				String clonotype = treeItem.getSequenceA();
				String variableA = treeItem.variableA();
				String variableB = treeItem.variableB();
				String diversity = treeItem.diversityB();
				String joiningA = treeItem.joiningA();
				String joiningB = treeItem.joiningB();
				String constantA = treeItem.constantA();
				String constantB = treeItem.constantB();
				
				// Cells come from totalRowsAll, so one clonotype can add many cells.
				cells += treeItem.totalRowsAll();
				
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
				// Suffixing "A" and "B" keeps an identical sequence on the two chains as separate
				// keys, so their counts never merge.
				case "Clonotypes Diversity":
					attributeA = clonotype.getSequenceA()+"A";
					attributeB = clonotype.getSequenceB()+"B";
					break;
				case "Complementary Determining Region 3 Sequence":
					attributeA = clonotype.getSequenceA()+"A";
					attributeB = clonotype.getSequenceB()+"B";
					break;
				// Only chain A is set here, yet chain B still runs and stores "" with length 0 for
				// each population.
				case "Complementary Determining Region 3 Length":
					attributeA = clonotype.getSequenceA();
					cdr3Length = true;
					break;
				default:
					break;
				}
				HashMap<String, List<String>> populations = clonotype.getCellIDMap();
				syso("PopMap : " + populations.size());
				for (Map.Entry<String, List<String>> entry : populations.entrySet()) 
					{
					String pop = entry.getKey();
					// The cell count for a population is the number of cell IDs listed under it in
					// this clonotype.
					Integer cellCount = entry.getValue().size();
					syso("Pop: " + pop + " :: cellCount: " + cellCount);
					// A population seen for the first time gets a fresh inner map; later
					// clonotypes add their cell counts to the existing keys.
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
								innerData.put(attributeA, innerData.get(attributeA) + cellCount);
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
								innerData.put(attributeB, innerData.get(attributeB) + cellCount);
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
	
	}
