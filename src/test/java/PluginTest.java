/*
 * Checks what the plug-in answers to the host (name, version, icon, saved state) and how invoking
 * it behaves while its window is already open. The saved-state test round-trips an SElement
 * through setElement and getElement. The other two tests call TestHost.open first and then invoke
 * the plug-in: one expects the same controller and the same number of windows, and a plug-in
 * folder other than the output folder passed in; the other expects the folder to stay unchanged
 * when the saved options say not to run again.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.treestar.lib.xml.SElement;

import java.io.File;
import java.nio.file.Files;

import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import raldaLor.JFX_Initializer;
import raldaLor.VDJ_Main_Controller;
import synorex.VDJ_Explorer;

/** Jobs 1 and 2: what the host asks of the plug-in, and opening its window. */
class PluginTest {

    @Test
    void identityIconAndSavedState() {
        VDJ_Explorer plugin = new VDJ_Explorer();
        assertEquals("VDJ_Explorer", plugin.getName());
        assertEquals("0.1", plugin.getVersion());
        assertEquals(16, plugin.getIcon().getIconWidth());

        SElement saved = new SElement("VDJ_Explorer");
        saved.setString("tempPluginFolder", "/saved/folder");
        saved.setString("sampleParameter", "CD4");
        // The stored value is the current showing state and the later read uses its opposite as
        // the default, so the assertion fails if getElement dropped the key instead of passing on
        // the default.
        saved.setBool("pluginFinalized", plugin.getPluginIsShowing());
        plugin.setElement(saved);
        SElement state = plugin.getElement();
        assertEquals("/saved/folder", state.getString("tempPluginFolder", null));
        assertEquals("CD4", state.getString("sampleParameter", null));
        assertEquals(plugin.getPluginIsShowing(), state.getBool("pluginFinalized", !plugin.getPluginIsShowing()));
    }

    @Test
    void windowOpensOnceAndRemoteCacheFolderIsSwapped() throws Exception {
        VDJ_Main_Controller controller = TestHost.open();
        // Popup windows such as context menus are left out, so only real stages are counted before
        // and after the invoke.
        int windows = TestHost.fx(() -> Window.getWindows().filtered(w -> !(w instanceof PopupWindow)).size());

        SElement query = new SElement("Query");
        query.setString("sample", TestHost.query.getString("sample", ""));
        query.setString("population", "");
        // The output folder is a new temp directory whose name carries the remote cache marker
        // that the plug-in folder is later checked not to contain.
        File remote = Files.createTempDirectory("SeqGeqRemoteFileCache").toFile();
        query.setString("outputFolder", remote.getAbsolutePath());
        TestHost.invoke(new VDJ_Explorer(), query);
        // A fixed one-second wait before the controller, window count and folder are checked.
        Thread.sleep(1000);

        assertSame(controller, JFX_Initializer.root_controller);
        assertEquals(windows, (int) TestHost.fx(() -> Window.getWindows().filtered(w -> !(w instanceof PopupWindow)).size()));
        String folder = VDJ_Explorer.getPluginFolderPath();
        // The folder in use must not be the remote cache directory passed in, yet must exist as a
        // directory.
        assertFalse(folder.contains("SeqGeqRemoteFileCache"));
        assertTrue(new File(folder).isDirectory());
    }

    @Test
    void invokeWithoutFreshOptionsOpensNothing() throws Exception {
        TestHost.open();
        VDJ_Explorer plugin = new VDJ_Explorer();
        SElement saved = new SElement("VDJ_Explorer");
        // With runAgain false in the saved state, invoking with a different output folder must
        // leave the plug-in folder path as it was.
        saved.setBool("runAgain", false);
        plugin.setElement(saved);
        String before = VDJ_Explorer.getPluginFolderPath();
        plugin.invokeAlgorithm(TestHost.query, new File("x"), new File("/elsewhere"));
        assertEquals(before, VDJ_Explorer.getPluginFolderPath());
    }
}
