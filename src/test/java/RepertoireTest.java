/*
 * Drives the Repertoire step on a loaded run: the check that keeps the step closed until cells are
 * assigned, the metadata table and its column filter, the clonotype list and its text filter, and
 * the stacked bar charts with their colours, legend, palette and bar-click filtering. Most tests
 * start from openRepertoire, which switches on the sample, CD4+ and CD8+ populations in that order
 * and then clicks the Repertoire menu button. Each test then does its work inside a single
 * TestHost.fx block. The helpers at the end read the window back: tabPane and shownTable locate
 * the tabs and table, chart and chartData flatten the current chart into population, category and
 * count, and dialogs and dialogText find what an action added to the root pane.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.javafx.charts.Legend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.controlsfx.control.table.ColumnFilter;
import org.controlsfx.control.table.JFXTableFilter;
import org.junit.jupiter.api.Test;

import com.jfoenix.controls.JFXColorPickerSquare;

import galvebex.VDJ_Utilities;
import raldaLor.VDJ_Main_Controller;
import renlelio.ColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Clonotype_ListCell;
import renlelio.VDJ_Settings;

/** Job 6: the Repertoire step (table, clonotype list, summary, charts). */
class RepertoireTest {

    @Test
    void repertoireOpensOnlyOnceCellsAreAssigned() throws Exception {
        VDJ_Main_Controller controller = TestHost.open();
        Node repertoire = TestHost.node(controller, "pane_Repertoire");
        // After the reset nothing is loaded, so the first click must refuse with the metadata
        // message; after a CSV is decoded but every population is switched off, the second click
        // must refuse with the assign message and leave the Repertoire pane hidden.
        List<String> messages = TestHost.fx(() -> {
            TestHost.call(controller, "showLoadPane");
            TestHost.call(controller, "resetVDJ", false);
            List<String> shown = new ArrayList<>();
            shown.add(dialogText(controller, () -> TestHost.click(TestHost.node(controller, "menuButton_Repertoire"))));
            TestHost.call(controller, "decodeCSV_10X", new java.io.File("example/example_contigs.csv"));
            TestHost.call(controller, "unselectAllPopulations", new javafx.event.ActionEvent());
            shown.add(dialogText(controller, () -> TestHost.click(TestHost.node(controller, "menuButton_Repertoire"))));
            // Visibility is kept as a string so all three results come back in one list from the
            // block.
            shown.add(String.valueOf(repertoire.isVisible()));
            return shown;
        });
        assertTrue(messages.get(0).contains("Load a metadata file and then assign populations."), messages.get(0));
        assertTrue(messages.get(1).contains("Assign populations to loaded CSV files."), messages.get(1));
        assertEquals("false", messages.get(2));
    }

    @Test
    void metadataTableColumnFilterAndSummary() throws Exception {
        VDJ_Main_Controller controller = openRepertoire();
        TestHost.fx(() -> {
            // Only cells whose owned flag is set; the table, the cell count and the distinct gene
            // counts are all checked against this list.
            List<VDJ_Cell> owned = owned(controller);
            TableView<VDJ_Cell> table = shownTable(controller);
            assertSame(TestHost.get(controller, "repertoireTableView"), table, "the window shows the controller's table");
            assertEquals(owned, new ArrayList<>(table.getItems()));
            assertEquals(owned.size() + "", text(controller, "usage_cells"));
            // Distinct counts leave out not-assigned values: genes A, A, B and a not-assigned
            // value give 2.
            assertEquals(distinct(owned, "variable").size() + "", text(controller, "usage_variable"));
            assertEquals(distinct(owned, "constant").size() + "", text(controller, "usage_constant"));

            JFXTableFilter<VDJ_Cell> filter = TestHost.get(controller, "metadataTableFilter");
            // Only the Chain column's filter changes: every value is cleared, TRB alone is
            // selected and apply is fired, which must narrow the table to TRB cells.
            for (ColumnFilter<VDJ_Cell, ?> column : filter.getColumnFilters()) {
                if (column.getTableColumn().getText().equals("Chain")) {
                    column.getFilterPanel().unSelectAllValues();
                    column.getFilterPanel().selectValue("TRB");
                    column.getFilterPanel().fireApplyButton();
                }
            }
            long trb = owned.stream().filter(c -> c.chainID().equals("TRB")).count();
            // The run must hold both TRB and other chains, otherwise the filter check would pass
            // trivially.
            assertTrue(trb > 0 && trb < owned.size());
            assertEquals(trb, table.getItems().size());
            assertTrue(table.getItems().stream().allMatch(c -> c.chainID().equals("TRB")));
            // The controller must then report the active column filter as the string TRB.
            assertEquals("TRB", controller.getColumnFiltersString());
            return null;
        });
    }

