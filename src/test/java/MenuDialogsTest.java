/*
 * Drives the menu's dialogs through the controller of an open window and checks what they add to
 * its root pane and what their buttons do. The newDialog helper runs an action inside TestHost.fx
 * and requires that exactly one child was appended to the root, then returns that child. The click
 * and fire helpers press a node by id or a button by its label and return null so they fit a
 * Callable. The nodes, texts and pickers helpers walk a dialog's tree to read its Text strings and
 * colour pickers. Some tests depend on call order: population pickers appear only after the
 * Repertoire step, and the exit test closes the window before opening a new one.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.jfoenix.controls.JFXColorPickerSquare;

import java.awt.Desktop;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import raldaLor.DialogLauncher;
import raldaLor.VDJ_Main_Controller;
import renlelio.VDJ_Settings;
import synorex.VDJ_Explorer;

/** Job 10: the menu's settings palette, tutorial, help messages, logo and exit dialog. */
class MenuDialogsTest {

    /** The dialog that the action adds on top of the window's root. */
    static Parent newDialog(VDJ_Main_Controller controller, Callable<?> action) throws Exception {
        return TestHost.fx(() -> {
            Pane root = TestHost.get(controller, "root");
            int before = root.getChildren().size();
            action.call();
            // The count is taken before the action and the new dialog is read at index before, so
            // the action must append at the end of the root's children; if it adds none or
            // several, this assertion fails before the cast.
            assertEquals(before + 1, root.getChildren().size(), "a dialog was added");
            return (Parent) root.getChildren().get(before);
        });
    }

    /**
     * Returns null only so a click can be passed where a Callable is expected, as in newDialog and
     * in the == expressions inside TestHost.fx.
     */
    static Object click(VDJ_Main_Controller controller, String id) throws Exception {
        TestHost.click(TestHost.node(controller, id));
        return null;
    }

    static Object fire(Node parent, String text) {
        // Takes the first node with the .button style class whose label equals the text exactly;
        // orElseThrow makes a missing button fail the test with NoSuchElementException instead of
        // doing nothing.
        TestHost.click(parent.lookupAll(".button").stream().filter(b -> text.equals(((Labeled) b).getText())).findFirst().orElseThrow());
        return null;
    }

    /** The nodes under the parent, scroll pane contents included, in order. */
    static List<Node> nodes(Node parent) {
        // Pre-order, depth first: the parent comes first, then each child's whole subtree in child
        // order. For a ScrollPane only its content is walked, so a ScrollPane without content
        // makes List.of throw NullPointerException; any other non-Parent returns just itself.
        List<Node> nodes = new ArrayList<>(List.of(parent));
        List<Node> children = parent instanceof ScrollPane ? List.of(((ScrollPane) parent).getContent())
                : parent instanceof Parent ? ((Parent) parent).getChildrenUnmodifiable() : List.of();
        children.forEach(child -> nodes.addAll(nodes(child)));
        return nodes;
    }

    static List<String> texts(Parent dialog) throws Exception {
        // Text strings in the tree order that nodes gives, so index 0 is the first Text met in the
        // dialog.
        return TestHost.fx(() -> nodes(dialog).stream().filter(n -> n instanceof Text).map(n -> ((Text) n).getText()).toList());
    }

    static List<JFXColorPickerSquare> pickers(Parent dialog) throws Exception {
        // Pickers in tree order, which the settings test compares element by element with the
        // default colour list.
        return TestHost.fx(() -> nodes(dialog).stream().filter(n -> n instanceof JFXColorPickerSquare).map(JFXColorPickerSquare.class::cast).toList());
    }

    @Test
    void settingsShowsDefaultPaletteThenThePopulationColours() throws Exception {
        // The first opening, before any populations are mapped, shows the default palette labelled
        // P0 up to P(n-1) for n default colours; with 8 defaults the last label checked is P7, and
        // the pickers' values must equal the defaults in the same order.
        VDJ_Main_Controller controller = TestHost.loadedRun();
        Parent dialog = newDialog(controller, () -> click(controller, "menuButton_Settings"));
        List<?> defaults = new VDJ_Settings().getDefaultColors();
        assertTrue(texts(dialog).containsAll(List.of("VDJ Color Palette", "P0", "P" + (defaults.size() - 1), "Current Populations")));
        assertEquals(defaults, pickers(dialog).stream().map(JFXColorPickerSquare::getValue).toList());
        TestHost.fx(() -> fire(dialog, "Cancel"));
        // Cancel must hide the dialog; the check is on visibility, not on removal from the root.
        assertFalse(dialog.isVisible());

        // Once the Repertoire step has mapped the switched-on populations, each gets its picker.
        TestHost.fx(() -> click(controller, "menuButton_Repertoire"));
        VDJ_Settings settings = TestHost.get(controller, "settings");
        Parent populations = newDialog(controller, () -> click(controller, "menuButton_Settings"));
        // After the Repertoire step the palette lists populations instead: P0 is gone, every key
        // of the population colour map appears as text and the map's pickers are found in the
        // dialog.
        assertFalse(texts(populations).contains("P0"));
        assertEquals(4, settings.getPopColorMap().size());
        assertTrue(texts(populations).containsAll(settings.getPopColorMap().keySet()));
        assertTrue(pickers(populations).containsAll(settings.getPopColorMap().values()));
        TestHost.fx(() -> fire(populations, "Save"));
        assertFalse(populations.isVisible());
    }

