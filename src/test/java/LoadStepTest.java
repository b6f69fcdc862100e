/*
 * Exercises the Load step through controller methods called by name on the test host: starting a
 * new run, saving a run to a .svdj file and opening it back, and refusing files that are not saved
 * runs. It also checks the class-name rule that decides what a saved run may hold. Cells are
 * compared field by field in a string form, and shown notices are found by searching the label
 * text of every open window.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import raldaLor.VDJ_Main_Controller;
import renlelio.VDJ_Cell;

/** Job 3: the Load step (new run, save a run to a .svdj file, open a saved run). */
class LoadStepTest {

    /** A cell class outside java.* and renlelio.*, which a saved run never holds. */
    public static class ForeignCell extends VDJ_Cell {
        public ForeignCell() {
        }
    }

    @AfterEach
    void closeNotices() throws Exception {
        // Closes notices after each test, so a notice from one test cannot satisfy notice() in the
        // next.
        new SamplesStepTest().closeNotices();
    }

    @Test
    void newRunAfterAddingFilesClearsTheCells() throws Exception {
        VDJ_Main_Controller controller = TestHost.open();
        int loaded = TestHost.fx(() -> {
            // Resets without a full new run, so the cells counted next come only from this CSV.
            TestHost.call(controller, "resetVDJ", false);
            TestHost.call(controller, "decodeCSV_10X", new File("example/example_contigs.csv"));
            return TestHost.cells(controller).size();
        });
        // The example contig file yields 56 cells.
        assertEquals(56, loaded);

        TestHost.fx(() -> TestHost.call(controller, "instantiateVDJ"));
        assertTrue(TestHost.cells(controller).isEmpty());
        assertFalse((Boolean) TestHost.get(controller, "dataLoaded"));
    }

    @Test
    void savedRunOpensBack() throws Exception {
        VDJ_Main_Controller controller = TestHost.loadedRun();
        // A string per cell from its fields, so that the reopened cells, which are different
        // objects, can be compared by value.
        List<String> before = describe(TestHost.cells(controller));
        int clonotypes = TestHost.fx(() -> ((Map<?, ?>) TestHost.call(controller, "getClonotypes")).size());
        File file = File.createTempFile("run", ".svdj");

        assertTrue((Boolean) TestHost.fx(() -> TestHost.call(controller, "saveVDJ", file)));
        // Emptying the cells first shows that what the check below finds came from the file.
        TestHost.fx(() -> TestHost.call(controller, "resetVDJ", false));
        assertTrue(TestHost.cells(controller).isEmpty());
        assertTrue((Boolean) TestHost.fx(() -> TestHost.call(controller, "openVDJ", file)));

        assertEquals(56, before.size());
        assertEquals(before, describe(TestHost.cells(controller)));
        assertTrue(clonotypes > 0);
        assertEquals(clonotypes, (int) TestHost.fx(() -> ((Map<?, ?>) TestHost.call(controller, "getClonotypes")).size()));
    }

    @Test
    void fileOfAnotherKindIsRefusedWithAnError() throws Exception {
        VDJ_Main_Controller controller = TestHost.loadedRun();
        List<VDJ_Cell> before = new ArrayList<>(TestHost.cells(controller));
        File text = File.createTempFile("notes", ".svdj");
        Files.writeString(text.toPath(), "not a saved run");
        // A real cell comes first, so the file is refused for the foreign class it holds and not
        // for being empty or of the wrong type.
        List<Object> list = new ArrayList<>(before.subList(0, 1));
        list.add(new ForeignCell());
        File foreign = gzipped(list);

        for (File file : List.of(text, foreign)) {
            assertFalse((Boolean) TestHost.fx(() -> TestHost.call(controller, "openVDJ", file)));
            // A refused file leaves the loaded cells as they were.
            assertEquals(before, TestHost.cells(controller));
            assertTrue(notice("Could not open metadata: " + file.getName()));
        }
    }

    @Test
    void savedRunAllowListTakesOnlyJdkAndCellClasses() throws Exception {
        VDJ_Main_Controller controller = TestHost.open();
        // JVM array names count as well: "[L…;" for object arrays at any depth and "[I" for int
        // arrays.
        for (String name : List.of("java.util.ArrayList", "renlelio.VDJ_Cell", "[Ljava.lang.String;", "[[Lrenlelio.VDJ_Cell;", "[I")) {
            assertTrue((Boolean) TestHost.call(controller, "isSavedRunClass", name), name);
        }
        // Refused are a cell subclass outside renlelio, a JavaFX class, a package whose name only
        // starts with "renlelio", an array of another package's class, and javax rather than java.
        for (String name : List.of("LoadStepTest$ForeignCell", "javafx.beans.property.SimpleStringProperty", "renlelioX.Cell", "[Lcom.example.Gadget;", "javax.swing.JLabel")) {
            assertFalse((Boolean) TestHost.call(controller, "isSavedRunClass", name), name);
        }
    }

    private static List<String> describe(List<VDJ_Cell> cells) {
        // The field values are joined with "|" in a fixed order.
        return cells.stream().map(c -> String.join("|", c.barcodeID(), c.chainID(), c.sequenceCDR3(), c.rawClonotypeID(),
                c.metadataCSVShort(), c.owningSample(), c.owningParent(), c.owningPopulation(), "" + c.owned(), c.resoluteSequence(), "" + c.csvTotalRows())).collect(Collectors.toList());
    }

    private static File gzipped(Object object) throws Exception {
        // Writes the object as a Java serialization stream inside gzip.
        File file = File.createTempFile("other", ".svdj");
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            out.writeObject(object);
        }
        return file;
    }

    /** Whether a shown window (the tray notices) holds a label with this text. */
    static boolean notice(String text) throws Exception {
        // Searches the scene of every window that is showing, since a notice is a window of its
        // own.
        return TestHost.fx(() -> Window.getWindows().stream()
                .anyMatch(w -> w.isShowing() && w.getScene() != null && holds(w.getScene().getRoot(), text)));
    }

    private static boolean holds(Node node, String text) {
        // Matches when the text contains the given text, not only on equality, and a label with no
        // text is skipped.
        if (node instanceof Labeled && ((Labeled) node).getText() != null && ((Labeled) node).getText().contains(text)) {
            return true;
        }
        // Otherwise walks down through the children of any Parent.
        return node instanceof Parent && ((Parent) node).getChildrenUnmodifiable().stream().anyMatch(n -> holds(n, text));
    }
}