    @Test
    void clonotypeListTextFilterAndGeneButtons() throws Exception {
        VDJ_Main_Controller controller = openRepertoire();
        TestHost.fx(() -> {
            TabPane tabs = tabPane(controller);
            // Tab 1 holds the clonotype list as the second child of its content; tab 0 is selected
            // again at the end so later steps see the table.
            tabs.getSelectionModel().select(1);
            @SuppressWarnings("unchecked")
            ListView<VDJ_Clonotype> list = (ListView<VDJ_Clonotype>) ((Parent) tabs.getTabs().get(1).getContent()).getChildrenUnmodifiable().get(1);
            assertSame(TestHost.get(controller, "repertoireListView"), list, "the window shows the controller's clonotype list");
            int all = list.getItems().size();
            assertTrue(all > 1);
            // Summing totalRowsAll over every clonotype must give the same cell count the summary
            // shows.
            int cells = list.getItems().stream().mapToInt(VDJ_Clonotype::totalRowsAll).sum();
            assertEquals(cells + "", text(controller, "usage_cells"));

            TextField filter = (TextField) TestHost.node(controller, "repertoireTableFilter");
            // Typing a gene narrows the list to clonotypes whose variableB contains it; clearing
            // the field must bring back every item.
            filter.setText("TRBV20-1");
            assertTrue(list.getItems().size() > 0 && list.getItems().size() < all);
            assertTrue(list.getItems().stream().allMatch(c -> c.variableB().contains("TRBV20-1")));
            filter.setText("");
            assertEquals(all, list.getItems().size());

            // CSS and layout are applied so the list creates its cells; only a cell holding an
            // item is used, since list cells can also be empty.
            list.applyCss();
            list.layout();
            VDJ_Clonotype_ListCell cell = (VDJ_Clonotype_ListCell) list.lookupAll(".list-cell").stream()
                    .filter(n -> n instanceof VDJ_Clonotype_ListCell && ((VDJ_Clonotype_ListCell) n).getItem() != null).findFirst().get();
            VDJ_Clonotype clonotype = cell.getItem();
            // The button labelled with the clonotype's joiningB toggles: the first fire writes the
            // gene into the filter field and keeps only clonotypes with that attribute, the second
            // clears it and restores the full list.
            ButtonBase gene = (ButtonBase) cell.lookupAll(".button").stream()
                    .filter(b -> ((ButtonBase) b).getText().equals(clonotype.joiningB())).findFirst().get();
            gene.fire();
            assertEquals(clonotype.joiningB(), filter.getText());
            assertTrue(list.getItems().contains(clonotype) && list.getItems().size() < all);
            assertTrue(list.getItems().stream().allMatch(c -> c.containsAttribute(clonotype.joiningB())));
            gene.fire();
            assertEquals("", filter.getText());
            assertEquals(all, list.getItems().size());
            tabs.getSelectionModel().select(0);
            return null;
        });
    }

