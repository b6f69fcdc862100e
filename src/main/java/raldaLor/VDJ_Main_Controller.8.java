package raldaLor;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXListView;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import eu.hansolo.fx.radialchart.ChartDataRadial;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import renlelio.DoughnutChart;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Settings;
import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;

/**
 * Controller for the repertoire comparison view. The charts are built from the clonotypes in
 * repertoireListView, and the population colours come from settings, which must be set before any
 * chart is drawn.
 */
public class VDJ_Main_Controller implements Initializable {
    // ---- Bindings ----
    @FXML private AnchorPane root;
    @FXML private AnchorPane comparisonChartPane;
    @FXML private AnchorPane comparisonChartPane_Right;
    @FXML private JFXComboBox<String> comparisonChartList;
    @FXML private SplitPane comparisonGraphSplitPane;

    // ---- Classes ----
    VDJ_Settings settings = null;

    // ---- Views ----

    private JFXListView<VDJ_Clonotype> repertoireListView;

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

			// This handler is set again on the shared picker each time the panel is built, so only
			// one redraw handler stays active per picker.
			popColor.setOnAction(new EventHandler() {
				@Override
				public void handle(Event event) {
					String chartType = comparisonChartList.getSelectionModel().getSelectedItem();
					comparison_updateComparisonChart(chartType);
				}
			});
			HBox popColorBox = new HBox();
			// Only the last picker's width is kept, and it is never used afterwards.
			popColorWidth = popColor.getWidth();
			Text colorText = new Text(population);
			popColorBox.setPadding(new Insets(5));
			popColorBox.setSpacing(25);
			popColorBox.getChildren().setAll(popColor, colorText);
			// The picker is moved behind the label inside the HBox, so the label draws on top
			// where the two overlap.
			popColor.toBack();
			stPane.getChildren().addAll(popColorBox);
		}

		ScrollPane colorPalettePane = new ScrollPane(stPane);

		colorPalettePane.setStyle("-fx-background-color: white;");
		stPane.setStyle("-fx-background-color: white;");
		comparisonChartPane_Right.setStyle("-fx-background-color: white;");
		colorPalettePane.setVisible(true);
		
		// In toggle mode, a divider below 1 hides the colour panel by moving it to 1, and a
		// divider at 1 reopens the panel at 85/15. Without toggle, the panel is always opened.
		if (toggle) {
			double[] pos = comparisonGraphSplitPane.getDividerPositions();
			if (pos[0] < 1) {
				comparisonGraphSplitPane.setDividerPositions(new double[] { 1, 0 });
			} else {
				comparisonGraphSplitPane.setDividerPositions(new double[] { 0.85f, 0.15f });
			}
		} else {
			comparisonGraphSplitPane.setDividerPositions(new double[] { 0.85f, 0.15f });
		}

		comparisonChartPane_Right.getChildren().setAll(colorPalettePane);
	}

	private void comparison_populateComparisonChartlist() {
		List<String> chartTypes = new ArrayList<String>();
		chartTypes.add("Variable IRad");
		chartTypes.add("Joining IRad");
		chartTypes.add("Clonotype Diversity");

		comparisonChartList.getItems().setAll(chartTypes);
		// The listener is attached before select(0), so that first selection already fires it.
		comparisonChartList.getSelectionModel().selectedIndexProperty()
				.addListener((ChangeListener<Number>) (o, oldVal,
						newVal) -> _lambda$comparison_populateComparisonChartlist$47(o, oldVal, newVal));
		comparisonChartList.getSelectionModel().select(0);
	}

	private void comparison_updateComparisonChart(String chartType) {
		// An unknown chart type matches no case and leaves the current chart unchanged. A null
		// chartType throws from the switch.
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

		// This view is sized from the pane's minimum height, unlike the divergence view, which
		// uses the current width and height.
		scroll.setMaxHeight(comparisonChartPane.getMinHeight());
		tlPane.setMaxHeight(comparisonChartPane.getMinHeight());
		scroll.setPrefHeight(comparisonChartPane.getMinHeight());
		tlPane.setPrefHeight(comparisonChartPane.getMinHeight());

		comparisonChartPane.getChildren().setAll(scroll);
	}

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

			// This lookup assumes the chart skin has already created a title label. If it has not,
			// l is null and setWrapText throws.
			Label l = (Label) chart.lookup(".chart-title");
			l.setWrapText(true);
			chart.setStyle("-fx-background-color: white;");
			charts.add(chart);
		}

		tlPane.getChildren().setAll(charts);

		ScrollPane scroll = new ScrollPane(tlPane);
		scroll.setStyle("-fx-background-color: white;");

		int offset = 0;
		// The sizes are read from the pane's current layout. Before the pane has been laid out
		// they are 0, and the scroll pane collapses.
		scroll.setMaxSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
		tlPane.setMaxSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
		scroll.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());
		tlPane.setPrefSize(comparisonChartPane.getWidth() - offset, comparisonChartPane.getHeight());

		comparisonChartPane.getChildren().setAll(scroll);
	}

	private void applyPopColorPiecChartData(ObservableList<PieChart.Data> pieChartData) {
		ObservableMap<String, JFXColorPickerSquare> popColorMap = settings.getPopColorMap();
		if (pieChartData.size() > 0) {
			for (int i = 0; i < pieChartData.size(); i++) {
				PieChart.Data data = pieChartData.get(i);
				String popName = data.getName();
				popName = parseClonotypePopulation(popName);
				syso("Curr Pop: " + popName);
				String popColor = "-fx-background-color: lightseagreen;";
				for (String string : popColorMap.keySet()) {
					// The match is a substring test, so a short population name can match several
					// keys. In that case the last matching key in iteration order decides the
					// colour.
					if (string.contains(popName)) {
						Color color = (Color) popColorMap.get(string).getValue();
						// The colour's hashCode is used as its hex string for the CSS value.
						String hex2 = "#" + Integer.toHexString(color.hashCode());
						syso(hex2);
						data.getNode().setStyle("-fx-pie-color: " + hex2 + ";");
					}
				}
			}
		}
	}

	private void applyCustomColorPieChart(ObservableList<PieChart.Data> pieChartData) {
		int r = 200;
		int g = 50;
		int b = 50;
		if (pieChartData.size() > 0) {
			// Integer division: with more than 100 slices step is 0, and with more than 200 slices
			// smallStep is 0, so every slice then gets the same colour. For example, 4 slices give
			// smallStep = 50.
			int step = 100 / pieChartData.size();
			int smallStep = 200 / pieChartData.size();

			// Slices are sorted by ascending value before colouring, so the colour order follows
			// the slice size. This sorts the same list that the chart displays.
			Collections.sort(pieChartData, new Comparator<PieChart.Data>() {
				public int compare(PieChart.Data o1, PieChart.Data o2) {
					return new BigDecimal(o1.getPieValue()).compareTo(new BigDecimal(o2.getPieValue()));
				}
			});
			for (int i = 0; i < pieChartData.size(); i++) {
				PieChart.Data data = pieChartData.get(i);
				// Each channel is reset to 150 whenever it leaves the range 10..254. Because the
				// step is fixed, the shades then cycle instead of running past the valid rgb
				// range.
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
		editChart.setOnAction((ActionEvent event) -> _lambda$addGraphContextMenu$48(event));

		FontAwesomeIconView changeTitleIcon = new FontAwesomeIconView(FontAwesomeIcon.EDIT);
		changeTitle.setGraphic(changeTitleIcon);
		changeTitle.setOnAction((ActionEvent event) -> _lambda$addGraphContextMenu$49(event));

		FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
		saveChartFile.setGraphic(saveChartFileIcon);
		saveChartFile.setOnAction((ActionEvent event) -> _lambda$addGraphContextMenu$50(chart, event));

		FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
		saveChartLayout.setGraphic(saveChartLayoutIcon);
		saveChartLayout.setOnAction((ActionEvent event) -> _lambda$addGraphContextMenu$51(chart, event));

		FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
		exportChartData.setGraphic(exportChartIcon);
		exportChartData.setOnAction((ActionEvent event) -> _lambda$addGraphContextMenu$52(chart, event));
		// Only the edit, save, layout and export items are added, so changeTitle and the other
		// save items are never shown even though changeTitle has a handler.
		tableContextMenu.getItems().addAll(editChart, saveChartFile, saveChartLayout, exportChartData);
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

		// A tooltip is installed for each slice that exists now. The listener keeps its text in
		// step when the slice value changes, but slices added later get no tooltip.
		chart.getData().stream().forEach((data) -> {
			Tooltip t = new Tooltip(JFX_Utilities.doubleColon(data.getName(), data.getPieValue()));
			Tooltip.install(data.getNode(), t);

			data.pieValueProperty().addListener((ChangeListener<Number>) (observable, oldValue,
					newValue) -> _lambda$null$53(t, data, observable, oldValue, newValue));
		});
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
		// Every item in the list is used, not only the selected ones. An empty list gives an empty
		// map, and no charts are drawn.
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
				// The usage is counted only when both chain attributes are assigned, even though
				// only attributeA is stored below. A clonotype whose B gene is unassigned is
				// therefore left out of the counts entirely.
				if (!VDJ_Utilities.isVDJ_NOT_ASSIGNED(attributeA) && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(attributeB)) {
					HashMap<String, List<String>> populations = clonotype.getCellIDMap();
					syso("PopMap : " + populations.size());
					for (Map.Entry<String, List<String>> entry : populations.entrySet()) {
						String pop = entry.getKey();
						// Usage is weighted by the number of cells the clonotype has in each
						// population, not by clonotype count. A clonotype with 4 cells in pop1 and
						// 2 in pop2 adds 4 to pop1's gene and 2 to pop2's gene.
						Integer cellCount = entry.getValue().size();
						syso("Pop: " + pop + " :: cellCount: " + cellCount);
						if (datasetRoot.containsKey(pop)) {
							// population exists, update its genemap
							HashMap<String, Integer> innerData = datasetRoot.get(pop);
							// Only attributeA is ever written, because chainB is fixed to false.
							// Enabling chainB with the same attribute name on both chains would
							// add the cell count twice to one key.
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

	private ObservableList<ChartDataRadial> comparison_getRadialData() {
		HashMap<String, Double> data = new HashMap<>();
		for (VDJ_Cell cell : cellListFiltered()) {
			// Cells are counted per parsed population name, so raw names that parse to the same
			// name share one count.
			String population = cell.owningPopulation();
			population = parseClonotypePopulation(population);
			if (data.containsKey(population)) {
				Double count = (Double) data.get(population);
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
			ChartDataRadial currData = new ChartDataRadial(key, value, JFX_Utilities.getSceneSelecteddolor());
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
				// geneNames is a list, not a set, so the first-seen order is kept. That order
				// becomes the index order of every array built below.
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
				// A population that never used a gene gets a count of 0 here. Without it,
				// geneMap.get would return null for that gene and the unboxing above would throw.
				if (!geneMap.containsKey(geneName)) {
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
			Double[] popArray = new Double[geneMap.size()];
			for (int i = 0; i < geneMap.size(); i++) {
				// The index walks geneNames, so every population array uses the same gene order.
				// This holds only because the step above padded each gene map with every name in
				// geneNames. For example, with genes [V1, V2], a population with {V1=3} becomes
				// {V1=3, V2=0} and gives the array [3.0, 0.0].
				popArray[i] = (geneMap.get(geneNames.get(i)) + 0.);
				syso("Gene " + geneNames.get(i) + " " + popArray[i] + "");
			}
			popMap.put(population, popArray);
		}
		syso("PopMap getGeneUsageMap: " + popMap.size());
		return popMap;
	}

	private HashMap<String, ObservableList<PieChart.Data>> comparison_getClonotypeDiversityPieChart() {
		HashMap<String, ObservableList<PieChart.Data>> map = new HashMap<>();
		HashMap<String, List<VDJ_Clonotype>> clonoMap = new HashMap<>();
		ObservableList<VDJ_Clonotype> clonotypes = repertoireListView.getItems();
		for (VDJ_Clonotype clonotype : clonotypes) {
			HashMap<String, List<String>> clonotypeMap = clonotype.getCellIDMap();
			for (Map.Entry<String, List<String>> entry : clonotypeMap.entrySet()) {
				String key = entry.getKey();
				// Clonotypes are grouped by each population they have cells in, so a single
				// clonotype can appear in several population lists.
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
			// map starts empty and each population appears only once in clonoMap, so this branch
			// always creates a new list.
			if (map.containsKey(outPop)) {
				pieData = map.get(outPop);
			} else {
				pieData = FXCollections.observableArrayList();
			}

			double concensus = 0.;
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
						// Each matching inner/outer pair adds 1, so one outer clonotype that
						// matches clonotypes in two other populations is counted twice.
						if (outerCDR3A.equalsIgnoreCase(innerCDR3A) && outerCDR3B.equalsIgnoreCase(innerCDR3B)) {
							concensus += 1.;
						}
					}
				}
			}
			pieData.add(new PieChart.Data("Concensus", concensus));
			// This can go negative when one outer clonotype matches several clonotypes across the
			// other populations. For example, 3 clonotypes with 4 matches gives -1.
			double nonConcensus = outerClonotypes.size() - concensus;
			pieData.add(new PieChart.Data("Unique", nonConcensus));

			map.put(outPop, pieData);
		}
		return map;
	}
}
