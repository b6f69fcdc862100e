/*
 * Wraps two UI services behind static calls: tray pop-ups from the traynotification library in
 * error, warning, information and success types, and JFoenix dialogs laid over a pane the caller
 * supplies. Most short notification overloads add a default title and a one-second display, then
 * forward to a full overload that builds a new TrayNotification with the same popup animation,
 * fill colour and icon. Every dialog method follows the same order: build the layout and buttons,
 * wire handlers that hide the host and close the dialog, register removal of the host on close,
 * attach the host to the root, and only then call show. The only shared state is the constants for
 * host size and position, so no dialog or tray object is kept between calls. Two small helpers sit
 * alongside these: a numeric string test and a fixed button style.
 */
package raldaLor;

import com.github.plushaze.traynotification.animations.Animations;
import com.github.plushaze.traynotification.notification.Notification;
import com.github.plushaze.traynotification.notification.Notifications;
import com.github.plushaze.traynotification.notification.TrayNotification;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.Map;

import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.util.Duration;

import renlelio.VDJ_Settings;

import synorex.VDJ_Explorer;

import galvebex.VDJ_Utilities;

/**
 * Static helpers that build tray notifications and JFoenix dialogs. Each dialog is hosted in a new
 * StackPane that is added to the given root and removed from it once the dialog has closed.
 */
public class DialogLauncher {
    /**
     * Zero layout offsets, applied to the host pane only by the creators and citation dialogs; the
     * other dialogs do not set a layout position.
     */
    private static final int xPos = 0;
    private static final int yPos = 0;
    /**
     * The preferred height (hPref) and width (wPref) of every dialog host pane.
     */
    public static final int hPref = 747;
    public static final int wPref = 1244;

    /**
     * Unlike the other one-argument overloads, this one goes to the blocking showAndWait variant
     * rather than to a timed dismissal.
     */
    public static void showNotificationTrayError(String message) {
        showNotificationTrayERROR("Error", message, true);
    }

    /**
     * Picks the timed overload with a one-second display, not the showAndWait one used by the
     * single-argument form.
     */
    public static void showNotificationTrayError(String title, String message) {
        showNotificationTrayERROR(title,message, 1);
    }

    /**
     * A new TrayNotification is built on every call, so no notification is reused. The type
     * constant selects the library's error look, and the fill, animation and icon match the other
     * helpers. The tray is dismissed after Duration.seconds(seconds).
     */
    public static void showNotificationTrayERROR(String title, String message, int seconds) {
        Notification notification = Notifications.ERROR;
        TrayNotification tray = new TrayNotification();
        tray.setTitle(title);
        tray.setMessage(message);
        tray.setAnimation(Animations.POPUP);
        tray.setRectangleFill(Paint.valueOf("#80cbc4"));
        tray.setNotification(notification);
        tray.setImage(VDJ_Utilities.getVDJIcon());
        tray.showAndDismiss(Duration.seconds(seconds));

    }

    /**
     * Same setup as the timed error helper, but shown through the tray's showAndWait instead of
     * showAndDismiss.
     */
    public static void showNotificationTrayERROR(String title, String message, boolean wait) {
        Notification notification = Notifications.ERROR;
        TrayNotification tray = new TrayNotification();
        tray.setTitle(title);
        tray.setMessage(message);
        tray.setAnimation(Animations.POPUP);
        tray.setRectangleFill(Paint.valueOf("#80cbc4"));
        tray.setNotification(notification);
        tray.setImage(VDJ_Utilities.getVDJIcon());
        tray.showAndWait();

    }

    public static void showNotificationTrayWarning(String message) {
        showNotificationTrayWarning("Warning",message, 1);
    }

    public static void showNotificationTrayWarning(String title, String message) {
        showNotificationTrayWarning(title,message, 1);
    }

    /**
     * Same construction as the timed error helper with the warning type; the one- and two-argument
     * overloads above arrive here with a duration of one second.
     */
    public static void showNotificationTrayWarning(String title, String message, int seconds) {
        Notification notification = Notifications.WARNING;
        TrayNotification tray = new TrayNotification();
        tray.setTitle(title);
        tray.setMessage(message);
        tray.setAnimation(Animations.POPUP);
        tray.setRectangleFill(Paint.valueOf("#80cbc4"));
        tray.setNotification(notification);
        tray.setImage(VDJ_Utilities.getVDJIcon());
        tray.showAndDismiss(Duration.seconds(seconds));

    }

