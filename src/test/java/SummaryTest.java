import static org.junit.jupiter.api.Assertions.*;

import com.treestar.flowjo.application.leditor.Layout;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.jfoenix.controls.JFXColorPickerSquare;

import raldaLor.VDJ_Main_Controller;
import renlelio.DoughnutChart;
import synorex.VDJ_Explorer;

/** Job 9: the Summary step's comparison charts, their context menu, saving and exporting. */
class SummaryTest {

    /**
     * A run whose example cells are split (switched on in this order) over the sample's own
     * population, CD4+ and CD8+: the sample keeps the 4 cells outside Lymphocytes (clonotype1),
     * CD4+ and CD8+ get 12 cells of 6 clonotypes each. Then the Summary step opens from the menu.
     */
    static VDJ_Main_Controller summary() throws Exception {
        VDJ_Main_Controller controller = TestHost.loadedRun();
        assertTrue(TestHost.fx(() -> {
            RepertoireTest.switchOnSampleCD4AndCD8(controller);
            // The state is read before Repertoire opens: Summary must still be disabled at that
            // point.
            boolean disabled = TestHost.node(controller, "menuButton_Summary").isDisable();
            TestHost.click(TestHost.node(controller, "menuButton_Repertoire"));
            TestHost.click(TestHost.node(controller, "menuButton_Summary"));
            return disabled;
        }), "Summary waits for the Repertoire step");
        Thread.sleep(500); // a layout pass sizes the charts
        return controller;
    }

    @SuppressWarnings("unchecked")
    static List<DoughnutChart> charts(VDJ_Main_Controller controller) throws Exception {
        // The call returns Object, so the list is cast unchecked.
        return TestHost.fx(() -> (List<DoughnutChart>) TestHost.call(controller, "comparison_getDoughnutCharts"));
    }

    /** Each chart's title with its slices (name to value). */
    static Map<String, Map<String, Double>> values(VDJ_Main_Controller controller, String chartType) throws Exception {
        // Selecting a chart type redraws the charts, so they are read only after the selection.
        TestHost.fx(() -> {
            ((ComboBox<String>) TestHost.get(controller, "comparisonChartList")).getSelectionModel().select(chartType);
            return null;
        });
        // Charts are keyed by title, so two charts with one title would keep only the last one's
        // slices.
        Map<String, Map<String, Double>> values = new TreeMap<>();
        for (DoughnutChart chart : charts(controller)) {
            values.put(chart.getTitle(), new TreeMap<>());
            for (PieChart.Data data : chart.getData()) {
                values.get(chart.getTitle()).put(data.getName(), data.getPieValue());
            }
        }
        return values;
    }

    static List<Layout> layouts() {
        return VDJ_Explorer.getWorkspace().getLayoutEditor().getLayouts();
    }

    /**
     * The chart argument is passed through as given; the all-charts method gets none. Lines are
     * sorted so the check does not depend on row order.
     */
    static List<String> csv(VDJ_Main_Controller controller, String rowsMethod, Object... chart) throws Exception {
        File csv = File.createTempFile("summary", ".csv");
        assertTrue(TestHost.fx(() -> (Boolean) TestHost.call(controller, "saveRepertoireChartData", TestHost.call(controller, rowsMethod, chart), csv)));
        return Files.readAllLines(csv.toPath()).stream().sorted().toList();
    }

