package raldaLor;
import com.treestar.flowjo.core.nodes.AppNode;
import com.treestar.flowjo.core.nodes.SampleNode;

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
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import renlelio.DoughnutChart;
import renlelio.VDJ_Settings;

import synorex.VDJ_Explorer;
import galvebex.JFX_Utilities;
import galvebex.JSD;

/**
 * FXML Controller class
 *
 */
public class VDJ_Main_Controller implements Initializable {

    @FXML
    private AnchorPane root;

    // ANCHOR //
    @FXML
    private AnchorPane comparisonChartPane;

    // -- SETTINGS -- //
    VDJ_Settings settings = null;

    // ============================= COMPARISON TAB ==================== //
    private HashMap<String, ObservableList<PieChart.Data>> comparison_getJSDPieChart(HashMap<String, Double[]> popMap) {
        // Builds one pie dataset for each population. Each slice is that population's JSD against
        // one of the other populations, so n populations give n lists of n-1 slices each.
        HashMap<String, ObservableList<PieChart.Data>> map = new HashMap<>();
        // first lets get all pops one by one
        for (Map.Entry<String, Double[]> outerPops : popMap.entrySet()) {
            String mainPop = outerPops.getKey();
            Double[] outerArray = outerPops.getValue();

            // A key is met only once in the outer loop because map keys are unique. The reuse
            // branch therefore never finds an existing list unless two keys differ only in case,
            // and even then keys stay distinct in the HashMap.
            ObservableList<PieChart.Data> pieData = null;
            // this will be below inner loop for each run of original (current pop/fam)
            if (map.containsKey(mainPop)) {
                pieData = map.get(mainPop);
            } else {
                pieData = FXCollections.observableArrayList();
            }

            // This pairs every population with every other one, so JSD is computed twice for each
            // pair, once in each direction.
            for (Map.Entry<String, Double[]> innerPops : popMap.entrySet()) {
                String comparatorPop = innerPops.getKey();
                // now lets get an inner loop for this one
                if (!comparatorPop.equalsIgnoreCase(mainPop)) {
                    // now lets perform JSD with original vs  other
                    syso(comparatorPop + " " + mainPop + " calc");
                    Double[] innerArray = innerPops.getValue();
                    double resultValue = performJSD(outerArray, innerArray); 
                    syso("JSD: " + comparatorPop + " " + resultValue);
                    // The slice label is the population part of the comparator key, not the full
                    // key.
                    String popOnly = parseClonotypePopulation(comparatorPop);
                    
                    // The value is rounded to two decimals using Locale.ROOT. The Locale.ROOT
                    // setting keeps '.' as the decimal separator, so parseDouble never fails on a
                    // locale that uses ','. For example, 0.12345 becomes 0.12.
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
    
    /**
     * Returns a Jensen-Shannon divergence between two count vectors of equal length. Each vector
     * is first scaled so that it sums to 100. On a length mismatch it shows an error and returns
     * 1. On any exception it shows an error and returns 1, which is the starting value of result.
     */
    private double performJSD(Double[] currentArray, Double[] comparatorArray) {
        double result = 1D;
        try {
            
        
        // The vectors are compared position by position, so a length mismatch is reported instead
        // of letting the loop index past the shorter array.
        if(currentArray.length != comparatorArray.length) {
            DialogLauncher.showNotificationTrayError("P1 and P2 aren't the same length");
            return 1D;
        }

        // CONVERT Double[] TO double[]
        double[] currentPop = Stream.of(currentArray).mapToDouble(Double::doubleValue).toArray();
        // Unboxing runs Double::doubleValue on each element, so a null element throws here and is
        // caught below, which gives the result 1.
        double[] comparatorPop = Stream.of(comparatorArray).mapToDouble(Double::doubleValue).toArray();
        // NORMALIZE DATA
        double sumCurrent = Arrays.stream(currentPop).sum();
        // Each vector is divided by its own sum. A vector that sums to zero gives NaN or infinite
        // values, and no exception is thrown for that.
        double sumComparator = Arrays.stream(comparatorPop).sum();

        for (int i = 0; i < currentPop.length; i++) {
            // This converts raw values to percentages of their own total, for example {2, 6}
            // becomes {25, 75}. This lets populations of different sizes be compared by shape
            // alone.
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
     * Replaces whatever is shown in comparisonChartPane with a radial chart. It also attaches a
     * context menu that opens on any non-primary click.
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
        // The chart is sized from the pane's current size. If the pane is not laid out yet, both
        // values are 0.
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
            _lambda$addRadialChart$56(event);
        });

        FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
        saveChartLayout.setGraphic(saveChartLayoutIcon);
        saveChartLayout.setOnAction((ActionEvent event) -> {
            _lambda$addRadialChart$57(event);
        });

        FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
        exportChartData.setGraphic(exportChartIcon);
        exportChartData.setOnAction((ActionEvent event) -> {
            _lambda$addRadialChart$58(event);
        });

        tableContextMenu.getItems().addAll(saveChartFile, saveChartLayout, exportChartData);
        graph.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Primary clicks are left to the chart. Any other button opens the menu at the
                // cursor's screen position, anchored to root.
                if (!MouseButton.PRIMARY.equals(event.getButton())) {
                    tableContextMenu.show(root, event.getScreenX(), event.getScreenY());
                }
            }
        });
    }

    

    /**
     * Adds a TreeNode under tree for each child gate of pop, and recurses into each one it adds.
     * Each value is that gate's percentage of its parent's count.
     */
    private void recursionLeafNodes(TreeNode tree, AppNode pop) {
        if (pop != null) {
            syso("Pop: " + pop.getName());
            // get each gate from pop
            List<AppNode> gates = pop.getChildren();
            if (gates != null && gates.size() > 0) {
                for (AppNode gate : gates) {
                    String gateName = gate.getName();
                    // If getCount returns an integer type, this division truncates before the
                    // multiplication by 100. A child smaller than its parent would then become 0
                    // and be skipped below.
                    double gateCount = 100 * (gate.getCount() / pop.getCount());
                    syso("GateName: " + gateName);

                    // A gate with the same name as its parent, or with a 0% share, gets no
                    // segment, and its subtree is not visited either.
                    if (pop.getName().equalsIgnoreCase(gateName) || gateCount == 0D) {
                        // do nothing
                    } else {
                        TreeNode subRootChild = new TreeNode(new ChartData(gateName, gateCount, JFX_Utilities.getJavaSceneRandomColor()), tree);

                        // This checks pop's children rather than gate's children. Recursion still
                        // stops at leaves because gates with no children produce no loop
                        // iterations.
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
     * Builds a sunburst of the current sample's gate hierarchy. The root is the sample and each
     * level holds percentages of its parent. Only the interactive chart is placed in the pane.
     */
    private void addSunburstChart() {
        SampleNode curSample = VDJ_Explorer.getFJSample().getSampleNode();
        TreeNode topTree = new TreeNode(new ChartData(curSample.getName(), curSample.getFrequency(), JFX_Utilities.getJavaSceneRandomColor()));

        for (AppNode sample : curSample.getChildren()) {
            // This is the top-level gate's share of the sample as a percentage. The same
            // integer-division concern applies here as in recursionLeafNodes.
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

        // Selecting a segment only logs its name and value.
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
        
        // The pane's max size is capped at its current size, so the chart does not grow the pane.
        comparisonChartPane.setMaxSize(comparisonChartPane.getWidth(), comparisonChartPane.getHeight());
        comparisonChartPane.getChildren().setAll(interactiveSunburstChart);

        // general button
        ContextMenu tableContextMenu = new ContextMenu();
        MenuItem saveChartFile = new MenuItem("Save Chart to File");
        MenuItem saveChartLayout = new MenuItem("Save Chart to Layout");
        MenuItem exportChartData = new MenuItem("Export Chart Data");
        // This item triggers the refresh action, although its label reads the same as the export
        // item.
        MenuItem refreshGraph = new MenuItem("Export Chart Data");

        // icons for context menu
        FontAwesomeIconView saveChartFileIcon = new FontAwesomeIconView(FontAwesomeIcon.FILE);
        saveChartFile.setGraphic(saveChartFileIcon);
        saveChartFile.setOnAction((ActionEvent event) -> {
            _lambda$addSunburstChart$60(event);
        });

        FontAwesomeIconView refreshFileIcon = new FontAwesomeIconView(FontAwesomeIcon.REFRESH);
        refreshGraph.setGraphic(refreshFileIcon);
        refreshGraph.setOnAction((ActionEvent event) -> {
            _lambda$addSunburstChart$61(event);
        });

        FontAwesomeIconView saveChartLayoutIcon = new FontAwesomeIconView(FontAwesomeIcon.DATABASE);
        saveChartLayout.setGraphic(saveChartLayoutIcon);
        saveChartLayout.setOnAction((ActionEvent event) -> {
            _lambda$addSunburstChart$62(event);
        });

        FontAwesomeIconView exportChartIcon = new FontAwesomeIconView(FontAwesomeIcon.SEND);
        exportChartData.setGraphic(exportChartIcon);
        exportChartData.setOnAction((ActionEvent event) -> {
            _lambda$addSunburstChart$63(event);
        });

        // The menu order puts refresh first, which differs from the order in which the items are
        // created.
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

    // ============================= SAVING ============================ //
    private List<String[]> comparison_getComparisonChartData(DoughnutChart chart) {
        // Returns a header row followed by one name and value row per slice of the chart.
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
     * Concatenates the rows of every doughnut chart, so the header row repeats before each chart's
     * data.
     */
    private List<String[]> comparison_getComparisonChartsData() {
        ObservableList<DoughnutChart> donuts = comparison_getDoughnutCharts();
        List<String[]> datas = new ArrayList<>();

        for (DoughnutChart donut : donuts) {
            List<String[]> data = comparison_getComparisonChartData(donut);
            datas.addAll(data);
        }
        return datas;
    }

    /**
     * Asks the user for a PNG path on the desktop. If the dialog is cancelled it warns and returns
     * null.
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

        // A random 3-character suffix keeps repeated saves from proposing the same name.
        fileChooser.setInitialFileName("VDJ_" + getChartTitle() + JFX_Utilities.getRandomString(3));

        // Choose file to output
        selectedFile = fileChooser.showSaveDialog(null);
        // If the user closes the window
        if (selectedFile == null) {
            DialogLauncher.showNotificationTrayWarning("File not selected, aborting export.");
            return null;
        }
        selectedFile = JFX_Utilities.checkFileExtension(selectedFile, "PNG");
        return getImageRepertoireChart(selectedFile);
    }

    private File comparison_getImageChartFile() {
        return comparison_getImageChartFile(false);
    }

    private File comparison_getImageChart(File selectedFile) {
        return getImageRepertoireChart();
    }

    private File comparison_getImageChartFile(boolean addToLE) {
        // Writes a snapshot of the whole pane under a random 8-character name in the plugin
        // folder. It is optionally added to the layout only after the file has been written.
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
     * Snapshots comparisonChartPane at its current size. The returned file is returned even if the
     * write failed, so callers cannot tell from it whether the write succeeded.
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
     * Snapshots a single DoughnutChart into dir. A node that is not a DoughnutChart yields null.
     * The file name is the chart title followed by "PNG", after which the extension check is
     * applied.
     */
    private File comparison_getImageChartFile(Node node, File dir) {
        DoughnutChart chart = null;
        try {
            chart = ((DoughnutChart) node);

        } catch (Exception e) {
            sysom("not a chart");
            return null;
        }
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
     * Collects every DoughnutChart found in a TilePane inside a ScrollPane directly under
     * comparisonChartPane. This is the layout that the comparison charts are expected to follow.
     */
    private ObservableList<DoughnutChart> comparison_getDoughnutCharts() {
        ObservableList<DoughnutChart> donuts = FXCollections.observableArrayList();
        ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();
        
        if (!scrollChildren.isEmpty()) {

            for (Node scroll : scrollChildren) {

                if (scroll instanceof ScrollPane) {
                    ScrollPane scrollPane = (ScrollPane) scroll;
                    // This cast assumes that every ScrollPane's content is a TilePane. Any other
                    // content throws a ClassCastException.
                    TilePane stPane = (TilePane) scrollPane.getContent();
                    for (Node node : stPane.getChildren()) {
                        if (node instanceof DoughnutChart) {
                            DoughnutChart dough = (DoughnutChart) node;
                            donuts.add(dough);
                        }
                    } // end of stPane children
                } // end of scrollPane
            } // end of scrollChildren
        }
        return donuts;
    }

    /**
     * Exports only the chart equal to noder and adds it as a new layout. If nothing matches, it
     * does nothing.
     */
    private void comparison_getCharts(DoughnutChart noder) {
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
                            if (node.equals(noder)) {
                                File image = comparison_getImageChartFile(node);
                                if (image != null) {
                                    images.add(image);
                                }
                                // The break leaves only the current TilePane, so the outer loop
                                // keeps scanning any other ScrollPanes.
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
     * Writes every doughnut chart to the plugin folder. It returns null when the pane has no
     * children and an empty list when there are no charts.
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
     * Writes every doughnut chart into a folder the user picks. A cancelled dialog or a missing
     * folder does nothing. The collected files are not used afterwards.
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
     * Same as comparison_getCharts(DoughnutChart), except that it matches by reference and reports
     * an error when no image is produced.
     */
    private void comparison_toLayoutCharts(Node noder) {
        ObservableList<Node> scrollChildren = comparisonChartPane.getChildren();
        if (!scrollChildren.isEmpty()) {
            List<File> images = new ArrayList<>();

            for (Node scroll : scrollChildren) {
                if (scroll instanceof ScrollPane) {
                    ScrollPane scrollPane = (ScrollPane) scroll;
                    TilePane stPane = (TilePane) scrollPane.getContent();
                    for (Node node : stPane.getChildren()) {

                        if (node instanceof DoughnutChart) {
                            if (noder == node) {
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
     * Adds all doughnut charts to one new layout, or reports an error if no image is produced.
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

}
