/*
 * Exercises the three ways the Repertoire chart leaves the window: a PNG written by
 * getImageRepertoireChart, a new layout in the host's layout editor through the Save Chart dialog
 * and the chart's context menu, and a CSV from saveRepertoireChartData. All steps after
 * openRepertoire run in one TestHost.fx block and in order. The chart type is set to Variable Gene
 * Usage first, the PNG's width is what the layout image is compared with, and the layout count
 * taken before the dialog is reused when the context menu adds a second layout.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.application.leditor.LEditor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.Test;

import raldaLor.VDJ_Main_Controller;
import synorex.VDJ_Explorer;

/** Job 7: saving the Repertoire chart to a PNG file or a host layout, and exporting its data. */
class RepertoireSaveTest {

    @Test
    void saveChartToFileAndToLayoutAndExportItsData() throws Exception {
        VDJ_Main_Controller controller = RepertoireTest.openRepertoire();
        LEditor editor = VDJ_Explorer.getWorkspace().getLayoutEditor();
        File dir = Files.createTempDirectory("repertoire").toFile();
        TestHost.fx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<String> types = (ComboBox<String>) TestHost.node(controller, "graphTypesList");
            types.getSelectionModel().select("Variable Gene Usage");
            StackedBarChart<String, Number> chart = RepertoireTest.chart(controller);
            Region graph = (Region) TestHost.node(controller, "repertoireGraphVBox");

            // to a PNG file (the file chooser's step is skipped: the method that takes the file)
            File png = (File) TestHost.call(controller, "getImageRepertoireChart", new File(dir, "chart"));
            assertTrue(png.getName().equalsIgnoreCase("chart.png") && png.isFile(), png.getName());
            BufferedImage image = ImageIO.read(png);
            // The image must match the graph box's size truncated to int; a box 640.6 wide must
            // give a 640-pixel image.
            assertEquals((int) graph.getWidth(), image.getWidth());
            assertEquals((int) graph.getHeight(), image.getHeight());

            // to a new layout, through the Save Chart button and its dialog
            int layouts = editor.getLayouts().size();
            Node saveChart = RepertoireTest.button(TestHost.node(controller, "headerRepertoire"), "Save Chart");
            // The dialog is whatever the click added to the root, and exactly one node must
            // appear.
            List<Node> dialog = RepertoireTest.dialogs(controller, () -> TestHost.click(saveChart));
            assertEquals(1, dialog.size());
            RepertoireTest.button(dialog.get(0), "To Layout").fire();
            // To Layout must hide the dialog and append exactly one layout, which is then read at
            // the old count as its index.
            assertFalse(dialog.get(0).isVisible());
            assertEquals(layouts + 1, editor.getLayouts().size());
            Layout layout = editor.getLayouts().get(layouts);
            assertTrue(layout.getName().startsWith("RepertoireChart_Run_"), layout.getName());
            URL placed = layout.getImages().values().iterator().next();
            File placedFile = new File(placed.toURI());
            // The placed image is a file URL inside the plug-in folder; canonical paths are
            // compared so relative parts or links in either path do not cause a mismatch.
            assertEquals(new File(VDJ_Explorer.getPluginFolderPath()).getCanonicalFile(), placedFile.getParentFile().getCanonicalFile());
            assertEquals(image.getWidth(), ImageIO.read(placedFile).getWidth());
            ((javafx.scene.layout.Pane) TestHost.get(controller, "root")).getChildren().removeAll(dialog);

            // the chart data as CSV: a column for each population, its name then "category :: count"
            File csv = new File(dir, "data.csv");
            // The data from getRepertoireStackedChartData goes straight into
            // saveRepertoireChartData, which must report true.
            assertTrue((Boolean) TestHost.call(controller, "saveRepertoireChartData",
                    TestHost.call(controller, "getRepertoireStackedChartData"), csv));
            List<String> lines = Files.readAllLines(csv.toPath());
            Map<String, TreeSet<String>> exported = new TreeMap<>();
            // Splitting with limit -1 keeps trailing empty cells, so each column lines up with its
            // header; each column is read as a set without blanks, so a population with 3 bars
            // beside one with 5 leaves 2 empty cells that are ignored, and row order does not
            // matter.
            String[] header = lines.get(0).split(",", -1);
            for (int column = 0; column < chart.getData().size(); column++) {
                TreeSet<String> values = new TreeSet<>();
                for (String line : lines.subList(1, lines.size())) {
                    String[] cells = line.split(",", -1);
                    if (!cells[column].isEmpty()) {
                        values.add(cells[column]);
                    }
                }
                exported.put(header[column], values);
            }
            Map<String, TreeSet<String>> expected = new TreeMap<>();
            RepertoireTest.chartData(chart).forEach((population, bars) -> {
                expected.put(population, new TreeSet<>());
                // Expected cells are built from the chart itself as category :: count; a bar
                // TRBV20-1 of height 12 becomes TRBV20-1 :: 12.
                bars.forEach((category, count) -> expected.get(population).add(category + " :: " + count));
            });
            assertEquals(expected, exported);

            // the chart's context menu offers the same
            TestHost.click(chart, MouseButton.SECONDARY, 1);
            // The menu is the first showing ContextMenu among all windows; get fails the test if
            // the right click opened none.
            ContextMenu menu = javafx.stage.Window.getWindows().stream()
                    .filter(w -> w instanceof ContextMenu && w.isShowing()).map(w -> (ContextMenu) w).findFirst().get();
            List<String> items = new ArrayList<>();
            for (MenuItem item : menu.getItems()) {
                items.add(item.getText());
            }
            // Hidden before the assertion so a failing check does not leave the menu open.
            menu.hide();
            assertEquals(List.of("Toggle Edit Chart", "Save Chart to File", "Save Chart to Layout", "Export Chart Data"), items);
            // Item 2 is Save Chart to Layout, so firing it must add a second layout beyond the
            // count taken before the dialog.
            menu.getItems().get(2).fire();
            assertEquals(layouts + 2, editor.getLayouts().size());
            return null;
        });
    }
}
