/*
 * Exercises the Samples step through the controller's own methods, called via TestHost on the
 * JavaFX thread. Contig CSVs are either built in temp files from HEADER and row() or taken from
 * the example file. load() feeds them through the controller the way the step does, then the tests
 * check the resulting VDJ_Cell list, the samples list and the populations check list. Population
 * tests read the host's current population tree through VDJ_Explorer and compare each population's
 * CellIds with the cells marked owned. After each test, popups left showing are hidden so later
 * tests see the same windows.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.treestar.flowjo.core.GraphSpec;
import com.treestar.flowjo.core.gates.RangeGate;
import com.treestar.flowjo.core.nodes.PopNode;
import com.treestar.lib.data.Range;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXColorPickerSquare;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import raldaLor.VDJ_Main_Controller;
import renlelio.ColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Sample;
import synorex.VDJ_Explorer;

/** Jobs 4 and 5: the Samples step (adding 10X contig files, switching the host's populations on). */
class SamplesStepTest {

    /**
     * Column names that row() fills in the same order. Tests make malformed headers by replacing
     * names in this string, which works because each name occurs once.
     */
    static final String HEADER = "barcode,is_cell,contig_id,high_confidence,length,chain,v_gene,d_gene,j_gene,c_gene,"
            + "full_length,productive,cdr3,cdr3_nt,reads,umis,raw_clonotype_id,raw_consensus_id";

    /** A contig row; flags are is_cell, high_confidence, full_length and productive. */
    static String row(String barcode, String chain, String cdr3, String clonotype, String... flags) {
        // The four flags are used only when exactly four are passed; any other count, including
        // three, silently falls back to all "True".
        String[] f = flags.length == 4 ? flags : new String[] {"True", "True", "True", "True"};
        // contig_id, length, reads and umis are fixed per row. umis is always "2", so the only
        // ",2," in a row is that field, which the missing-umis test relies on.
        return String.join(",", barcode, f[0], barcode + "_contig", f[1], "500", chain, "V1", "None", "J1", "C1",
                f[2], f[3], cdr3, "TGT", "10", "2", clonotype, clonotype + "_consensus");
    }

    static File csv(String... lines) throws Exception {
        File file = File.createTempFile("contigs", ".csv");
        Files.write(file.toPath(), List.of(lines));
        return file;
    }

    /** Starts a new run and decodes the files as selectMetadataFiles does, giving what each decode returned. */
    static List<Object> load(VDJ_Main_Controller controller, File... files) throws Exception {
        // Runs on the JavaFX thread and hands back the lambda's value.
        return TestHost.fx(() -> {
            // Clears the earlier run so cells from a previous load don't carry over into this one.
            TestHost.call(controller, "resetVDJ", false);
            List<Object> results = new ArrayList<>();
            for (File file : files) {
                // One result per file, in file order, so tests can compare against a list such as
                // [true, true, false].
                results.add(TestHost.call(controller, "decodeCSV_10X", file));
            }
            // Built once after every file is decoded, so the population tests see all decoded
            // cells.
            TestHost.call(controller, "createPopulationsCheckList");
            return results;
        });
    }

    /**
     * Keeps the order of the controller's cell list. A barcode with two chains yields two cells.
     */
    static List<VDJ_Cell> withBarcode(VDJ_Main_Controller controller, String barcode) throws Exception {
        return TestHost.cells(controller).stream().filter(c -> c.barcodeID().equals(barcode)).collect(Collectors.toList());
    }

    static ColorListCell population(ListView<ColorListCell> list, String name) {
        // Looks up a row of the check list by name and throws if it is absent. The other
        // population() overload searches the host's gate tree instead.
        return list.getItems().stream().filter(i -> i.getName().equals(name)).findFirst().orElseThrow();
    }

    /** Hides the tray notices the steps leave open, so the windows count as before. */
    @AfterEach
    void closeNotices() throws Exception {
        TestHost.fx(() -> {
            // Copies the window list before hiding, since hiding a window removes it from the live
            // list being iterated.
            new ArrayList<>(Window.getWindows()).stream().filter(w -> w instanceof PopupWindow).forEach(Window::hide);
            return null;
        });
    }

