package raldaLor;

import java.io.IOException;
import java.net.URL;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import synorex.VDJ_Explorer;

/**
 * Simple Swing dialog with a button to dispose the dialog
 * from a javafx button.
 */


public class DisposeExample {


    @FXML
    Button closeButton;

    /**
     * Package-private field that initFX fills on the FX thread. It is separate from the local
     * variable of the same name in createFxButton.
     */
    Button fxButton;

    /**
     * Swing dialog that has a {@link JFXPanel} as a child
     */
    public JDialog dialog = new JDialog();

    /**
     * handle {@link ActionEvent}
     *
     * @param ac the triggering event
     */
    public void onAction(final ActionEvent ac) {
        // close swing dialog on the EDT
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                System.out.println("onAction: " + ac);
                dialog.dispose();
            }
        });
    }

    /**
     * Create a button to quit the swing dialog
     *
     * @return the close button
     */
    protected Button createFxButton() {
        Button fxButton = new Button("close from fx");
        fxButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent ac) {
                onAction(ac);
            }
        });
        return fxButton;
    }

    /**
     * Add JavaFX widgets to the dialog, which closes
     * the dialog on button press
     */

    public void initFX() {
        // Creating a JFXPanel starts the JavaFX runtime if it is not already running, so the
        // Platform.runLater call below has a toolkit to run on.
        JFXPanel fxPanel = new JFXPanel();
        dialog.add(fxPanel);
        // fx components are initialized on the FX application thread
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                FlowPane parent = null;
                try {
                    // A missing resource gives a null url, which then throws NullPointerException
                    // when getPath is called on the next line.
                    URL url = VDJ_Explorer.class.getClassLoader().getResource("raldaLor/FXML_CBA.fxml");
                    System.out.println("FXML CBA FXML URL :" +url.getPath());
                    FXMLLoader fxmlLoader = new FXMLLoader();
                    fxmlLoader.setClassLoader(JFX_Initializer.class.getClassLoader());
                    fxmlLoader.setLocation(url);
                    fxmlLoader.setController(new VDJ_Main_Controller() {});
                    parent = fxmlLoader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // create Button using our own code

                fxButton = createFxButton();
                // parent is declared as a FlowPane, so the FXML root must be a FlowPane or the
                // assignment from load fails with a ClassCastException.
                parent.getChildren().add(fxButton);
                Scene scene = new Scene(parent);
                fxPanel.setScene(scene);
            }
        });
    }

    /**
     * Create a dialog with javafx dialog
     */
    public DisposeExample() {
        dialog.setTitle("Simple Swing Dialog");
        initFX();
    }
}
