/*
 * Drives the Repertoire step's Create Populations and Top Clonotypes buttons on a controller from
 * RepertoireTest.openRepertoire. Each test first takes the host sample's population list, then
 * finds what the clicks added by comparing against that list. assertCreated checks each new
 * population against the cells it should hold. The host sample is shared through
 * VDJ_Explorer.getFJSample(), so every test removes its populations in a finally block and the
 * next test starts from the example's populations.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.treestar.flowjo.core.GParameter;
import com.treestar.flowjo.core.nodes.PopNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

import raldaLor.VDJ_Main_Controller;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import synorex.VDJ_Explorer;

/** Job 8: populations created in the Repertoire step and written back into the host sample. */
class CreatePopulationsTest {

    @Test
    void createPopulationFromSelectedTableRows() throws Exception {
        // The list is taken before any click, so onlyNew and newGates below see exactly what this
        // test added.
        VDJ_Main_Controller controller = RepertoireTest.openRepertoire();
        List<PopNode> before = gates();
        try {
            TestHost.fx(() -> {
                Node create = createButton(controller, "Create Populations");
                // With no rows selected, the click must only report an error and add no
                // population.
                String error = RepertoireTest.dialogText(controller, () -> TestHost.click(create));
                assertTrue(error.contains("Select table rows"), error);
                assertEquals(before, gates());

                TableView<VDJ_Cell> table = RepertoireTest.shownTable(controller);
                Set<String> selected = selectRowsOf(table, "CD4+");
                TestHost.click(create);
                PopNode pop = onlyNew(before);
                // Without a name the population gets "VDJ_" and three more characters.
                assertTrue(pop.getName().matches("VDJ_.{3}"), pop.getName());
                assertCreated(pop, selected);

                // rows of two populations: each group's cells end up in the population made for it
                List<PopNode> withOne = gates();
                // One CD4+ row and one CD8+ row, so the selection spans two populations.
                VDJ_Cell cd4 = table.getItems().stream().filter(c -> c.owningPopulation().equals("CD4+")).findFirst().get();
                VDJ_Cell cd8 = table.getItems().stream().filter(c -> c.owningPopulation().equals("CD8+")).findFirst().get();
                table.getSelectionModel().clearSelection();
                table.getSelectionModel().select(cd4);
                table.getSelectionModel().select(cd8);
                TestHost.click(create);
                // Compared against the list taken after the first population, so only this click's
                // populations count.
                List<PopNode> added = newGates(withOne);
                assertEquals(2, added.size());
                assertNotEquals(added.get(0).getName(), added.get(1).getName());
                for (PopNode group : added) {
                    // For a mixed selection each population's name gets its group's population as
                    // a suffix, which is how the loop below tells the CD4+ cell from the CD8+
                    // cell.
                    assertTrue(group.getName().matches("VDJ_.{3}_CD[48]\\+"), group.getName());
                    assertCreated(group, Set.of((group.getName().endsWith("CD4+") ? cd4 : cd8).barcodeID()));
                }
                // TestHost.fx takes a block that returns a value, so void work returns null.
                return null;
            });
        } finally {
            // Runs even when an assertion fails, so a failing test leaves no populations behind.
            removeNew(before);
        }
    }

    @Test
    void namingDialogKeepsTheNameOrDefaultsAnEmptyOne() throws Exception {
        VDJ_Main_Controller controller = RepertoireTest.openRepertoire();
        List<PopNode> before = gates();
        try {
            TestHost.fx(() -> {
                Set<String> selected = selectRowsOf(RepertoireTest.shownTable(controller), "CD8+");
                Node dialog = namingDialog(controller);
                // The dialog shows how many rows are selected.
                assertEquals(RepertoireTest.shownTable(controller).getSelectionModel().getSelectedItems().size() + "",
                        ((javafx.scene.control.ButtonBase) dialog.lookup("#barcodeCount")).getText());
                ((TextField) dialog.lookup("#populationNameField")).setText("Clone_A");
                TestHost.click(dialog.lookup("#createButton"));
                // The typed name is used exactly as given.
                PopNode named = onlyNew(before);
                assertEquals("Clone_A", named.getName());
                assertCreated(named, selected);

                List<PopNode> withNamed = gates();
                // The rows selected above are still selected, so the same cells are expected
                // again, this time under a default name.
                dialog = namingDialog(controller);
                ((TextField) dialog.lookup("#populationNameField")).setText("");
                TestHost.click(dialog.lookup("#createButton"));
                PopNode defaulted = onlyNew(withNamed);
                // An empty name falls back to the same "VDJ_" form that the plain click uses.
                assertTrue(defaulted.getName().matches("VDJ_.{3}"), defaulted.getName());
                assertCreated(defaulted, selected);
                return null;
            });
        } finally {
            removeNew(before);
        }
    }