    @Test
    void doughnutsPerPopulationWithJsdAndClonotypeDiversity() throws Exception {
        VDJ_Main_Controller controller = summary();
        assertTrue(TestHost.fx(() -> !TestHost.node(controller, "menuButton_Summary").isDisable() && TestHost.node(controller, "pane_Summary").isVisible()));
        ComboBox<String> list = TestHost.get(controller, "comparisonChartList");
        assertEquals(List.of("Variable IRad", "Joining IRad", "Clonotype Diversity"), TestHost.fx(() -> List.copyOf(list.getItems())));
        assertEquals("Variable IRad", TestHost.fx(() -> list.getSelectionModel().getSelectedItem()));

        // Slices: Jensen-Shannon divergence (bits, x100 as the gene counts are scaled to percent) to
        // each other population. TRAV cells: sample 4x TRAV12-2; CD8+ 2,3,2,2,2,1 and CD4+
        // 2,3,3,2,1,1 over TRAV12-2, 21, 8-3, 1-2, 26-1, 38-2. The J genes pair one to one.
        Map<String, Map<String, Double>> jsd = Map.of(
                "example_sample.csv", Map.of("CD4+", 65.49, "CD8+", 65.49),
                "CD4+", Map.of("example_sample.csv", 65.49, "CD8+", 1.63),
                "CD8+", Map.of("example_sample.csv", 65.49, "CD4+", 1.63));
        assertEquals(jsd, values(controller, "Variable IRad"));
        assertEquals(jsd, values(controller, "Joining IRad"));

        // A population's clonotypes found in another population, and the rest: all six of CD4+
        // are in CD8+ and the other way round; the sample's clonotype1 is in both.
        assertEquals(Map.of("example_sample.csv", Map.of("Concensus", 1.0, "Unique", 0.0),
                "CD4+", Map.of("Concensus", 6.0, "Unique", 0.0),
                "CD8+", Map.of("Concensus", 6.0, "Unique", 0.0)), values(controller, "Clonotype Diversity"));
    }