    @Test
    void graphTypesDrawStackedBarsByPopulation() throws Exception {
        VDJ_Main_Controller controller = openRepertoire();
        TestHost.fx(() -> {
            List<VDJ_Cell> owned = owned(controller);
            @SuppressWarnings("unchecked")
            ComboBox<String> types = (ComboBox<String>) TestHost.node(controller, "graphTypesList");
            // The seven chart types, in this exact order.
            assertEquals(List.of("Repertoire Summary", "Variable Gene Usage", "Diversity Gene Usage", "Joining Gene Usage",
                    "Constant Gene Usage", "Clonotypes Diversity", "Complementary Determining Region 3 Sequence"), types.getItems());
            Map<String, Map<String, Integer>> expected = new TreeMap<>();
            // The expected counts skip genes that are not assigned, 10X none or empty; two CD4+
            // cells with the same variable gene make that gene's CD4+ count 2.
            assertEquals(Set.of("CD4+", "CD8+", "example_sample.csv"), owned.stream().map(VDJ_Cell::owningPopulation).collect(java.util.stream.Collectors.toSet()));
            for (VDJ_Cell cell : owned) {
                String gene = cell.variableGene();
                if (!VDJ_Utilities.isVDJ_NOT_ASSIGNED(gene) && !VDJ_Utilities.isVDJ_10X_NONE(gene) && !gene.isEmpty()) {
                    expected.computeIfAbsent(cell.owningPopulation(), p -> new TreeMap<>()).merge(gene, 1, Integer::sum);
                }
            }
            VDJ_Settings settings = TestHost.get(controller, "settings");
            // CD8+'s picker is found by its key ending in :: CD8+; it gets a new colour before the
            // chart is drawn, so the bars must follow the current picker value, and the old colour
            // is put back afterwards.
            JFXColorPickerSquare cd8 = settings.getPopColorMap().entrySet().stream().filter(e -> e.getKey().endsWith(":: CD8+")).findFirst().get().getValue();
            Color cd8Colour = cd8.getValue();
            cd8.setValue(Color.web("#004D40"));
            types.getSelectionModel().select("Variable Gene Usage");
            StackedBarChart<String, Number> chart = chart(controller);
            assertEquals(expected, chartData(chart));
            assertEquals("Variable Gene Usage", ((ButtonBase) TestHost.node(controller, "repertoireGraph_Title")).getText());

            // bars and legend symbols take their population's colour
            Legend legend = (Legend) chart.getChildrenUnmodifiable().stream().filter(n -> n instanceof Legend).findFirst().get();
            // CSS is applied so bar and legend regions have their backgrounds before the fills are
            // read.
            chart.applyCss();
            for (XYChart.Series<String, Number> series : chart.getData()) {
                Color colour = settings.getPopColorMap().entrySet().stream().filter(e -> e.getKey().endsWith(":: " + series.getName()))
                        .findFirst().get().getValue().getValue();
                for (XYChart.Data<String, Number> bar : series.getData()) {
                    // Each bar's first background fill must equal its population's colour,
                    // compared as strings.
                    assertEquals(colour.toString(), ((Region) bar.getNode()).getBackground().getFills().get(0).getFill().toString(), series.getName());
                }
                Node symbol = legend.getItems().stream().filter(i -> i.getText().equals(series.getName())).findFirst().get().getSymbol();
                assertEquals(colour.toString(), ((Region) symbol).getBackground().getFills().get(0).getFill().toString(), series.getName());
            }
            cd8.setValue(cd8Colour);

            // the legend symbol of a population hides and shows its bars
            assertTrue(legend.isVisible());
            // Clicking the first legend symbol must hide every bar of that series, and a second
            // click must show them all again.
            Legend.LegendItem item = legend.getItems().get(0);
            XYChart.Series<String, Number> series = chart.getData().stream().filter(s -> s.getName().equals(item.getText())).findFirst().get();
            TestHost.click(item.getSymbol());
            assertTrue(series.getData().stream().noneMatch(d -> d.getNode().isVisible()));
            TestHost.click(item.getSymbol());
            assertTrue(series.getData().stream().allMatch(d -> d.getNode().isVisible()));

            // the colour palette lists the populations; picking a colour redraws the chart
            TestHost.call(controller, "showGraphEditDecorations", true);
            Pane right = (Pane) TestHost.node(controller, "repertoireChart_Pane_Right");
            right.applyCss();
            StringBuilder names = new StringBuilder();
            texts(right, names);
            settings.getPopColorMap().keySet().forEach(name -> assertTrue(names.toString().contains(name + "\n"), name));
            JFXColorPickerSquare picker = (JFXColorPickerSquare) right.lookupAll(".color-picker").iterator().next();
            picker.setValue(Color.web("#4080c0"));
            // The ActionEvent on the picker must replace the chart with a new instance that still
            // holds the same counts.
            picker.fireEvent(new javafx.event.ActionEvent());
            assertNotSame(chart, chart(controller));
            assertEquals(expected, chartData(chart(controller)));

            types.getSelectionModel().select("Repertoire Summary");
            assertTrue(TestHost.node(controller, "repertoireSummary").isVisible());
            assertEquals(owned.size() + "", text(controller, "usage_cells"));

            // the Clonotypes usage button draws the cells of each clonotype
            TestHost.click(TestHost.node(controller, "usage_clonotype"));
            assertEquals("Clonotypes Diversity", ((ButtonBase) TestHost.node(controller, "repertoireGraph_Title")).getText());
            assertEquals(owned.size(), chartData(chart(controller)).values().stream().flatMap(m -> m.values().stream()).mapToInt(i -> i).sum());

            // clicking a bar marks it and filters the table to its value; a second click gives its colour back
            // and takes the value out of the filter again
            TestHost.click(TestHost.node(controller, "usage_variable"));
            Node bar = chart(controller).getData().get(0).getData().get(0).getNode();
            String gene = chart(controller).getData().get(0).getData().get(0).getXValue();
            // The inline style is saved so the second click can be checked to restore it exactly.
            String colour = bar.getStyle();
            TestHost.click(bar);
            // The first click must mark the bar as selected, with a white style, and narrow the
            // table to cells of that variable gene; the second click must undo both.
            assertTrue(bar.getStyleClass().contains("onSelected") && bar.getStyle().contains("white"));
            TableView<VDJ_Cell> table = shownTable(controller);
            assertTrue(table.getItems().size() < owned.size() && table.getItems().stream().allMatch(c -> c.variableGene().equals(gene)));
            TestHost.click(bar);
            assertFalse(bar.getStyleClass().contains("onSelected"));
            assertEquals(colour, bar.getStyle());
            assertEquals(owned.size(), table.getItems().size());
            // a right click opens the chart's menu and leaves the bar and the table as they are
            TestHost.click(bar, javafx.scene.input.MouseButton.SECONDARY, 1);
            assertFalse(bar.getStyleClass().contains("onSelected"));
            assertEquals(owned.size(), table.getItems().size());
            // a bar of the CDR3 sequence chart filters the table's CDR3 column
            types.getSelectionModel().select("Complementary Determining Region 3 Sequence");
            // The CDR3 chart's first bar must filter the table to cells with exactly that
            // sequence; the second click undoes it.
            XYChart.Data<String, Number> cdr3 = chart(controller).getData().get(0).getData().get(0);
            TestHost.click(cdr3.getNode());
            assertTrue(table.getItems().size() > 0 && table.getItems().size() < owned.size());
            assertTrue(table.getItems().stream().allMatch(c -> c.sequenceCDR3().equals(cdr3.getXValue())));
            TestHost.click(cdr3.getNode());
            // the CDR3 length data gives each sequence its length, however many cells or clonotypes carry it
            for (String method : new String[] {"getMetadataCellData", "getClonotypeList"}) {
                Map<String, Map<String, Integer>> lengths = (Map) TestHost.call(controller, method, "Complementary Determining Region 3 Length", true);
                lengths.values().forEach(m -> m.forEach((sequence, length) -> assertEquals(sequence.length(), length, method)));
            }
            // Any context menu left by the right clicks is hidden; the window list is copied first
            // so hiding does not change the list being walked.
            new ArrayList<>(javafx.stage.Window.getWindows()).stream().filter(w -> w instanceof javafx.scene.control.ContextMenu).forEach(w -> w.hide());
            return null;
        });
    }

