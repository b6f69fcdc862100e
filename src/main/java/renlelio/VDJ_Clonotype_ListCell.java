package renlelio;

import com.jfoenix.controls.JFXButton;

import raldaLor.DialogLauncher;
import raldaLor.VDJ_Main_Controller;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * VDJ Clonotype List Cell used to construct custom displays of VDJ_Clonotype objects,
 * showing the attributes of chain A and chain B as rows of buttons
 * together with the number of cell IDs of the clonotype.
 */

public class VDJ_Clonotype_ListCell extends ListCell<VDJ_Clonotype> 
{

    /**
     * VARIABLES
     * <p>
     * Chain A attributes are shown in cell box A,
     * chain B attributes in cell box B
     */
    private final JFXButton heavyChain = new JFXButton("Not_Assigned");
    private final JFXButton sequenceA = new JFXButton("Not_Assigned");
    private final JFXButton variableA = new JFXButton("Variable");
    /**
     * Chain A has no diversity gene, so this button stays blank and its click sets no filter.
     */
    private final JFXButton diversityA = new JFXButton("");
    private final JFXButton joiningA = new JFXButton("Joining");
    private final JFXButton constantA = new JFXButton("Constant");
    private final HBox cellBoxA = new HBox(heavyChain, sequenceA, variableA, diversityA, joiningA, constantA);
    private final JFXButton lightChain = new JFXButton("Not_Assigned");
    private final JFXButton sequenceB = new JFXButton("Not_Assigned");
    private final JFXButton variableB = new JFXButton("Variable");
    private final JFXButton diversityB = new JFXButton("Diversity");
    private final JFXButton joiningB = new JFXButton("Joining");
    private final JFXButton constantB = new JFXButton("Constant");
    private final HBox cellBoxB = new HBox(lightChain, sequenceB, variableB, diversityB, joiningB, constantB);
    private final JFXButton totalRowsAll = new JFXButton("0");
    /**
     * Both chain rows stack on the left with the count button beside them; the count is 50 high,
     * the height of two 25-high rows.
     */
    private final VBox cellVBox= new VBox(new HBox(new VBox(cellBoxA, cellBoxB), totalRowsAll));

    /**
     * Used to format items cells,
     *
     */
    private final double cellWidth = 100;
    private final double cellHeight = 25;

    /**
     * Widths of the chain type and count cells
     */
    private final double cellChainWidth = 55;
    private final double cellCountWidth = 50;

    /**
     * Width of the sequence cells
     */
    private final double cellSequenceWidth = 200;

    /**
     * Width of the chain A and B sub rows and height of a row
     */
    private final double subRowWidth = 745;
    /**
     * Width values are in pixels as preferred sizes; subRowWidth is not used.
     */
    private final double rowHeight = 50;

    /**
     * Used to format whole ListCell
     */
    private final double rowWidth = 600;
    private boolean isOn = false;
    private VDJ_Main_Controller controller;

    public VDJ_Clonotype_ListCell(VDJ_Main_Controller controller) 
    {
        // Handlers read controller only on click, so setting it after install still works.
        installButtons();
        installRows();
        installListCell();
        this.controller = controller;
    }


    /**
     * <p>
     * Set height and width for all attributes buttons
     */
    private void installButtons() {
        //CHAIN A
        addAttributes(heavyChain, cellChainWidth, cellHeight);
        addAttributes(sequenceA, cellSequenceWidth, cellHeight);
        addAttributes(variableA, cellWidth, cellHeight);
        addAttributes(diversityA, cellWidth, cellHeight);
        addAttributes(joiningA, cellWidth, cellHeight);
        addAttributes(constantA, cellWidth, cellHeight);

        //CHAIN B
        addAttributes(lightChain, cellChainWidth, cellHeight);
        addAttributes(sequenceB, cellSequenceWidth, cellHeight);
        addAttributes(variableB, cellWidth, cellHeight);
        addAttributes(diversityB, cellWidth, cellHeight);
        addAttributes(joiningB, cellWidth, cellHeight);
        addAttributes(constantB, cellWidth, cellHeight);

        //TOTAL ROWS CELL ID LIST
        addAttributes(totalRowsAll, cellCountWidth, rowHeight);
    }