    @Test
    void resetDialogRunsTheResetOnlyOnReset() throws Exception {
        // Opens the reset dialog twice, pressing Cancel the first time and Reset the second; the
        // callback records the button pressed, so the list ends as just Reset only if Cancel
        // skipped the callback.
        VDJ_Main_Controller controller = TestHost.open();
        List<String> resets = new ArrayList<>();
        for (String button : List.of("Cancel", "Reset")) {
            Parent dialog = newDialog(controller, () -> {
                // The lambda appends the current loop's button label, so a callback run after
                // Cancel would put Cancel in the list.
                new DialogLauncher().showResetDialog(TestHost.get(controller, "root"), "Samples", () -> resets.add(button));
                return null;
            });
            TestHost.fx(() -> fire(dialog, button));
        }
        assertEquals(List.of("Reset"), resets);
    }

    @Test
    void tutorialButtonsShowTheTutorialPane() throws Exception {
        VDJ_Main_Controller controller = TestHost.loadedRun();
        for (String id : List.of("menuButton_Tutorial", "loadRunButton_Tutorial")) {
            // The == between two null results only runs both clicks in one expression: Load is
            // shown first so each tutorial button starts from the load pane, then the tutorial
            // button must hide both Load and Samples.
            TestHost.fx(() -> click(controller, "menuButton_Load") == click(controller, id));
            assertTrue(TestHost.node(controller, "pane_Tutorial").isVisible());
            assertFalse(TestHost.node(controller, "pane_Load").isVisible());
            assertFalse(TestHost.node(controller, "pane_Samples").isVisible());
        }
    }

    @Test
    void helpButtonsShowTheirMessage() throws Exception {
        VDJ_Main_Controller controller = TestHost.loadedRun();
        // The Samples help text is checked by its prefix; the Done click and the Repertoire menu
        // click share one TestHost.fx call so the Repertoire pane's own Help button can be found
        // next.
        Parent samples = newDialog(controller, () -> fire(TestHost.node(controller, "pane_Samples"), "Help"));
        assertTrue(texts(samples).get(0).startsWith("Use the populations list"));
        TestHost.fx(() -> fire(samples, "Done") == click(controller, "menuButton_Repertoire"));
        assertFalse(samples.isVisible());
        Parent repertoire = newDialog(controller, () -> fire(TestHost.node(controller, "pane_Repertoire"), "Help"));
        assertEquals("Select rows of clonotypes to display charts on left", texts(repertoire).get(0));
        TestHost.fx(() -> fire(repertoire, "Done"));
    }

    @Test
    void logoButtonReportsWhenNoBrowserCanOpen() throws Exception {
        // Skipped where the desktop can browse, since the logo would then open a real browser
        // instead of showing the failure popup.
        assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE), "a browser would open");
        VDJ_Main_Controller controller = TestHost.open();
        TestHost.fx(() -> click(controller, "menuButtonVDJExplorer"));
        // Searches every open window for a showing Popup whose first content node holds a Labeled
        // with the exact failure message; any such Popup qualifies, not only one owned by this
        // window.
        assertTrue(TestHost.fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Popup && w.isShowing()
                && nodes(((Popup) w).getContent().get(0)).stream()
                        .anyMatch(n -> n instanceof Labeled && ((Labeled) n).getText().equals("Could not open: http://www.vendor.example")))));
    }

    @Test
    void exitClosesTheWindowAndTheHostCanOpenItAgain() throws Exception {
        VDJ_Main_Controller controller = TestHost.open();
        // Kept so the same window can be checked after Exit closes it.
        Window window = TestHost.fx(() -> TestHost.node(controller, "root").getScene().getWindow());
        Parent cancelled = newDialog(controller, () -> click(controller, "menuButton_Exit"));
        assertTrue(texts(cancelled).contains("Exit VDJ Workflow?"));
        TestHost.fx(() -> fire(cancelled, "Cancel"));
        assertTrue(window.isShowing());
        // A fresh VDJ_Explorer reports the window as showing, so the state it reads is shared
        // across instances and not set on this one.
        assertTrue(new VDJ_Explorer().getPluginIsShowing());

        Parent exit = newDialog(controller, () -> click(controller, "menuButton_Exit"));
        TestHost.fx(() -> fire(exit, "Exit"));
        assertFalse(TestHost.fx(window::isShowing));
        assertFalse(new VDJ_Explorer().getPluginIsShowing());

        // After Exit, opening again must give a different controller whose window is showing.
        VDJ_Main_Controller reopened = TestHost.open();
        assertNotSame(controller, reopened);
        assertTrue(TestHost.fx(() -> TestHost.node(reopened, "root").getScene().getWindow().isShowing()));
        assertTrue(new VDJ_Explorer().getPluginIsShowing());
    }
}
