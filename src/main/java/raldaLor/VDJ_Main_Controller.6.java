package raldaLor;

import au.com.bytecode.opencsv.CSVWriter;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXListView;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TableView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;

import synorex.VDJ_Explorer;
import galvebex.JFX_Utilities;
import galvebex.VDJ_Utilities;

public class VDJ_Main_Controller implements Initializable {

    @FXML
    private AnchorPane root;
    @FXML
    private Pane repertoireChart_Pane;
    @FXML
    private VBox repertoireGraphVBox;

    boolean debug = false;
    private JFXListView<VDJ_Clonotype> repertoireListView;

    private TableView<VDJ_Cell> repertoireTableView;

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
                        interim.put(attribute, interim.get(attribute) + 1);
                    } else {
                        interim.put(attribute, 1);
                    }
                    datasetRoot.put(concatSample, interim);
                } else {
                    syso("Added: " + concatSample);
                    HashMap<String, Integer> interim = new HashMap<>();
                    syso("Set: " + attribute);
                    interim.put(attribute, 1);
                    datasetRoot.put(concatSample, interim);
                }

            } catch (Exception e) {
                syserr("Exception in getting VDJ attribute from cell.");
            }

        }

        syso("Dataset root: " + datasetRoot.size());

        return datasetRoot;
    }

    private ObservableList<VDJ_Cell> checkRepertoireSelection(ObservableList<VDJ_Cell> selection) {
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

                if (attributeA == null || attributeB == null) {
                    continue;
                }

                //Remove not assigned
                if (chainA && !attributeA.isEmpty() && !VDJ_Utilities.isVDJ_NOT_ASSIGNED(attributeA)) {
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

        fileChooser.setInitialFileName("VDJ_" + getChartTitle() + JFX_Utilities.getRandomString(3));

        selectedFile = fileChooser.showSaveDialog(null);

        selectedFile = JFX_Utilities.checkFileExtension(selectedFile, "PNG");

        if (selectedFile == null) {
            DialogLauncher.showNotificationTrayWarning("File not selected, aborting export.");
            return null;
        }

        return getImageRepertoireChart(selectedFile);
    }

    private File getImageRepertoireChart(File imageFile) {
        imageFile = JFX_Utilities.checkFileExtension(imageFile, "PNG");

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

        return imageFile;
    }

    /**
     * Saving Export image handlers....
     */
    private void showSaveImage() {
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
            cancelSaveImage(stackPaneDialog, dialog, event);
        });
        dialogSaveImageButton.setDefaultButton(true);
        stackPaneDialog.setPickOnBounds(false);
        content.setActions(dialogSaveImageButton, dialogSaveLayoutButton, cancelExitButton);
        dialogSaveLayoutButton.setDefaultButton(true);
        stackPaneDialog.setPrefHeight(747);
        stackPaneDialog.setPrefWidth(1244);
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();
    }

    /**
     * Export Chart Value handlers...
     */
    private void showExportData() {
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
        stackPaneDialog.setPrefHeight(747);
        stackPaneDialog.setPrefWidth(1244);
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();
    }

    private List<String[]> getRepertoireStackedChartData() {
        try {
            if (repertoireChart_Pane.getChildren().size() <= 0) {
                return null;
            }

            syso("RepertoireChartPane; " + repertoireChart_Pane.getChildren().size());
            final StackedBarChart<String, Number> barChart = (StackedBarChart<String, Number>) repertoireChart_Pane.getChildren().get(0);

            if (barChart == null) {
                DialogLauncher.showNotificationTrayError("Could not get data from chart, chart was null.");
                return null;
            }

            //one row for the series name plus one row per data point
            String[][] dataMatrix = new String[barChart.getData().get(0).getData().size() + 1][barChart.getData().size() + 1];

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

                    dataMatrix[row][col] = s.getName();
                    row += 1;

                    for (XYChart.Data<String, Number> d : s.getData()) {
                        if (d == null) {
                            syso("null data in chart data");
                            continue;
                        }

                        dataMatrix[row][col] = d.getXValue();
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
        File desktopDirectory = JFX_Utilities.getDesktopFile();
        fileChooser.setInitialDirectory(desktopDirectory);
        selectedFile = fileChooser.showSaveDialog(null);

        if (selectedFile == null) {
            return false;
        }

        selectedFile = JFX_Utilities.checkFileExtension(selectedFile, "CSV");

        return saveRepertoireChartData(data, selectedFile);
    }

    private boolean saveRepertoireChartData(List<String[]> data, File csvFile) {
        try (Writer writer = new FileWriter(csvFile);
                CSVWriter csvWriter = new CSVWriter(writer, ',', '\u0000', '\"', "\n")) {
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
        exportPopController.setBarcodeCount(selected == null ? 0 : selected.size());

        exportPopController.setPopulationNameField(this.getColumnFiltersString());

        stackPaneDialog.setPickOnBounds(false);
        stackPaneDialog.setPrefHeight(747);
        stackPaneDialog.setPrefWidth(1244);
        content.setPadding(Insets.EMPTY);
        content.setBody(p);
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();
    }

    private void showExportClonotypesDialog() {
        final StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);

        URL url = VDJ_Explorer.class.getResource("/raldaLor/FXML_Export_Clonotypes.fxml");
        FXMLLoader fxmlLoader = new FXMLLoader();
        FXML_Export_Clonotypes_Controller exportPopController = new FXML_Export_Clonotypes_Controller() {
        };
        fxmlLoader.setClassLoader(JFX_Initializer.class.getClassLoader());
        fxmlLoader.setLocation(url);
        fxmlLoader.setController(exportPopController);
        int clonotypesSelected = 0;

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(VDJ_Main_Controller.class.getName()).log(Level.SEVERE, null, ex);
        }

        Parent p = fxmlLoader.getRoot();

        exportPopController.setController(this);
        exportPopController.setDialog(dialog);
        exportPopController.setRoot(stackPaneDialog);

        //Clonotypes List View
        if (repertoireListView != null) {
            try {
                clonotypesSelected = repertoireListView.getSelectionModel().getSelectedItems().size();
            } catch (Exception e) {
                clonotypesSelected = repertoireListView.getItems().size();
            }
        }

        if (clonotypesSelected == 0) {
            clonotypesSelected = repertoireListView.getItems().size();
        }

        exportPopController.setClonotypeCount(clonotypesSelected);

        exportPopController.setTreshhold();

        stackPaneDialog.setPickOnBounds(false);
        stackPaneDialog.setPrefHeight(747);
        stackPaneDialog.setPrefWidth(1244);
        content.setPadding(Insets.EMPTY);
        content.setBody(p);
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();
    }

}