    public static void showNotificationTrayInfo(String message) {
        showNotificationTrayInfo("Information",message, 1);
    }

    public static void showNotificationTrayInfo(String title, String message) {
        showNotificationTrayInfo(title,message, 1);
    }

    /**
     * Same construction with the information type; both shorter overloads forward here with one
     * second.
     */
    public static void showNotificationTrayInfo(String title, String message, int seconds) {
        Notification notification = Notifications.INFORMATION;
        TrayNotification tray = new TrayNotification();
        tray.setTitle(title);
        tray.setMessage(message);
        tray.setAnimation(Animations.POPUP);
        tray.setRectangleFill(Paint.valueOf("#80cbc4"));
        tray.setNotification(notification);
        tray.setImage(VDJ_Utilities.getVDJIcon());
        tray.showAndDismiss(Duration.seconds(seconds));

    }

    /**
     * Forwards the caller's count with the default title and one second; the other two short
     * overloads pass a count of zero.
     */
    public static boolean showNotificationTraySuccess(String message, int notificationCount) {
        return showNotificationTraySuccess("Success",message, 1,notificationCount);
    }

    public static boolean showNotificationTraySuccess(String message) {
        return showNotificationTraySuccess("Success",message, 1,0);
    }

    public static boolean showNotificationTraySuccess(String title, String message) {
        return showNotificationTraySuccess(title,message, 1,0);
    }

    /**
     * Only this helper passes the type and a count into the TrayNotification constructor, and it
     * sets the count again before showing. The returned boolean is isTrayShowing read right after
     * showAndDismiss returns, so it reflects the tray at that moment, not after the timer runs
     * out.
     */
    public static boolean showNotificationTraySuccess(String title, String message, int seconds, int notificationCount) {
        Notification notification = Notifications.SUCCESS;
        TrayNotification tray = new TrayNotification(notification, notificationCount);
        tray.setTitle(title);
        tray.setMessage(message);
        tray.setAnimation(Animations.POPUP);
        tray.setRectangleFill(Paint.valueOf("#80cbc4"));
        tray.setNotification(notification);
        tray.setImage(VDJ_Utilities.getVDJIcon());
        tray.setCount(notificationCount);
        tray.showAndDismiss(Duration.seconds(seconds));
        return tray.isTrayShowing();
    }

    /**
     * Blocking counterpart of the success helper: it uses the no-argument constructor, sets no
     * count, returns nothing, and shows with showAndWait.
     */
    public static void showNotificationTraySuccess(String title, String message, boolean wait) {
        Notification notification = Notifications.SUCCESS;
        TrayNotification tray = new TrayNotification( );
        tray.setTitle(title);
        tray.setMessage(message);
        tray.setAnimation(Animations.POPUP);
        tray.setRectangleFill(Paint.valueOf("#80cbc4"));
        tray.setNotification(notification);
        tray.setImage(VDJ_Utilities.getVDJIcon());
        tray.showAndWait();
    }


    /**
     * Replaces the button's whole inline style with a 16-pixel height cap, a 64-pixel minimum
     * width and 8-pixel padding, so any earlier setStyle on that button is lost. It returns the
     * same button for chaining, but the callers here ignore the result.
     */
    public static JFXButton applyStyling(JFXButton button) {
        button.setStyle("-fx-pref-height: 16;\n" +
                "    -fx-max-height: 16;\n" +
                "    -fx-min-width: 64;\n" +
                "    -fx-padding: 8;");
        return button;
    }