    /**
     * Add attributes to button
     *
     * @param button
     * @param width
     * @param height
     */
    private void addAttributes(JFXButton button, double width, double height)
    {
        button.setPrefSize(width, height);
        button.setButtonType(JFXButton.ButtonType.FLAT);
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                String filter = button.getText();
                // Case-insensitive compare so clicking the active filter's own text toggles it
                // off.
                boolean match = filter.equalsIgnoreCase(controller.getRepertoireFilter());

                // If the same filter clicked, clear it
                if (match) {
                    controller.clearRepertoirefilter();
                    isOn = false;
                } else {
                    if (!filter.isEmpty()) {
                        controller.setRepertoireFilter(button.getText());
                        isOn = true;
                    }
                }

                event.consume();
                }

        });

        // Double click copies the button text to the clipboard
        button.setOnMouseClicked(mouseEvent -> {
            // A double click also fires the action twice first, so the filter toggles on and off
            // before the copy.
            if(mouseEvent.getClickCount() == 2){

                final ClipboardContent clipboardContent = new ClipboardContent();
                clipboardContent.putString(button.getText());
                Clipboard.getSystemClipboard().setContent(clipboardContent);
                DialogLauncher.showNotificationTrayInfo(button.getText() + " Copied");
                mouseEvent.consume();
            }
        });
    }

    private void installListCell()
    {
        cellVBox.setPrefSize(rowWidth, rowHeight);
    }

    private void installRows()
    {
        rowAttributes(cellBoxA);
        rowAttributes(cellBoxB);
    }

    private void rowAttributes(HBox row)
    {
    }

    /**
     * CHAIN A ATTRIBUTES
     */
    public String getVariableA()
    {
        return variableA.getText();
    }

    public String getJoiningA()
    {
        return joiningA.getText();
    }

    public String getConstantA()
    {
        return constantA.getText();
    }

    /**
     * CHAIN B ATTRIBUTES
     */
    public String getVariableGeneB()
    {
        return variableB.getText();
    }

    public String getDiversityGeneB()
    {
        return diversityB.getText();
    }

    public String getJoiningB()
    {
        return joiningB.getText();
    }

    public String getConstantB()
    {
        return constantB.getText();
    }

    public int getTotalRowsAll()
    {
        // Parses the cell ID count; throws NumberFormatException only if the text was changed to
        // something non-numeric.
        return Integer.parseInt(totalRowsAll.getText());
    }

    public void setController(VDJ_Main_Controller controller) {

        this.controller = controller;
    }

    @Override
    protected void updateItem(VDJ_Clonotype item, boolean empty) {

        // Required by ListCell so its empty and item state stay correct before the graphic is set.
        super.updateItem(item, empty);

        //EMPTY REPERTOIRE
        if (item == null || empty)
        {
            // Removes the graphic so a reused cell shows no stale clonotype.
            setGraphic(null);
        }

        //FULL REPERTOIRE
        else
        {
            //ASSIGN CORRECT CHAIN
            String heavyChainType = item.heavyChain();
            System.err.println(heavyChainType);
            heavyChain.setText(heavyChainType);
            sequenceA.setText(item.getSequenceA());
            // Tooltips are rebuilt on every update because the cell is reused for other items.
            sequenceA.setTooltip(new Tooltip("Barcodes :: " + item.totalRowsA()));

            variableA.setText(item.variableA());
            joiningA.setText(item.joiningA());
            constantA.setText(item.constantA());

            //ASSIGN CORRECT CHAIN
            String lightChainType = item.lightChain();
            System.err.println(lightChainType);
            lightChain.setText(lightChainType);
            sequenceB.setText(item.getSequenceB());
            sequenceB.setTooltip(new Tooltip("Barcodes :: " + item.totalRowsB()));

            variableB.setText(item.variableB());
            diversityB.setText(item.diversityB());
            joiningB.setText(item.joiningB());
            constantB.setText(item.constantB());

            // Shows distinct-per-population cell ID count, not totalRowsAll.
            totalRowsAll.setText(item.getCellIDsCount() + "");

            setGraphic(cellVBox);
        }
    }
}
