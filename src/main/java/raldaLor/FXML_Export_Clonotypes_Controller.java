/*
 * Collects a whole-number threshold in a dialog and passes it to the main controller's
 * repertoire_CreateTopClonotypes, then closes the dialog. Callers must set the controller and
 * dialog first, then call setTreshhold, which reads the current threshold from the controller's
 * settings and installs a digits-only filter. setClonotypeCount shows a count as the text of a
 * button.
 */
package raldaLor;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;

abstract public class FXML_Export_Clonotypes_Controller implements Initializable {

    private StackPane root;

    @FXML
    private JFXTextField thresholdField;
    @FXML
    private AnchorPane topRoot;

    @FXML
    private JFXButton clonotypeCount;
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
        //Will be set by setTreshhold
    }

    public void setRoot(StackPane root) {
        this.root = root;
    }

    public void setTreshhold() {
        // The text is set before the formatter is installed, so this initial value is not checked
        // by the filter. The controller must already be set, or this line throws.
        thresholdField.setText(controller.settings.getClonotypeThreshold() + "");

        Pattern pattern = Pattern.compile("\\d+");

        // Any edit whose resulting text is not one or more digits is rejected. For example,
        // deleting the only digit of "5" is refused, so the field cannot be emptied or hold a
        // sign.
        TextFormatter formatter = new TextFormatter<>((TextFormatter.Change change)
                -> pattern.matcher(change.getControlNewText()).matches() ? change : null);

        thresholdField.setTextFormatter(formatter);
    }

    @FXML
    void closeDialog(MouseEvent event) {
        dialog.close();
    }

    @FXML
    private void createPopulationsAction(MouseEvent event) {
        int threshold = 0;
        // A run of digits can still exceed the int range, as in "9999999999", and then parsing
        // fails and the threshold falls back to 0.
        try {
            threshold = Integer.parseInt(this.thresholdField.getText());
        } catch (Exception e) {
            threshold = 0;
        }

        controller.repertoire_CreateTopClonotypes(threshold);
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

    public void setClonotypeCount(int count) {
        clonotypeCount.setText(count + "");
    }
}
