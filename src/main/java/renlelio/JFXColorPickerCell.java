/*
 * Renders a ColorListCell as a raised button labelled with the population name. When the item is
 * on, the item's own colour picker is added beside the button and the icon shows a check. The cell
 * keeps one picker reference, replaces it with each on item's picker, and always removes the
 * previous one from the box first.
 */
package renlelio;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXColorPickerSquare;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

public class JFXColorPickerCell extends ListCell<ColorListCell> {

    private final HBox cellBox;

    private final JFXButton population = new JFXButton("Not_Assigned");
    /**
     * A placeholder only: the box never shows it, and it is replaced by the first on item's
     * picker.
     */
    private JFXColorPickerSquare colorPicker = new JFXColorPickerSquare(Color.LIGHTSEAGREEN);

    FontAwesomeIconView clearIcon = new FontAwesomeIconView(FontAwesomeIcon.PLUS_SQUARE);

    FontAwesomeIconView checkedIcon = new FontAwesomeIconView(FontAwesomeIcon.CHECK_SQUARE);

    private final double cellWidth = 300.0;
    private final double cellHeight = 75.0;

    public JFXColorPickerCell() {

        population.setGraphic(clearIcon);
        cellBox = new HBox(population);
        cellBox.setSpacing(0.0);

        population.setGraphic(clearIcon);

        population.setButtonType(JFXButton.ButtonType.RAISED);


    }

    /**
     * Reads the button text, which is "Not_Assigned" until an item has been shown.
     */
    public String getPopulation() {
        return population.getText();
    }

    @Override
    protected void updateItem(ColorListCell item, boolean empty) {
        super.updateItem(item, empty);
        try {
            if (item != null && !empty) {

                population.setText(item.getName());

                // Removing the old picker first keeps at most one picker in the box. Because a
                // node can have only one parent, adding the item's picker here also takes it out
                // of any other cell showing it.
                if (item.isOn()) {
                    // drop the picker of a previously shown item before showing this one
                    cellBox.getChildren().remove(colorPicker);
                    colorPicker = item.getColorPicker();
                   
                    cellBox.getChildren().add(colorPicker);
                    population.setGraphic(checkedIcon);
                } else {
                    // colorPicker still points at the last on item's picker, so this removes that
                    // picker if it is still in the box.
                    cellBox.getChildren().remove(colorPicker);
                    population.setGraphic(clearIcon);
                }

                setGraphic(cellBox);

            } else {
                // Empty rows show no graphic. The catch below swallows any failure, leaving the
                // previously set graphic.
                setGraphic(null);
            }
        } catch (Exception e) {
            
        }
    }
}
