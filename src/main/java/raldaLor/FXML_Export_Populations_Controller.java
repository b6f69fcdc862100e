/*
 * Shows a sample name and a barcode count in a dialog, collects a population name, and asks the
 * main controller to add populations under that name before closing. The controller and dialog
 * must be set through their setters before any button event fires. The field setters let the
 * caller prefill the sample, count and suggested name.
 */
package raldaLor;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

import galvebex.JFX_Utilities;

abstract public class FXML_Export_Populations_Controller implements Initializable {

    private StackPane root;

    @FXML
    private AnchorPane topRoot;
    @FXML
    private JFXButton sampleField;
    @FXML
    private JFXButton barcodeCount;
    @FXML
    private JFXTextField populationNameField;
    @FXML
    private JFXButton createButton;

    @FXML
    private JFXButton cancelButton;

    VDJ_Main_Controller controller;
    JFXDialog dialog;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setRoot(StackPane root) {
        this.root = root;
    }

    @FXML
    void closeDialog(MouseEvent event) {
        dialog.close();
    }

    @FXML
    private void createPopulationsAction(MouseEvent event) {
        String popName = getPopulationNameField();
        System.out.println("Popname: " + popName);
        // Only a truly empty string is replaced. A name of spaces is passed on unchanged, because
        // getPopulationNameField returns the raw text without trimming.
        if (popName.isEmpty()) {
            System.out.println("Popname: empty" + popName);
            // The generated name is "VDJ_" followed by whatever JFX_Utilities.getRandomString(3)
            // returns.
            popName = "VDJ_" + JFX_Utilities.getRandomString(3);
            System.out.println("Popname: filled" + popName);
        }
        System.out.println("Selected pop name in export dialog: " + popName);
        controller.repertoireAddPopulations(false, popName);
        dialog.close();

        event.consume();
    }

    /**
     * @param controller the controller to set
     */
    public void setController(VDJ_Main_Controller controller) {
        this.controller = controller;
    }

    /**
     * @param dialog the dialog to set
     */
    public void setDialog(JFXDialog dialog) {
        this.dialog = dialog;
    }

    public void setBarcodeCount(int count) {
        barcodeCount.setText(count + "");
    }

    public void setPopulationNameField(String name) {
        populationNameField.setText(name);
    }

    public void setSampleNameField(String name) {
        sampleField.setText(name);
    }

    /**
     * Returns the field text as typed; callers such as createPopulationsAction do their own empty
     * check.
     */
    public String getPopulationNameField() {
        return populationNameField.getText();
    }

}