    // ---- helpers shared by the Repertoire tests ----

    /** A fresh loaded run with the Repertoire step opened through its menu button. */
    static VDJ_Main_Controller openRepertoire() throws Exception {
        VDJ_Main_Controller controller = TestHost.loadedRun();
        TestHost.fx(() -> {
            switchOnSampleCD4AndCD8(controller);
            TestHost.click(TestHost.node(controller, "menuButton_Repertoire"));
            return null;
        });
        return controller;
    }

    /**
     * Switches every population off, then the sample's own, CD4+ and CD8+ on in that order: the cells of the last
     * population switched on belong to it. Runs on the JavaFX thread.
     */
    static void switchOnSampleCD4AndCD8(VDJ_Main_Controller controller) throws Exception {
        TestHost.call(controller, "unselectAllPopulations", new javafx.event.ActionEvent());
        ListView<ColorListCell> populations = TestHost.get(controller, "populationsTableView");
        for (String name : List.of("example_sample.csv", "CD4+", "CD8+")) {
            // orElseThrow fails at once if one of the three names is missing from the list.
            populations.getItems().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow().setOn(true);
        }
    }

    static List<VDJ_Cell> owned(VDJ_Main_Controller controller) throws Exception {
        List<VDJ_Cell> owned = new ArrayList<>();
        for (VDJ_Cell cell : TestHost.cells(controller)) {
            if (cell.owned()) {
                owned.add(cell);
            }
        }
        return owned;
    }

