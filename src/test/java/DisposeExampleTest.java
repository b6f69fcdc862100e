/*
 * Checks that DisposeExample builds a Swing dialog whose JFXPanel holds the main view next to a
 * "close from fx" button. The test shows the dialog on the Swing thread, fires the button on the
 * FX side, and then requires the dialog to be disposed and hidden.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicReference;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.Button;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import raldaLor.DisposeExample;

/** Job 13: a Swing dialog hosting the main view with a "close from fx" button that disposes it. */
class DisposeExampleTest {

    @Test
    void dialogHostsTheMainViewAndTheFxButtonDisposesIt() throws Exception {
        TestHost.open();
        AtomicReference<DisposeExample> example = new AtomicReference<>();
        // The dialog is built on the Swing event thread; the AtomicReference carries it back to
        // the test thread.
        SwingUtilities.invokeAndWait(() -> example.set(new DisposeExample()));
        DisposeExample dispose = example.get();
        JFXPanel panel = (JFXPanel) dispose.dialog.getContentPane().getComponent(0);
        // Reads the scene through TestHost.fx, since the panel gets its scene from the FX side.
        Scene scene = TestHost.fx(panel::getScene);
        assertNotNull(scene, "the view is set on the FX thread");
        assertNotNull(scene.lookup("#mainStackPane"), "the main view is inside");
        Button close = TestHost.fx(() -> (Button) scene.getRoot().getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof Button && "close from fx".equals(((Button) n).getText())).findFirst().orElseThrow());

        SwingUtilities.invokeAndWait(() -> {
            // pack makes the dialog displayable, so the isDisplayable check after the click shows
            // a real change.
            dispose.dialog.pack();
            dispose.dialog.setVisible(true);
        });
        assertTrue(dispose.dialog.isDisplayable());
        TestHost.fx(() -> {
            close.fire();
            return null;
        });
        // An empty task queued behind any work the button passed to the Swing thread; once it
        // returns, that work has run and the checks below see the result.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(dispose.dialog.isDisplayable(), "disposed");
        assertFalse(dispose.dialog.isVisible());
    }
}