    @Test
    void createPopulationFromSelectedClonotype() throws Exception {
        VDJ_Main_Controller controller = RepertoireTest.openRepertoire();
        List<PopNode> before = gates();
        try {
            TestHost.fx(() -> {
                TabPane tabs = RepertoireTest.tabPane(controller);
                // The second tab holds the clonotype list as the second child of its content.
                tabs.getSelectionModel().select(1);
                @SuppressWarnings("unchecked")
                ListView<VDJ_Clonotype> list = (ListView<VDJ_Clonotype>) ((Parent) tabs.getTabs().get(1).getContent()).getChildrenUnmodifiable().get(1);
                // Selecting index 1 rather than 0 checks that the chosen clonotype is used, not
                // just the first one.
                list.getSelectionModel().select(1);
                VDJ_Clonotype clonotype = list.getSelectionModel().getSelectedItem();
                TestHost.click(createButton(controller, "Create Populations"));
                PopNode pop = onlyNew(before);
                // From the clonotype tab, the default name starts with "Clonotype" instead of
                // "VDJ_".
                assertTrue(pop.getName().matches("Clonotype.{3}"), pop.getName());
                assertCreated(pop, new HashSet<>(clonotype.getCellIDs()));
                // Puts the first tab back so the controller's view is left on the table.
                tabs.getSelectionModel().select(0);
                return null;
            });
        } finally {
            removeNew(before);
        }
    }

    @Test
    void topClonotypesDialogTakesDigitsOnly() throws Exception {
        VDJ_Main_Controller controller = RepertoireTest.openRepertoire();
        List<PopNode> before = gates();
        try {
            TestHost.fx(() -> {
                Node top = createButton(controller, "Top Clonotypes");
                // A secondary click opens the dialog instead of creating populations at once.
                List<Node> dialogs = RepertoireTest.dialogs(controller, () -> TestHost.click(top, MouseButton.SECONDARY, 1));
                assertEquals(1, dialogs.size());
                Node dialog = dialogs.get(0);
                @SuppressWarnings("unchecked")
                ListView<VDJ_Clonotype> list = (ListView<VDJ_Clonotype>) TestHost.get(controller, "repertoireListView");
                // The dialog shows the size of the whole clonotype list.
                assertEquals(list.getItems().size() + "", ((javafx.scene.control.ButtonBase) dialog.lookup("#clonotypeCount")).getText());
                TextField threshold = (TextField) dialog.lookup("#thresholdField");
                assertEquals("10", threshold.getText());
                threshold.setText("abc");
                // Text with a non-digit, whether alone or after a digit, is refused and the field
                // keeps its earlier value.
                assertEquals("10", threshold.getText());
                threshold.setText("1a");
                assertEquals("10", threshold.getText());
                threshold.setText("2");
                assertEquals("2", threshold.getText());
                TestHost.click(dialog.lookup("#createButton"));
                ((Pane) TestHost.get(controller, "root")).getChildren().removeAll(dialogs);

                // the two top clonotypes (the list is sorted by cell count) each become one population
                // for the cells they have in each population, named so that none reads as that population
                List<PopNode> added = newGates(before);
                // One population per (clonotype, population) pair: if the top clonotype has cells
                // in two populations and the second in one, 3 are expected.
                assertEquals(list.getItems().get(0).getCellIDMap().size() + list.getItems().get(1).getCellIDMap().size(), added.size(), added.toString());
                for (VDJ_Clonotype clonotype : list.getItems().subList(0, 2)) {
                    clonotype.getCellIDMap().forEach((population, cellIDs) -> {
                        // lastIndexOf(":") + 2 skips the colon and the character after it, so a
                        // key ending in ": CD4+" gives a name ending in "_CD4+".
                        String name = clonotype.getSequenceA() + "_" + clonotype.getSequenceB() + "_" + population.substring(population.lastIndexOf(":") + 2);
                        assertCreated(added.stream().filter(pop -> pop.getName().equals(name)).findFirst().orElseThrow(), new HashSet<>(cellIDs));
                    });
                }
                return null;
            });
        } finally {
            removeNew(before);
        }
    }

    // ---- helpers ----