    /**
     * Builds a scrollable column from settingsObject. It shows a grid of default-colour pickers
     * when there is no population map yet, or one row per population when there is. The "Current
     * Populations" heading is added in both cases.
     */
    public static void showSettings(Pane root, VDJ_Settings settingsObject) {
        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Text("VDJ Color Palette"));
        ScrollPane pane = new ScrollPane();
        VBox stPane = new VBox();
        pane.setContent(stPane);
        stPane.setSpacing(10);
        // The default grid and the population rows exclude each other, because this test and the
        // one below check getPopColorMap for null in opposite senses.
        if(settingsObject.getPopColorMap() == null){
            //Add color pickers for default colors, five per row.
            ObservableList<Color> colors = settingsObject.getDefaultColors();
            // count numbers the labels across all rows, and currentCol restarts for each row. With
            // 12 colours, the sixth and eleventh iterations flush full rows, which leaves P10 and
            // P11 for the last row, giving rows of 5, 5 and 2.
            int count = 0;
            int currentCol = 0;
            HBox colorHbox = new HBox();
            for(Color color: colors){
                // A full row is flushed at the start of the next colour rather than right after
                // the fifth one, which is why a final add is needed after the loop.
                if(currentCol == 5) {
                    currentCol = 0;
                    stPane.getChildren().addAll(colorHbox);
                    colorHbox = new HBox();
                }

                Text colorText = new Text("P"+count);
                colorHbox.setSpacing(5);
                JFXColorPickerSquare colorPicker = new JFXColorPickerSquare(color);
                colorHbox.getChildren().addAll(colorText, colorPicker);

                currentCol++;
                count++;
            }
            // Adds the last, possibly partial, row. With an empty colour list the first HBox stays
            // empty and nothing is added.
            if(!colorHbox.getChildren().isEmpty()) {
                stPane.getChildren().addAll(colorHbox);
            }
        }
        Text currentPopsText = new Text("Current Populations");
        stPane.getChildren().addAll(currentPopsText);
        ObservableMap<String, JFXColorPickerSquare> colorMap = settingsObject.getPopColorMap();
        if(colorMap != null) {
            for(Map.Entry<String, JFXColorPickerSquare> entry : colorMap.entrySet()) {
                String population = entry.getKey();
                JFXColorPickerSquare popColor = entry.getValue();
                //One row per population with its color picker.
                HBox popColorBox = new HBox();
                Text colorText = new Text(population);
                popColorBox.setPadding(new Insets(5));
                popColorBox.setSpacing(25);
                // The picker node comes from the settings map itself, so adding it here moves it:
                // JavaFX takes a node out of any previous parent when it is added to a new one,
                // and the map still refers to this live picker.
                popColorBox.getChildren().addAll(colorText, popColor);
                stPane.getChildren().addAll(popColorBox);
            }
        }

