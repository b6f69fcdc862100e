/*
 * Builds the application window from static state shared across calls. initSwingComponents creates
 * a fixed-size, non-resizable JFrame holding a JFXPanel and schedules initFX on the JavaFX thread.
 * initFX loads the main FXML with a fresh VDJ_Main_Controller, shows it in its own Stage and
 * applies stylesheets. Close requests from both the frame and the stage are routed to closeVDJ on
 * the JavaFX thread instead of closing directly. getStyle resolves a stylesheet through a chain of
 * classpath lookups and, as a last resort, a written-out copy.
 */
package raldaLor;

import com.sun.javafx.css.StyleManager;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.JFrame;

import synorex.VDJ_Explorer;

import galvebex.JFX_Utilities;

public class JFX_Initializer extends Application {

    public static void main(String[] args) {
        // With implicit exit off, the JavaFX runtime keeps running after its last window closes,
        // so hiding or closing windows does not end the platform.
        Platform.setImplicitExit(false);
    }

    @Override
    public void start(Stage stage) throws Exception {

    }

    private static int windowHeight = 770;
    private static int windowWidth = 1250;
    private static Stage stage;

    /**
     * Valid only after initFX has created the stage; before that, stage is null.
     */
    public static void destroy() {
        stage.close();
    }

    static Point mouseDownScreenCoords, mouseDownCompCoords;
    public static JFrame frame;
    public static JFXPanel jfxPanel;

    public static void initSwingComponents() {
        frame = new JFrame("VDJ ExplorerFX");
        // With the default close disabled, the only reaction to closing the frame is the listener
        // below, which hands the decision to closeVDJ.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {

                        root_controller.closeVDJ();

                    }

                });
            }
        });

        frame.setLayout(new BorderLayout());
        // Constructing a JFXPanel starts the JavaFX runtime, which is what lets the
        // Platform.runLater call further down run initFX.
        jfxPanel = new JFXPanel();
        jfxPanel.setSize(windowWidth, windowHeight);
        frame.add(jfxPanel, BorderLayout.CENTER);

        frame.pack();
        frame.setSize(windowWidth, windowHeight);
        frame.setLocationRelativeTo(null);
        frame.setResizable(false);

        Platform.runLater(() -> {
            try {
                initFX(jfxPanel);
            } catch (NoSuchMethodException ex) {
                Logger.getLogger(JFX_Initializer.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

    }

    /**
     * Stays null until initFX runs, and both close handlers call it, so a close request arriving
     * earlier would fail.
     */
    public static VDJ_Main_Controller root_controller = null;

    public static void initFX(JFXPanel fxPanel) throws NoSuchMethodException {

        URL url = VDJ_Explorer.class.getClassLoader().getResource("raldaLor/FXML_CBA.fxml");

        FXMLLoader fxmlLoader = new FXMLLoader();
        // The controller instance is set before load so FXML injection fills this object. An FXML
        // file that also declares its own controller would make load fail.
        fxmlLoader.setClassLoader(JFX_Initializer.class.getClassLoader());
        fxmlLoader.setLocation(url);
        root_controller = new VDJ_Main_Controller();
        fxmlLoader.setController(root_controller);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        Parent p = fxmlLoader.getRoot();
        Scene scene = new Scene(p);

        stage = new Stage();

        stage.setScene(scene);
        // Consuming the event keeps the stage open; closing is left entirely to closeVDJ, which
        // runs later on the FX thread.
        stage.setOnCloseRequest(new EventHandler<javafx.stage.WindowEvent>() {
            @Override
            public void handle(javafx.stage.WindowEvent e) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        root_controller.closeVDJ();
                    }
                });
                e.consume();

            }
        });

        stage.show();

        List<String> stylesheets = new ArrayList<>();

        stylesheets.add(getStyle("/raldaLor/fxml_cba.css"));

        stylesheets.add(getStyle("/resources/jfx-check-box.css"));
        stylesheets.add(getStyle("/resources/jfx-combox-box.css"));
        stylesheets.add(getStyle("/resources/jfx-button.css"));

        for (String stylesheet : stylesheets) {
            scene.getStylesheets().add(getStyle(stylesheet));

            // Besides the scene, each sheet is registered as a global user-agent stylesheet, which
            // affects every scene in the runtime.
            StyleManager.getInstance().addUserAgentStylesheet(getStyle(stylesheet));
        }

    }

    /**
     * A missing resource makes getResource return null, and the call to toExternalForm then
     * throws, which moves on to the next fallback. For "/resources/jfx-button.css", the steps are
     * the full path, then "jfx-button.css" through this class's loader, then the same name through
     * VDJ_Explorer's loader, and finally writeAndGetStyleSheet.
     */
    public static String getStyle(String stylesheet) {
        System.out.println("Fetching CSS: " + stylesheet);
        // Returned as is when every lookup and the write-out fail.
        String sheet = "";
        try {
            sheet = JFX_Initializer.class.getClassLoader().getResource(stylesheet).toExternalForm();
        } catch (Exception e) {
            try {
                stylesheet = stylesheet.substring(stylesheet.lastIndexOf("/") + 1, stylesheet.length());
                sheet = JFX_Initializer.class.getClassLoader().getResource(stylesheet).toExternalForm();
            
            } catch (Exception ex) {
                try{
                    
                    // By this point stylesheet holds only the file name, reassigned in the second
                    // step.
                    sheet = VDJ_Explorer.class.getClassLoader().getResource(stylesheet).toExternalForm();
                }catch(Exception excep){
                    System.out.println("CouldNotGet: " + stylesheet);
                    try {
                        sheet = writeAndGetStyleSheet(stylesheet);
                    } catch (Exception exx) {
                        System.err.println("Error in getting CSS");
                    }
                }
            }
        }

        System.out.println("Found: " + sheet);
        return sheet;
    }

    /**
     * Copies a classpath resource into the plugin folder and returns the copy's URL. An existing
     * copy is returned as is and never overwritten. If the resource is absent, "" is returned and
     * no file is created.
     */
    public static String writeAndGetStyleSheet(String file) {        
        System.err.println("Forced to write out: " + file);
        return JFX_Utilities.writeAndGetStyleSheet(file);
    }
}