    static Node createButton(VDJ_Main_Controller controller, String text) throws Exception {
        // The buttons are looked up by their text inside the Repertoire header.
        return RepertoireTest.button(TestHost.node(controller, "headerRepertoire"), text);
    }

    /** Selects the table rows of one population; returns their barcodes. */
    static Set<String> selectRowsOf(TableView<VDJ_Cell> table, String population) {
        Set<String> barcodes = new HashSet<>();
        // Clearing first means only this population's rows are selected.
        table.getSelectionModel().clearSelection();
        for (int i = 0; i < table.getItems().size(); i++) {
            if (table.getItems().get(i).owningPopulation().equals(population)) {
                table.getSelectionModel().select(i);
                barcodes.add(table.getItems().get(i).barcodeID());
            }
        }
        // On an empty result the message lists the populations the table does hold, which shows
        // why the name matched nothing.
        assertFalse(barcodes.isEmpty(), table.getItems().stream().map(VDJ_Cell::owningPopulation).distinct().collect(java.util.stream.Collectors.toList()).toString());
        return barcodes;
    }

    /**
     * Opens the Create Populations naming dialog with a secondary click, and requires exactly one
     * dialog to appear.
     */
    static Node namingDialog(VDJ_Main_Controller controller) throws Exception {
        Node create = createButton(controller, "Create Populations");
        List<Node> dialogs = RepertoireTest.dialogs(controller, () -> TestHost.click(create, MouseButton.SECONDARY, 1));
        assertEquals(1, dialogs.size());
        return dialogs.get(0);
    }

    /** The population was merged in as a parameter of the host sample and range-gates the given cells of its parent. */
    static void assertCreated(PopNode pop, Set<String> cellIDs) {
        // Creating a population must also add a sample parameter with the population's name.
        boolean parameter = false;
        for (GParameter p : pop.getSample().getAllParameters()) {
            parameter |= p.getName().equals(pop.getName());
        }
        assertTrue(parameter, "parameter " + pop.getName());
        PopNode parent = parentOf(pop);
        // Events are String rows, and this is the column index of the cell barcode in each row.
        int id = pop.getSample().getColumns().indexOf("CellId");
        int expected = 0;
        // The expected count is the number of parent events whose barcode is in the set, so the
        // population must take every such event, not merely some of them.
        for (String[] event : parent.getEvents()) {
            expected += cellIDs.contains(event[id]) ? 1 : 0;
        }
        // Guards against a vacuous pass in which both counts are 0.
        assertTrue(expected > 0);
        assertEquals(expected, pop.getCount());
        Set<String> gated = new HashSet<>();
        pop.getEvents().forEach(event -> gated.add(event[id]));
        // Together with the count check, this means the population holds exactly the parent's
        // events for these cells.
        assertTrue(cellIDs.containsAll(gated));
    }

    /**
     * Looks at the root's children first, then at the children of every gate, and fails if the
     * population hangs under none of them.
     */
    static PopNode parentOf(PopNode pop) {
        PopNode root = pop.getSampleNode();
        if (root.getChildren().contains(pop)) {
            return root;
        }
        for (PopNode gate : root.getAllGates()) {
            if (gate.getChildren().contains(pop)) {
                return gate;
            }
        }
        throw new AssertionError("no parent of " + pop.getName());
    }

    static List<PopNode> gates() {
        PopNode root = VDJ_Explorer.getFJSample().getSampleNode();
        List<PopNode> gates = new ArrayList<>(root.getAllGates());
        // The root is added so that removeNew also takes out populations placed straight under it;
        // it is in every earlier list, so newGates never returns it.
        gates.add(root);
        return gates;
    }

    /**
     * Populations present now but not in the given list; removeAll compares by equals, so
     * populations must be the same objects.
     */
    static List<PopNode> newGates(List<PopNode> before) {
        List<PopNode> added = gates();
        added.removeAll(before);
        return added;
    }

    /**
     * Requires exactly one new population, and prints the new ones in the failure message.
     */
    static PopNode onlyNew(List<PopNode> before) {
        List<PopNode> added = newGates(before);
        assertEquals(1, added.size(), added.toString());
        return added.get(0);
    }

    /** Takes the test's populations out of the host sample again, so other tests see the example's populations. */
    static void removeNew(List<PopNode> before) {
        // A new population is removed from the children of every node, so the code needs no
        // knowledge of which node is its parent.
        for (PopNode pop : newGates(before)) {
            for (PopNode gate : gates()) {
                gate.getChildren().remove(pop);
            }
        }
    }
}