    static TabPane tabPane(VDJ_Main_Controller controller) throws Exception {
        Pane pane = (Pane) TestHost.node(controller, "repertoireClonotypeTablePane");
        // The TabPane is taken as the last child of the clonotype table pane.
        return (TabPane) pane.getChildren().get(pane.getChildren().size() - 1);
    }

    /** The metadata table the window shows. */
    @SuppressWarnings("unchecked")
    static TableView<VDJ_Cell> shownTable(VDJ_Main_Controller controller) throws Exception {
        return (TableView<VDJ_Cell>) tabPane(controller).getTabs().get(0).getContent();
    }

    @SuppressWarnings("unchecked")
    static StackedBarChart<String, Number> chart(VDJ_Main_Controller controller) throws Exception {
        // The current chart is the first child of repertoireChart_Pane; a redraw replaces it, so
        // callers fetch it again instead of keeping an old one.
        return (StackedBarChart<String, Number>) ((Pane) TestHost.node(controller, "repertoireChart_Pane")).getChildren().get(0);
    }

    static Map<String, Map<String, Integer>> chartData(StackedBarChart<String, Number> chart) {
        Map<String, Map<String, Integer>> data = new TreeMap<>();
        for (XYChart.Series<String, Number> series : chart.getData()) {
            for (XYChart.Data<String, Number> bar : series.getData()) {
                // Flattens to population, category and bar height as int; TreeMaps sort both
                // levels, so comparing with expected maps does not depend on series or bar order,
                // and a category repeated in one series keeps the last height.
                data.computeIfAbsent(series.getName(), p -> new TreeMap<>()).put(bar.getXValue(), bar.getYValue().intValue());
            }
        }
        return data;
    }

    static String text(VDJ_Main_Controller controller, String id) throws Exception {
        return ((ButtonBase) TestHost.node(controller, id)).getText();
    }

    private static Set<String> distinct(List<VDJ_Cell> cells, String gene) {
        Set<String> genes = new TreeSet<>();
        for (VDJ_Cell cell : cells) {
            // Any gene argument other than variable reads the constant gene.
            String value = gene.equals("variable") ? cell.variableGene() : cell.constantGene();
            if (!VDJ_Utilities.isVDJ_NOT_ASSIGNED(value)) {
                genes.add(value);
            }
        }
        return genes;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so clicks and controller calls can be
     * passed directly.
     */
    interface Action {
        void run() throws Exception;
    }

    /** Runs the action and returns the text of the dialogs it added to the window's root, which it then removes. */
    static String dialogText(VDJ_Main_Controller controller, Action action) throws Exception {
        List<Node> added = dialogs(controller, action);
        StringBuilder text = new StringBuilder();
        for (Node dialog : added) {
            texts(dialog, text);
        }
        // The added dialogs are taken off the root so the next action starts without them.
        Pane root = TestHost.get(controller, "root");
        root.getChildren().removeAll(added);
        return text.toString();
    }

    /** Runs the action and returns the nodes it added to the window's root. */
    static List<Node> dialogs(VDJ_Main_Controller controller, Action action) throws Exception {
        Pane root = TestHost.get(controller, "root");
        List<Node> before = new ArrayList<>(root.getChildren());
        action.run();
        List<Node> added = new ArrayList<>(root.getChildren());
        // Nodes present before the action are removed by equality, leaving only the new ones in
        // the root's order; nodes the action removed simply do not appear.
        added.removeAll(before);
        return added;
    }

    static void texts(Node node, StringBuilder text) {
        // Depth first: each Text adds its string and a newline, and any Parent, controls included,
        // is walked through its unmodifiable children.
        if (node instanceof Text) {
            text.append(((Text) node).getText()).append('\n');
        } else if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(child -> texts(child, text));
        }
    }

    /** The button with this text in the node's tree. */
    static ButtonBase button(Node node, String text) {
        // Throws an AssertionError naming the text when no button matches, so the failure says
        // which button was missing.
        return (ButtonBase) node.lookupAll(".button").stream().filter(b -> text.equals(((ButtonBase) b).getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }
}