    @Test
    void chartContextMenuEditsColoursSavesAndExports() throws Exception {
        VDJ_Main_Controller controller = summary();
        DoughnutChart chart = charts(controller).stream().filter(c -> c.getTitle().equals("CD4+")).findFirst().orElseThrow();
        ContextMenu menu = TestHost.fx(() -> {
            TestHost.click(chart, MouseButton.SECONDARY, 1);
            return (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().orElseThrow();
        });
        assertEquals(List.of("Toggle Edit Chart", "Save Chart to File", "Save Chart to Layout", "Export Chart Data"),
                TestHost.fx(() -> menu.getItems().stream().map(MenuItem::getText).toList()));

        // Toggle edit: the switched-on populations' colour pickers open beside the charts, inside the
        // window, then close.
        SplitPane split = TestHost.get(controller, "comparisonGraphSplitPane");
        Pane left = TestHost.get(controller, "comparisonChartPane");
        Pane right = TestHost.get(controller, "comparisonChartPane_Right");
        Runnable toggle = () -> {
            menu.getItems().get(0).fire();
            // CSS and layout run in the same call so the divider position and bounds read next
            // reflect the toggle.
            split.getScene().getRoot().applyCss();
            split.getScene().getRoot().layout();
        };
        // Opening the edit pane moves the divider to about 0.85, and closing it returns it to 1.0.
        assertEquals(0.85, TestHost.fx(() -> {
            toggle.run();
            return split.getDividerPositions()[0];
        }), 0.01);
        // Each picker row's Text reads sample :: parent :: population. The sample's own population
        // repeats the sample name three times.
        assertEquals(List.of("example_sample.csv :: Lymphocytes :: CD4+", "example_sample.csv :: Lymphocytes :: CD8+",
                "example_sample.csv :: example_sample.csv :: example_sample.csv"), TestHost.fx(() -> ((Pane) ((ScrollPane) right.getChildren().get(0)).getContent())
                        .getChildren().stream().map(row -> ((Text) ((Pane) row).getChildren().get(1)).getText()).sorted().toList()));
        assertTrue(TestHost.fx(() -> ((Pane) ((ScrollPane) right.getChildren().get(0)).getContent()).getChildren().stream()
                .map(row -> ((Pane) row).getChildren().get(0)).allMatch(picker -> picker.localToScene(picker.getBoundsInLocal()).getMaxX() <= split.getScene().getWidth())
                && left.getChildren().get(0).getBoundsInParent().getMaxX() <= left.getWidth()), "pickers inside the window, charts beside them");
        assertEquals(1.0, TestHost.fx(() -> {
            toggle.run();
            return split.getDividerPositions()[0];
        }), 0.01);

        // To layout: a new host layout holding this chart's image.
        int before = layouts().size();
        TestHost.fx(() -> {
            // The third item is Save Chart to Layout. The menu is hidden so it does not stay open
            // for later steps.
            menu.getItems().get(2).fire();
            menu.hide();
            return null;
        });
        assertEquals(before + 1, layouts().size());
        // The new layout is appended at the old size's index.
        assertTrue(layouts().get(before).getName().startsWith("Comparison_Run_"));
        assertEquals(1, layouts().get(before).getImages().size());
        // Image files are named after the chart title followed by "PNG.PNG".
        assertTrue(layouts().get(before).getImages().values().iterator().next().getPath().endsWith("CD4+PNG.PNG"));

        // To file (the item first asks for a folder) and export (it first asks for a file).
        File dir = Files.createTempDirectory("summary").toFile();
        File image = TestHost.fx(() -> (File) TestHost.call(controller, "comparison_getImageChartFile", chart, dir));
        assertEquals(new File(dir, "CD4+PNG.PNG"), image);
        // The saved image is as wide as the chart, in whole pixels.
        assertEquals((int) chart.getWidth(), ImageIO.read(image).getWidth());
        assertEquals(List.of("CD8+,1.63", "Population,PieValue", "example_sample.csv,65.49"), csv(controller, "comparison_getComparisonChartData", chart));

        // A colour picked for CD8+ (one with no red part too) colours its slices.
        TestHost.fx(() -> {
            JFXColorPickerSquare picker = (JFXColorPickerSquare) ((Pane) ((Pane) ((ScrollPane) right.getChildren().get(0)).getContent()).getChildren().stream()
                    .filter(row -> ((Text) ((Pane) row).getChildren().get(1)).getText().endsWith(":: CD8+")).findFirst().orElseThrow()).getChildren().get(0);
            Color colour = picker.getValue();
            // Only the ActionEvent applies the colour. The old value is then put back without an
            // event, and the redrawn slices still show #0000FF.
            picker.setValue(Color.web("#0000FF"));
            picker.fireEvent(new ActionEvent());
            picker.setValue(colour);
            return null;
        });
        DoughnutChart redrawn = charts(controller).stream().filter(c -> c.getTitle().equals("CD4+")).findFirst().orElseThrow();
        assertEquals("-fx-pie-color: #0000FF;", TestHost.fx(() -> redrawn.getData().stream().filter(d -> d.getName().equals("CD8+")).findFirst().orElseThrow().getNode().getStyle()));
    }

    @Test
    void saveAllChartsToLayoutAndFolderAndExportAllData() throws Exception {
        VDJ_Main_Controller controller = summary();
        int before = layouts().size();
        Node dialog = MenuDialogsTest.newDialog(controller, () -> MenuDialogsTest.fire(TestHost.node(controller, "pane_Summary"), "Save Charts"));
        TestHost.fx(() -> MenuDialogsTest.fire(dialog, "To Layout"));
        assertEquals(before + 1, layouts().size());
        // One image per chart: sample, CD4+ and CD8+.
        assertEquals(3, layouts().get(before).getImages().size());

        // "To File" first asks for a folder, then writes each chart there.
        File dir = Files.createTempDirectory("summary").toFile();
        for (DoughnutChart chart : charts(controller)) {
            TestHost.fx(() -> TestHost.call(controller, "comparison_getImageChartFile", chart, dir));
        }
        // Uppercase sorts before lowercase, so both CD names come before the sample's file.
        assertEquals(List.of("CD4+PNG.PNG", "CD8+PNG.PNG", "example_sample.csvPNG.PNG"), List.of(dir.list()).stream().sorted().toList());

        // "Export Data" first asks for a file, then writes every chart's rows.
        assertEquals(List.of("CD4+,1.63", "CD4+,65.49", "CD8+,1.63", "CD8+,65.49", "Population,PieValue", "Population,PieValue",
                "Population,PieValue", "example_sample.csv,65.49", "example_sample.csv,65.49"), csv(controller, "comparison_getComparisonChartsData"));
    }
}