    static PopNode population(String name) {
        // First gate under the host's current population whose name matches; throws when none
        // does.
        return VDJ_Explorer.getCurrentPop().getAllGates().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    /** The CellIds of the host population's events. */
    static Set<String> cellIds(PopNode pop) {
        // Events are arrays indexed like the sample's columns. A sample without a CellId column
        // gives -1 here, and the lookup below then throws.
        int column = pop.getSample().getColumns().indexOf("CellId");
        return pop.getEvents().stream().map(e -> e[column]).collect(Collectors.toSet());
    }

    // Job 4

    @Test
    void addingContigFilesKeepsPassingCellsAndListsEachFile() throws Exception {
        // A fresh controller per test keeps each test's cell list separate.
        VDJ_Main_Controller controller = TestHost.open();
        File second = csv(HEADER, row("TTTT-1", "TRA", "CAVF", "clonotype1"), row("TTTT-1", "TRB", "CASF", "clonotype1"));
        // Lacks the flag and gene columns, so its decode is expected to fail and add nothing.
        File noColumns = csv("barcode,chain,cdr3", "GGGG-1,TRA,CAVF");

        assertEquals(List.of(true, true, false), load(controller, new File("example/example_contigs.csv"), second, noColumns));

        List<VDJ_Cell> cells = TestHost.cells(controller);
        // The 62 rows of the two accepted files, less the rows the cell filter drops.
        assertEquals(58, cells.size());
        assertTrue(cells.stream().allMatch(c -> c.isCell() && c.isFullLength() && c.isHighConfidence() && c.isProductive()));
        // GGGG-1 is absent because its whole file was refused, not because a flag failed.
        for (String failing : List.of("GTGAGAGGTACAGGGA-1", "GTGAGAAGCCGTGCGT-1", "CAATTCGTACCTTGGG-1", "TCGTTACCACTCTGTT-1", "GGGG-1")) {
            assertTrue(withBarcode(controller, failing).isEmpty(), failing);
        }
        ListView<VDJ_Sample> samples = TestHost.get(controller, "samplesListView");
        Map<String, Integer> totals = new HashMap<>();
        // Keyed by file name. The refused file has no entry, as the exact map comparison below
        // shows.
        samples.getItems().forEach(s -> totals.put(s.csvFile(), s.rowTotal()));
        // rowTotal counts every row of a file, passing or not: 60 for the example, although some
        // of its rows were dropped.
        assertEquals(Map.of("example_contigs.csv", 60, second.getName(), 2), totals);
        // rowCount counts owned cells, and no population has been switched on yet.
        assertTrue(samples.getItems().stream().allMatch(s -> s.rowCount() == 0));
    }

    @Test
    void headerCheckRefusesFilesWithoutBarcodeOrARequiredColumn() throws Exception {
        VDJ_Main_Controller controller = TestHost.open();
        // Renames the barcode column, so the header check can't find it.
        File noBarcode = csv(HEADER.replace("barcode", "cell"), row("AAAA-1", "TRA", "CAVF", "clonotype1"));
        // Drops umis from both header and row, keeping the two aligned so only the missing column
        // can cause the refusal.
        File noUmis = csv(HEADER.replace(",umis", ""), row("AAAA-1", "TRA", "CAVF", "clonotype1").replace(",2,", ","));
        // An extra first column and a trailing VDJ_Gated column are accepted, so columns are found
        // by name rather than position.
        File reordered = csv("note," + HEADER + ",VDJ_Gated", "x," + row("AAAA-1", "TRA", "CAVF", "clonotype1") + ",1");

        assertEquals(List.of(false, false, true), load(controller, noBarcode, noUmis, reordered));
        List<VDJ_Cell> cells = TestHost.cells(controller);
        assertEquals(1, cells.size());
        assertEquals("AAAA-1", cells.get(0).barcodeID());
        assertEquals("CAVF", cells.get(0).sequenceCDR3());
        // The value 1 given in the trailing VDJ_Gated column is read into the cell.
        assertEquals(1, cells.get(0).isVDJ_Gated());
    }

    @Test
    void cellFilterAndPairingOfHeavyAndLightChainsPerFile() throws Exception {
        VDJ_Main_Controller controller = TestHost.open();
        // Reuses clonotype5 on purpose, so pairing has to stay within each file rather than across
        // clonotypes.
        File second = csv(HEADER, row("OTHER-1", "TRA", "CAVO", "clonotype5"), row("OTHER-1", "TRB", "CASO", "clonotype5"));
        // Each IGK row fails exactly one of the four flags, so each flag is checked on its own.
        load(controller, csv(HEADER,
                row("PAIR-1", "TRA", "CAVA", "clonotype5"), row("PAIR-1", "TRB", "CASB", "clonotype5"),
                row("LONE-1", "IGH", "CARH", "clonotype6"),
                row("NOTCELL-1", "IGK", "CQKK", "clonotype6", "False", "True", "True", "True"),
                row("LOWCONF-1", "IGK", "CQKK", "clonotype6", "True", "False", "True", "True"),
                row("PARTIAL-1", "IGK", "CQKK", "clonotype6", "True", "True", "False", "True"),
                row("UNPRODUCTIVE-1", "IGK", "CQKK", "clonotype6", "True", "True", "True", "False")), second);

        // Cells keep file order, first file then second, with the four filtered IGK rows gone.
        assertEquals(List.of("PAIR-1", "PAIR-1", "LONE-1", "OTHER-1", "OTHER-1"), TestHost.cells(controller).stream().map(VDJ_Cell::barcodeID).collect(Collectors.toList()));
        // toMap throws on a repeated chain, so this also checks one cell per chain per barcode.
        Map<String, String> partner = withBarcode(controller, "PAIR-1").stream().collect(Collectors.toMap(VDJ_Cell::chainID, VDJ_Cell::resoluteSequence));
        // Each chain's resolute sequence is its partner's CDR3: TRA carries TRB's CASB and TRB
        // carries TRA's CAVA.
        assertEquals(Map.of("TRA", "CASB", "TRB", "CAVA"), partner);
        partner = withBarcode(controller, "OTHER-1").stream().collect(Collectors.toMap(VDJ_Cell::chainID, VDJ_Cell::resoluteSequence));
        assertEquals(Map.of("TRA", "CASO", "TRB", "CAVO"), partner);
        // A barcode with only one chain has no partner to take a sequence from.
        assertEquals("Not_Assigned", withBarcode(controller, "LONE-1").get(0).resoluteSequence());
    }

    @Test
    void knownBarcodeInASecondFileIsReplaced() throws Exception {
        VDJ_Main_Controller controller = TestHost.open();
        File first = csv(HEADER, row("SAME-1", "TRA", "CAVOLD", "clonotype1"), row("OTHER-1", "TRA", "CAVX", "clonotype2"));
        File second = csv(HEADER, row("SAME-1", "TRA", "CAVNEW", "clonotype1"));

        assertEquals(List.of(true, true), load(controller, first, second));
        List<VDJ_Cell> same = withBarcode(controller, "SAME-1");
        // The second file's SAME-1 row replaces the first file's rather than sitting beside it.
        assertEquals(1, same.size());
        assertEquals("CAVNEW", same.get(0).sequenceCDR3());
        assertEquals(second.getName(), same.get(0).metadataCSVShort());
        // SAME-1 from the second file plus OTHER-1 from the first.
        assertEquals(2, TestHost.cells(controller).size());
    }

    // Job 5

    @Test
    void populationsListedWithColourPickersAndSearchFieldFilters() throws Exception {
        VDJ_Main_Controller controller = TestHost.loadedRun();
        ListView<ColorListCell> list = TestHost.get(controller, "populationsTableView");
        TextField search = (TextField) TestHost.node(controller, "populationsSearchField");
        List<String> names = TestHost.fx(() -> list.getItems().stream().map(ColorListCell::getName).collect(Collectors.toList()));
        assertTrue(names.containsAll(List.of("Lymphocytes", "CD4+", "CD8+")), names.toString());

        List<Color> colours = TestHost.fx(() -> {
            list.applyCss();
            list.layout();
            return list.getItems().stream().map(i -> i.getColorPicker().getValue()).collect(Collectors.toList());
        });
        // The first three populations get these colours in this order.
        assertEquals(List.of(Color.LIGHTGREEN, Color.SKYBLUE, Color.BLUEVIOLET), colours.subList(0, 3));
        // For each non-empty visible cell, checks that the HBox graphic holds that item's own
        // picker rather than another item's.
        List<Boolean> shown = TestHost.fx(() -> list.lookupAll(".check-box-list-cell").stream()
                .map(n -> (ListCell<?>) n).filter(c -> c.getItem() != null)
                .map(c -> ((HBox) c.getGraphic()).getChildren().contains(((ColorListCell) c.getItem()).getColorPicker()))
                .collect(Collectors.toList()));
        // Guards the allMatch below, which would pass on an empty list.
        assertFalse(shown.isEmpty());
        assertTrue(shown.stream().allMatch(b -> b));

        // The finally block clears the search even when an assertion fails, and checks the full
        // list comes back.
        try {
            assertEquals(List.of("CD4+"), TestHost.fx(() -> {
                // Lower-case "cd4" still finds CD4+ and excludes CD8+ and Lymphocytes.
                search.setText("cd4");
                return list.getItems().stream().map(ColorListCell::getName).collect(Collectors.toList());
            }));
            // the row that showed another population now shows CD4+'s picker alone
            assertEquals(List.of(1L), TestHost.fx(() -> {
                // The layout pass rebinds the reused cells to the filtered items before they are
                // inspected.
                list.layout();
                return list.lookupAll(".check-box-list-cell").stream().map(n -> (ListCell<?>) n).filter(c -> c.getItem() != null)
                        .map(c -> ((HBox) c.getGraphic()).getChildren().stream().filter(JFXColorPickerSquare.class::isInstance).count())
                        .collect(Collectors.toList());
            }));
        } finally {
            assertEquals(names.size(), (int) TestHost.fx(() -> {
                search.setText("");
                return list.getItems().size();
            }));
        }
    }

    @Test
    void selectAllAndUnselectAllSwitchEveryPopulation() throws Exception {
        VDJ_Main_Controller controller = TestHost.open();
        ListView<ColorListCell> list = TestHost.get(controller, "populationsTableView");
        load(controller, new File("example/example_contigs.csv"));
        assertTrue(TestHost.fx(() -> {
            // Unselect All must switch off every row and leave no cell owned.
            TestHost.click(TestHost.node(controller, "removeAllPopulations"));
            return list.getItems().stream().noneMatch(ColorListCell::isOn);
        }));
        assertTrue(TestHost.cells(controller).stream().noneMatch(VDJ_Cell::owned));
        assertTrue(TestHost.fx(() -> {
            // Select All must switch every row on.
            TestHost.click(TestHost.node(controller, "addAllPopulations"));
            return list.getItems().stream().allMatch(ColorListCell::isOn);
        }));
        // The current population is the sample's own, so its CellIds cover every event in the
        // sample.
        Set<String> inSample = cellIds(VDJ_Explorer.getCurrentPop());
        // Lists are compared, so order counts: owned cells must be exactly the sample's cells, in
        // cell-list order.
        assertEquals(TestHost.cells(controller).stream().filter(c -> inSample.contains(c.barcodeID())).collect(Collectors.toList()),
                TestHost.cells(controller).stream().filter(VDJ_Cell::owned).collect(Collectors.toList()));
    }

    @Test
    void populationsStillOnKeepTheirCellsWhenAFileIsAddedOrAnotherIsSwitchedOff() throws Exception {
        VDJ_Main_Controller controller = TestHost.open();
        ListView<ColorListCell> list = TestHost.get(controller, "populationsTableView");
        List<String> rows = Files.readAllLines(new File("example/example_contigs.csv").toPath());
        // The first 12 distinct barcodes after the header go to the second file.
        List<String> secondBarcodes = rows.stream().skip(1).map(r -> r.split(",")[0]).distinct().limit(12).collect(Collectors.toList());
        // The header's first field is "barcode", which is not a listed barcode, so the header
        // stays in the first file.
        File first = csv(rows.stream().filter(r -> !secondBarcodes.contains(r.split(",")[0])).toArray(String[]::new));
        // The identity check picks out the header line, because rows holds that very String
        // object.
        File second = csv(rows.stream().filter(r -> r == rows.get(0) || secondBarcodes.contains(r.split(",")[0])).toArray(String[]::new));
        load(controller, first);
        String sample = VDJ_Explorer.getCurrentPop().getName();
        Set<String> inSample = cellIds(VDJ_Explorer.getCurrentPop());
        Set<String> cd4 = cellIds(population("CD4+"));
        // Union of the CD8+ and CD4+ CellIds: the cells that stay owned once the sample's own
        // population is off.
        Set<String> ids = cellIds(population("CD8+"));
        ids.addAll(cd4);
        List<String> owners = List.of(sample, "CD4+", "CD8+");
        // dialogs() collects what is shown while the action runs; the test ends by asserting
        // nothing was.
        List<Node> shown = TestHost.fx(() -> RepertoireTest.dialogs(controller, () -> {
            // Switches everything off first, so only the three owners are on when the file is
            // added.
            TestHost.call(controller, "removeAllPopulations");
            owners.forEach(name -> population(list, name).setOn(true));
            // Add CSV Files after its file chooser: the added file's cells go to the populations that are on
            TestHost.call(controller, "decodeCSV_10X", second);
            TestHost.call(controller, "createPopulationsCheckList");
            TestHost.call(controller, "checkSelectedPopulations");
        }));
        // Every cell with a barcode in the sample, in cell-list order.
        List<VDJ_Cell> expected = TestHost.cells(controller).stream().filter(c -> inSample.contains(c.barcodeID())).collect(Collectors.toList());
        // At least one cell from the added file lies outside CD4+ and CD8+, so the sample's own
        // population took new cells.
        assertTrue(expected.stream().anyMatch(c -> c.metadataCSVShort().equals(second.getName()) && !ids.contains(c.barcodeID())));
        assertEquals(expected, TestHost.cells(controller).stream().filter(VDJ_Cell::owned).collect(Collectors.toList()));

        // switching off a population that holds the same cells, then the sample's own, leaves them with the ones still on
        for (String off : List.of("Lymphocytes", sample)) {
            shown.addAll(TestHost.fx(() -> RepertoireTest.dialogs(controller, () -> {
                // Lymphocytes is not an owner, so it is switched on first to make switching it off
                // meaningful.
                population(list, off).setOn(true);
                population(list, off).setOn(false);
            })));
            // Switching off Lymphocytes removes nothing. Switching off the sample drops only the
            // cells outside CD4+ and CD8+.
            expected.removeIf(c -> off.equals(sample) && !ids.contains(c.barcodeID()));
            assertEquals(expected, TestHost.cells(controller).stream().filter(VDJ_Cell::owned).collect(Collectors.toList()), off);
            // Every remaining cell's owner is still on, and none is the population just switched
            // off.
            assertTrue(expected.stream().allMatch(c -> owners.contains(c.owningPopulation()) && !c.owningPopulation().equals(off)), off);
            // Repertoire stays available while some population still owns cells.
            assertFalse(TestHost.node(controller, "menuButton_Repertoire").isDisabled());
        }
        // A cell in CD4+ stays with CD4+ even when CD8+ also holds it; the rest belong to CD8+.
        assertTrue(expected.stream().allMatch(c -> c.owningPopulation().equals(cd4.contains(c.barcodeID()) ? "CD4+" : "CD8+")));

        // Unselect All and New Run end with nothing assigned
        shown.addAll(TestHost.fx(() -> RepertoireTest.dialogs(controller, () -> {
            TestHost.click(TestHost.node(controller, "addAllPopulations"));
            // Switching all on and then all off ends with nothing owned.
            TestHost.click(TestHost.node(controller, "removeAllPopulations"));
        })));
        assertTrue(TestHost.cells(controller).stream().noneMatch(VDJ_Cell::owned));
        shown.addAll(TestHost.fx(() -> RepertoireTest.dialogs(controller, () -> {
            owners.forEach(name -> population(list, name).setOn(true));
            // New Run, before its file chooser
            TestHost.call(controller, "instantiateVDJ");
        })));
        assertTrue(TestHost.cells(controller).isEmpty() && list.getItems().stream().noneMatch(ColorListCell::isOn));
        // No dialog appeared at any point in this test.
        assertEquals(List.of(), shown);
    }

    @Test
    void doubleClickOnANameSwitchesAPopulationOnAndOff() throws Exception {
        VDJ_Main_Controller controller = TestHost.open();
        ListView<ColorListCell> list = TestHost.get(controller, "populationsTableView");
        load(controller, new File("example/example_contigs.csv"));
        ColorListCell cd4 = population(list, "CD4+");
        TestHost.fx(() -> {
            TestHost.call(controller, "removeAllPopulations");
            ((Map<?, ?>) TestHost.get(controller, "cellIDCache")).clear();
            list.getSelectionModel().clearSelection();
            // Closes the messages that earlier steps left open and opens the Samples step, as a person does.
            TestHost.click(TestHost.node(controller, "menuButton_Samples"));
            // Each Done button in the scene is fired as a click would.
            list.getScene().getRoot().lookupAll(".jfx-button").stream().filter(b -> "Done".equals(((JFXButton) b).getText())).forEach(b -> ((JFXButton) b).fire());
            return null;
        });
        TestHost.fx(() -> {
            // Takes the last child of CD4+'s cell graphic, the node showing its name.
            Node name = list.lookupAll(".check-box-list-cell").stream().map(n -> (ListCell<?>) n).filter(c -> c.getItem() == cd4)
                    .map(c -> ((HBox) c.getGraphic()).getChildren().get(((HBox) c.getGraphic()).getChildren().size() - 1)).findFirst().orElseThrow();
            // Scene coordinates of the name's centre, where the events are delivered.
            Point2D at = name.localToScene(name.getLayoutBounds().getCenterX(), name.getLayoutBounds().getCenterY());
            // The scene picks the node under the point, as for a person's double click.
            for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
                // Two press-release pairs at one point. Each event has a click count of 1, and the
                // primary-button flag is set only on presses.
                TestHost.call(list.getScene(), "processMouseEvent", new MouseEvent(type, at.getX(), at.getY(), at.getX(), at.getY(), MouseButton.PRIMARY, 1,
                        false, false, false, false, type == MouseEvent.MOUSE_PRESSED, false, false, false, false, false, null));
            }
            return null;
        });
        assertTrue(cd4.isOn());
        Set<String> ids = cellIds(population("CD4+"));
        Map<PopNode, List<String>> exported = TestHost.get(controller, "cellIDCache");
        // One cache entry, since the cache was emptied and only CD4+ was switched on.
        assertEquals(1, exported.size());
        assertEquals(ids, Set.copyOf(exported.values().iterator().next()));
        List<VDJ_Cell> cells = TestHost.cells(controller);
        List<VDJ_Cell> expected = cells.stream().filter(c -> ids.contains(c.barcodeID())).collect(Collectors.toList());
        // 24 cells rather than barcodes, because a barcode can carry two chains.
        assertEquals(24, expected.size());
        assertEquals(expected, cells.stream().filter(VDJ_Cell::owned).collect(Collectors.toList()));
        // The owner fields name CD4+, its parent Lymphocytes and the host sample.
        assertTrue(expected.stream().allMatch(c -> c.owningPopulation().equals("CD4+") && c.owningParent().equals("Lymphocytes")
                && c.owningSample().equals(VDJ_Explorer.getCurrentPop().getSample().getName())));

        TestHost.fx(() -> {
            // A second double click, delivered to the list, switches CD4+ back off.
            TestHost.click(list, MouseButton.PRIMARY, 2);
            return null;
        });
        assertFalse(cd4.isOn());
        assertTrue(cells.stream().noneMatch(VDJ_Cell::owned));
        // The first sample's owned-cell count falls back to 0.
        assertEquals(0, ((ListView<VDJ_Sample>) TestHost.get(controller, "samplesListView")).getItems().get(0).rowCount());
        // With no cell owned, Repertoire is disabled while Load stays available.
        assertTrue(TestHost.node(controller, "menuButton_Repertoire").isDisabled());
        assertFalse(TestHost.node(controller, "menuButton_Load").isDisabled());
    }