        content.setBody(pane);
        // The dialog is created with the host StackPane as its container, so it can only appear
        // once that host is among root's children.
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);

        //Final Buttons

        JFXButton saveSettingsJFXButton = new JFXButton("Save");
        JFXButton resetSettingsJFXButton = new JFXButton("Reset");
        JFXButton cancelExitButton = new JFXButton("Cancel");
        resetSettingsJFXButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
        saveSettingsJFXButton.setButtonType(JFXButton.ButtonType.RAISED);

        // The three buttons share one behaviour: hide and disable the host at once, then close.
        // The closed handler registered below is what actually removes the host.
        cancelExitButton.setOnAction((e) -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
        });

        saveSettingsJFXButton.setOnAction((e) -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
        });

        resetSettingsJFXButton.setOnAction((e) -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
        });
        // With pickOnBounds off, clicks on transparent parts of the full-size host fall through to
        // root's other children instead of being caught by the host's rectangle.
        stackPaneDialog.setPickOnBounds(false);

        //Initialize Dialogue
        content.setActions(cancelExitButton, resetSettingsJFXButton, saveSettingsJFXButton);
        stackPaneDialog.setPrefHeight(hPref);
        stackPaneDialog.setPrefWidth(wPref);
        // Registered before show so the host leaves root after every close; without it, each call
        // would leave another invisible pane in root.
        dialog.setOnDialogClosed((e) -> root.getChildren().remove(stackPaneDialog));
        // The host has to be attached before show is called, because the dialog is displayed
        // inside it.
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();

    }

    /**
     * Instance method, unlike the other launchers. Both tooltips are created but never attached.
     * Reset closes the dialog and runs reset; Cancel only closes it.
     */
    public void showResetDialog(Pane root, String stepName, Runnable reset) {

        System.out.println("Fired up exit dialog.");
        // Host and dialog are rebuilt on each call, so repeated calls stack separate dialogs in
        // root until each one is closed.
        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Text("Change detected to " + stepName));
        content.setBody(new Text("Resetting " + stepName + " will reset all subsequent steps downstream. \n Proceed?"));
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);
        JFXButton dialogResetButton = new JFXButton("Reset");
        JFXButton cancelExitButton = new JFXButton("Cancel");
        Tooltip dialogTooltip = new Tooltip("Reset, no going back.");
        Tooltip cancelTooltip = new Tooltip("Cancel, no changes will be made and previous selection will reinstated.");

        // close is called before reset runs, on the same event thread, so if reset throws, the
        // dialog has already been asked to close.
        dialogResetButton.setOnAction((e) -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
            reset.run();
        });
        // This path never calls reset.
        cancelExitButton.setOnAction((e) -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
        });
        stackPaneDialog.setPickOnBounds(false);
        content.setActions(dialogResetButton, cancelExitButton);
        stackPaneDialog.setPrefHeight(hPref);
        stackPaneDialog.setPrefWidth(wPref);
        dialog.setOnDialogClosed((e) -> root.getChildren().remove(stackPaneDialog));
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();

    }


    /**
     * No heading is set, only the message text. Done is the default button, so Enter closes the
     * dialog.
     */
    public static void showMessageDialog(javafx.scene.layout.Pane root, String message) {

        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        content.setBody(new Text(message));
        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);
        JFXButton cancelExitButton = new JFXButton("Done");
        applyStyling(cancelExitButton);

        cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelExitButton.setOnAction((e) -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
        });
        stackPaneDialog.setPickOnBounds(false);
        cancelExitButton.setDefaultButton(true);
        content.setActions(cancelExitButton);
        stackPaneDialog.setPrefHeight(hPref);
        stackPaneDialog.setPrefWidth(wPref);
        dialog.setOnDialogClosed((e) -> root.getChildren().remove(stackPaneDialog));
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();

    }

    /**
     * Accepts anything Double.parseDouble accepts, such as "1e3", " 2.5 " with surrounding
     * whitespace, "NaN" or "-Infinity", while "abc" gives false. A null argument makes parseDouble
     * throw NullPointerException, which this catch does not handle, so callers must pass a
     * non-null string.
     */
    public static boolean isNumeric(String value) {
        try{
            Double.parseDouble(value);
            return true;
        }catch(NumberFormatException nfe){
            return false;
        }
    }

    /**
     * The Save button closes the dialog and then calls exitVDJ. Save is the default button, so
     * Enter takes that path, and Cancel only closes.
     */
    public static void showSaveExitDialog(AnchorPane root) {
        System.out.println("Fired up save exit dialog.");
        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();

        content.setHeading(new Text("Save VDJ Run and Quit?"));
        content.setBody(new Text("Saved runs can be reopened at a later time."));

        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);
        JFXButton dialogExitButton = new JFXButton("Save");
        JFXButton cancelExitButton = new JFXButton("Cancel");
        applyStyling(cancelExitButton);
        applyStyling(dialogExitButton);
        dialogExitButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
        dialogExitButton.setOnAction((e) -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
            exitVDJ();
        });
        cancelExitButton.setOnAction((e) -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
        });
        dialogExitButton.setDefaultButton(true);
        stackPaneDialog.setPickOnBounds(false);
        content.setActions(dialogExitButton, cancelExitButton);
        stackPaneDialog.setPrefHeight(hPref);
        stackPaneDialog.setPrefWidth(wPref);
        dialog.setOnDialogClosed((e) -> root.getChildren().remove(stackPaneDialog));
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();

    }

    /**
     * Shared by the save-exit and exit dialogs; it delegates to JFX_Initializer.destroy.
     */
    public static void exitVDJ() {
        JFX_Initializer.destroy();
    }

    public static void showExitDialog(AnchorPane root) {
        System.out.println("Fired up exit dialog.");
        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();

        content.setHeading(new Text("Exit VDJ Workflow?"));
        content.setBody(new Text("Leaving workflow will stop all processes and end workflow"));

        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.CENTER);
        JFXButton dialogExitButton = new JFXButton("Exit");
        JFXButton cancelExitButton = new JFXButton("Cancel");
        applyStyling(cancelExitButton);
        applyStyling(dialogExitButton);
        dialogExitButton.setButtonType(JFXButton.ButtonType.RAISED);
        cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);

        // The explorer's plugin-showing flag is cleared only after exitVDJ returns, and only on
        // this exit path, not in the save-exit dialog.
        dialogExitButton.setOnAction((e) -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
            exitVDJ();
            VDJ_Explorer.setPluginShowing(false);
        });

        cancelExitButton.setOnAction((e) -> {
            stackPaneDialog.setVisible(false);
            stackPaneDialog.setDisable(true);
            dialog.close();
        });

        // Exit is the default button, so pressing Enter exits rather than cancels.
        dialogExitButton.setDefaultButton(true);
        stackPaneDialog.setPickOnBounds(false);

        //Initialize Dialogue
        content.setActions(dialogExitButton, cancelExitButton);
        stackPaneDialog.setPrefHeight(hPref);
        stackPaneDialog.setPrefWidth(wPref);
        dialog.setOnDialogClosed((e) -> root.getChildren().remove(stackPaneDialog));
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();

    }


    /**
     * Uses a TOP transition instead of CENTER and places the host at the zero offsets.
     */
    public static void showCreatorsDialog(AnchorPane root) {

        System.out.println("Fired up creators dialog.");
        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Text("Plugin Developers"));
        content.setBody(new Text("The VDJ Workflow plugin was created by Alex Morgan and Sam Carter \n" +
                "at Example Labs. Please contact support@vendor.example for detailed help."));

        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.TOP);
        JFXButton dialogDoneButton = new JFXButton("Done");
        dialogDoneButton.setButtonType(JFXButton.ButtonType.RAISED);
        JFXButton citationRedirectButton = new JFXButton("Documentation");
        citationRedirectButton.setButtonType(JFXButton.ButtonType.RAISED);

        // Only close is called here, so the host stays visible until the closed handler removes it
        // from root.
        dialogDoneButton.setOnAction((e) -> {
            dialog.close();
        });

        // Closes this dialog and opens the citation text in a new message dialog on the same root.
        citationRedirectButton.setOnAction((e) -> {
            dialog.close();
            DialogLauncher.showMessageDialog(root, "Please cite VDJ, Example Labs, LLC, and " +
                    "Alex Morgan & Sam Carter.");
        });
        stackPaneDialog.setPickOnBounds(false);
        content.setActions(dialogDoneButton, citationRedirectButton);
        dialogDoneButton.setDefaultButton(true);
        stackPaneDialog.setLayoutX(xPos);
        stackPaneDialog.setLayoutY(yPos);
        stackPaneDialog.setPrefHeight(hPref);
        stackPaneDialog.setPrefWidth(wPref);

        dialog.setOnDialogClosed((e) -> root.getChildren().remove(stackPaneDialog));
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();
    }

    /**
     * The clipboard payload is fixed when the dialog is built, taken from the same text shown in
     * the body.
     */
    public static void showCitationDialog(AnchorPane root) {
        System.out.println("Fired up citation dialog.");
        StackPane stackPaneDialog = new StackPane();
        JFXDialogLayout content = new JFXDialogLayout();
        content.setHeading(new Text("VDJ Plugin Citation"));
        Text citationText = new Text("VDJ Plugin was developed Alex Morgan and Sam Carter at Example Labs, LLC. " +
                "BD VDJ Kits are produced and sold by BD Biosciences.\n");
        // The same StringSelection is passed as both content and owner in the handler below,
        // because AWT's setContents takes a Transferable and a ClipboardOwner.
        StringSelection selection= new StringSelection(citationText.getText());

        content.setBody(citationText);

        JFXDialog dialog = new JFXDialog(stackPaneDialog, content, JFXDialog.DialogTransition.TOP);
        JFXButton dialogDoneButton = new JFXButton("Done");
        dialogDoneButton.setButtonType(JFXButton.ButtonType.RAISED);

        JFXButton dialogCopyButton = new JFXButton("Copy");
        dialogDoneButton.setButtonType(JFXButton.ButtonType.RAISED);

        dialogDoneButton.setOnAction((e) -> {
            dialog.close();
        });

        //Copy the citation to the system clipboard
        dialogCopyButton.setOnAction((e) -> {
            // Uses the AWT system clipboard rather than the JavaFX one, and closes the dialog once
            // the contents are set.
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(selection, selection);
            dialog.close();
        });

        stackPaneDialog.setPickOnBounds(false);
        // Copy is the default button, so Enter copies the citation and closes the dialog.
        dialogCopyButton.setDefaultButton(true);
        content.setActions(dialogDoneButton, dialogCopyButton);
        stackPaneDialog.setLayoutX(xPos);
        stackPaneDialog.setLayoutY(yPos);
        stackPaneDialog.setPrefHeight(hPref);
        stackPaneDialog.setPrefWidth(wPref);

        dialog.setOnDialogClosed((e) -> root.getChildren().remove(stackPaneDialog));
        root.getChildren().addAll(stackPaneDialog);
        dialog.show();

    }

}
