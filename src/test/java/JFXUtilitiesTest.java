/*
 * Calls the helpers in galvebex.JFX_Utilities directly and checks their visible results. These are
 * the Gating-ML text for range gates, a Swing table window built from a CSV, a text file of names
 * to regress, a stylesheet URL, and images placed on new layouts in the host's layout editor. The
 * tests that need the host workspace open it through TestHost first.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.lib.core.ExternalAlgorithmResults;

import galvebex.JFX_Utilities;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import synorex.VDJ_Explorer;

/** Job 12: the helpers galvebex.JFX_Utilities offers its callers. */
class JFXUtilitiesTest {

    @Test
    void addGatingMLWritesOneRangeGatePerLevel() throws Exception {
        TestHost.open();
        ExternalAlgorithmResults result = new ExternalAlgorithmResults();
        // With 2 as the count, levels 0 to 2 are written, both ends included, which gives the
        // three gates counted below.
        JFX_Utilities.addGatingML(TestHost.query, result, 2, "Cluster", "Level");

        Element gatingML = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(result.getGatingML().getBytes())).getDocumentElement();
        assertEquals("gating:Gating-ML", gatingML.getTagName());
        assertEquals(3, gatingML.getElementsByTagName("gating:RectangleGate").getLength());
        for (int i = 0; i < 3; i++) {
            Element gate = (Element) gatingML.getElementsByTagName("gating:RectangleGate").item(i);
            Element dimension = (Element) gate.getElementsByTagName("gating:dimension").item(0);
            Element parameter = (Element) dimension.getElementsByTagName("data-type:fcs-dimension").item(0);
            // Gate i is a range from i - 0.4 to i + 0.4 on the "Cluster" parameter, so level 1
            // spans 0.6 to 1.4 and neighbouring levels never overlap.
            assertEquals(List.of("Level" + i, i - 0.4, i + 0.4, "Cluster"), List.of(gate.getAttribute("gating:id"),
                    Double.parseDouble(dimension.getAttribute("gating:min")), Double.parseDouble(dimension.getAttribute("gating:max")),
                    parameter.getAttribute("data-type:name")));
        }
    }

    @Test
    void displayPaluesShowsTheCsvAsATableWindow() throws Exception {
        File csv = File.createTempFile("pvalues", ".csv");
        // The spaces around "CD8 " and " 0.5" and in the header must not show up in the table.
        Files.writeString(csv.toPath(), "gene, pvalue\nCD4,0.01\nCD8 , 0.5\n");
        List<String> shown = new ArrayList<>();
        // The window is made and read on the Swing event thread, and every matching frame is
        // disposed so no window outlives the test.
        SwingUtilities.invokeAndWait(() -> {
            JFX_Utilities.displayPalues(csv, "deseq");
            for (Frame frame : Frame.getFrames()) {
                if (frame.isVisible() && "Seurat Gene Sets".equals(frame.getTitle())) {
                    BorderLayout layout = (BorderLayout) ((javax.swing.JFrame) frame).getContentPane().getLayout();
                    JTable table = (JTable) ((JScrollPane) layout.getLayoutComponent(BorderLayout.CENTER)).getViewport().getView();
                    shown.add(((JLabel) layout.getLayoutComponent(BorderLayout.PAGE_START)).getText());
                    for (int column = 0; column < table.getColumnCount(); column++) {
                        shown.add(String.valueOf(table.getColumnModel().getColumn(column).getHeaderValue()));
                    }
                    for (int row = 0; row < table.getRowCount(); row++) {
                        for (int column = 0; column < table.getColumnCount(); column++) {
                            shown.add(String.valueOf(table.getValueAt(row, column)));
                        }
                    }
                    frame.dispose();
                }
            }
        });
        // The title label shows the kind in upper case ("deseq" becomes "DESEQ"), followed by the
        // headers and then the cells row by row.
        assertEquals(List.of("DESEQ", "gene", "pvalue", "CD4", "0.01", "CD8", "0.5"), shown);
    }

    @Test
    void regressCsvIsWrittenOrReportedAsNotWritten() throws Exception {
        File folder = Files.createTempDirectory("regress").toFile();
        assertTrue(JFX_Utilities.writeParametersToRegressCSV(List.of("CD4", "CD8"), "1", folder));
        // One name per line, in a file whose name includes the given suffix and a literal "*".
        assertEquals("CD4\nCD8\n", Files.readString(new File(folder, "genesToRegress1*.csv").toPath()));
        // A folder that does not exist gives false instead of an exception.
        assertFalse(JFX_Utilities.writeParametersToRegressCSV(List.of("CD4"), "1", new File(folder, "missing")));
    }

    @Test
    void stylesheetWithLeadingSlashIsFoundOnTheClassPath() {
        // The class loader takes resource names without a leading slash, so the helper must strip
        // it to return the same URL.
        assertEquals(JFX_Utilities.class.getClassLoader().getResource("fxml_cba.css").toExternalForm(),
                JFX_Utilities.getUserAgentStylesheet("/fxml_cba.css"));
    }

    @Test
    void addImageToLEPutsTheImagesOnANewLayout() throws Exception {
        TestHost.open();
        List<Layout> layouts = VDJ_Explorer.getWorkspace().getLayoutEditor().getLayouts();
        int before = layouts.size();
        File a = File.createTempFile("imageA", ".png");
        File b = File.createTempFile("imageB", ".png");
        File c = File.createTempFile("imageC", ".png");
        File missing = new File(a.getParentFile(), "missing-" + a.getName());

        // Two columns a row (maxColumns 1 with rows added); a missing file leaves no gap.
        JFX_Utilities.addImageToLE(List.of(a, missing, b, c), VDJ_Explorer.getFJSample(), "Grid", 1, true, true);
        JFX_Utilities.addImageToLE(a, VDJ_Explorer.getFJSample(), "Single");

        // Each call appends one layout, in call order.
        assertEquals(before + 2, layouts.size());
        assertEquals("Grid", layouts.get(before).getName());
        // Columns are 500 apart and rows 525 apart; b takes the place next to a, because the
        // missing file leaves no gap.
        assertEquals(Map.of(new Point(0, 0), a.toURI().toURL(), new Point(500, 0), b.toURI().toURL(), new Point(0, 525), c.toURI().toURL()),
                layouts.get(before).getImages());
        assertEquals("Single", layouts.get(before + 1).getName());
        assertEquals(Map.of(new Point(0, 0), a.toURI().toURL()), layouts.get(before + 1).getImages());
    }
}