    @Test
    void refreshTableRecomputesTheSampleCounts() throws Exception {
        VDJ_Main_Controller controller = TestHost.loadedRun();
        ListView<VDJ_Sample> samples = TestHost.get(controller, "samplesListView");
        VDJ_Sample sample = TestHost.fx(() -> {
            // Items are emptied so that only the refresh can repopulate the list.
            samples.getItems().clear();
            // Finds the context-menu item by its text; throws if it is missing.
            MenuItem refresh = samples.getContextMenu().getItems().stream().filter(i -> i.getText().equals("Refresh Table")).findFirst().orElseThrow();
            refresh.fire();
            return samples.getItems().get(0);
        });
        assertEquals(1, samples.getItems().size());
        assertEquals("example_contigs.csv", sample.csvFile());
        // rowCount equals the number of owned cells, while rowTotal below stays at the file's 60
        // rows.
        assertEquals(TestHost.cells(controller).stream().filter(VDJ_Cell::owned).count(), sample.rowCount());
        assertEquals(60, sample.rowTotal());
    }

    @Test
    void populationCellIdsMapToCells() throws Exception {
        VDJ_Main_Controller controller = TestHost.open();
        load(controller, new File("example/example_contigs.csv"));
        PopNode cd4 = population("CD4+");
        // A child of CD4+ with a range gate on CD4, sharing CD4+'s workspace and sample.
        PopNode pop = new PopNode("Test", new RangeGate("CD4", new Range(0, 1), 0), new GraphSpec("CD4"), cd4.getWorkspace(), cd4.getSample());
        // The parent set here is what owningParent reports below.
        pop.setParent(cd4);
        {
            // The second CellId matches no contig barcode.
            File export = csv("CellId,CD4", "AACTTGTTGGCCCAGT-1,5", "NOT-IN-CONTIGS-1,3");
            // Returns the CellId column in file order, unmatched IDs included.
            List<String> ids = TestHost.fx(() -> (List<String>) TestHost.call(controller, "readCellIDs", export, pop));
            assertEquals(List.of("AACTTGTTGGCCCAGT-1", "NOT-IN-CONTIGS-1"), ids);
            // Reading the export also deletes the file.
            assertFalse(export.exists());

            // Returns false and assigns nothing when none of the IDs matches a cell.
            assertFalse((Boolean) TestHost.fx(() -> TestHost.call(controller, "mergePopulation", pop, List.of("NOT-IN-CONTIGS-1"))));
            assertTrue(TestHost.cells(controller).stream().noneMatch(VDJ_Cell::owned));
            assertTrue((Boolean) TestHost.fx(() -> TestHost.call(controller, "mergePopulation", pop, ids)));
            List<VDJ_Cell> owned = TestHost.cells(controller).stream().filter(VDJ_Cell::owned).collect(Collectors.toList());
            assertEquals(withBarcode(controller, "AACTTGTTGGCCCAGT-1"), owned);
            // Both chains of the one matched barcode become owned.
            assertEquals(2, owned.size());
            // Owner is the new population, its parent is CD4+, and its sample is CD4+'s sample.
            assertTrue(owned.stream().allMatch(c -> c.owningPopulation().equals("Test") && c.owningParent().equals("CD4+")
                    && c.owningSample().equals(cd4.getSample().getName())));
        }
    }
}
