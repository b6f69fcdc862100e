package renlelio;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.JFXRadioButton;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * Shows a radio button, the item's color picker when the item is on, and sample, parent and name
 * buttons. Despite T, items must be ColorListCell, or updateItem throws ClassCastException.
 */
public class JFXColorListCell<T> extends ListCell<T> {

    /**
     * *************************************************************************
     *
     *
     *
     * Static cell factories
     *
     *
     *
     **************************************************************************
     */
    /**
     * Convenience method for creating a {@link JFXColorListCell} {@link ListCell} implementation,
     * using a default cell factory functionality whereby the property to represent the state of
     * the {@link JFXRadioButton} is provided by the property referenced in the
     * {@code getSelectedProperty} function.
     *
     * @param getSelectedProperty A {@link Callback} which, given an object of type T, will extract
     * a {@link BooleanProperty} from it that represents whether the {@link JFXRadioButton} is selected.
     * @return A {@link ListCell} implementation suitable for use in a {@link ListView}.
     */
    public static <T> Callback<ListView<T>, ListCell<T>> forListView(final Callback<T, ObservableValue<Boolean>> getSelectedProperty) {
	return forListView(getSelectedProperty, JFXCellUtils.<T> defaultStringConverter());
    }

    /**
     * Convenience method for creating a {@link JFXColorListCell} {@link ListCell} implementation,
     * using a default cell factory functionality whereby the property to represent the state of
     * the {@link JFXRadioButton} is provided by the property referenced in the
     * {@code getSelectedProperty} function.
     *
     * @param getSelectedProperty A {@link Callback} which, given an object of type T, will extract
     * a {@link BooleanProperty} from it that represents whether the {@link JFXRadioButton} is selected.
     * @param converter A {@link StringConverter} for the object type T, stored on the cell.
     * @return A {@link ListCell} implementation suitable for use in a {@link ListView}.
     */
    public static <T> Callback<ListView<T>, ListCell<T>> forListView(final Callback<T, ObservableValue<Boolean>> getSelectedProperty,
	    final StringConverter<T> converter) {
	// Every cell the factory builds shares the same callback and converter.
	return list -> new JFXColorListCell<T>(getSelectedProperty, converter);
    }

    /**
     * *************************************************************************
     *
     *
     *
     * Fields
     *
     *
     *
     **************************************************************************
     */
    private ObservableValue<Boolean> booleanProperty;
    /**
     * Child order is the radio button, then the picker when shown, then sample, parent and name.
     * The picker is always at index 1.
     */
    HBox cell = new HBox();
    JFXButton sample = new JFXButton("Not_Assigned");
    JFXButton parent = new JFXButton("Not_Assigned");
    JFXButton popName = new JFXButton("Not_Assigned");

    private JFXRadioButton radioButton;
    private JFXColorPickerSquare colorPicker;

    /**
     * *************************************************************************
     *
     *
     *
     * Constructors
     *
     *
     *
     **************************************************************************
     */
    public JFXColorListCell() {
	// A cell built without a callback throws on its first non-empty item unless a callback is set
	// before then.
	this(null);
    }

    public JFXColorListCell(final Callback<T, ObservableValue<Boolean>> getSelectedProperty) {
	this(getSelectedProperty, JFXCellUtils.<T> defaultStringConverter());
    }

    public JFXColorListCell(final Callback<T, ObservableValue<Boolean>> getSelectedProperty,
	    final StringConverter<T> converter) {
	// Reuses the check box list cell style class so its CSS rules apply.
	this.getStyleClass().add("check-box-list-cell");

	this.setSelectedStateCallback(getSelectedProperty);
	this.setConverter(converter);
	
	// Three columns of 200 make up the 600 preferred row width.
	cell.setPrefWidth(600.0);
	
	sample.setPrefWidth(200.0);
	parent.setPrefWidth(200.0);
	popName.setPrefWidth(200.0);
	// The name buttons let clicks through to the row, so a double click on them toggles it.
	sample.setMouseTransparent(true);
	parent.setMouseTransparent(true);
	popName.setMouseTransparent(true);
	radioButton = new JFXRadioButton();
	radioButton.setUnSelectedColor(Color.LIGHTSLATEGREY);

	cell.getChildren().setAll(radioButton, sample, parent, popName);
	
	setAlignment(Pos.CENTER_LEFT);
	setContentDisplay(ContentDisplay.LEFT);
	// The graphic is only set by updateItem.
	setGraphic(null);
    }

    /*
	 * ****************************************************************************
	 * 
	 * Properties
	 * 
	 ****************************************************************************
     */
    // --- converter
    private final ObjectProperty<StringConverter<T>> converter = new SimpleObjectProperty<>(this, "converter");

    public final ObjectProperty<StringConverter<T>> converterProperty() {
	return converter;
    }

    public final void setConverter(StringConverter<T> value) {
	converterProperty().set(value);
    }

    public final StringConverter<T> getConverter() {
	return converterProperty().get();
    }
    // --- converter

    // --- selectedStateCallback
    private final ObjectProperty<Callback<T, ObservableValue<Boolean>>> selectedStateCallback = 
            new SimpleObjectProperty<>(this, "selectedStateCallback");

    public final ObjectProperty<Callback<T, ObservableValue<Boolean>>> selectedStateCallbackProperty() {
	return selectedStateCallback;
    }

    public final void setSelectedStateCallback(Callback<T, ObservableValue<Boolean>> value) {
	selectedStateCallbackProperty().set(value);
    }

    public final Callback<T, ObservableValue<Boolean>> getSelectedStateCallback() {
	return selectedStateCallbackProperty().get();
    }// --- selectedStateCallback

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateItem(T item, boolean empty) {
	super.updateItem(item, empty);
	if (!empty) {
	    Callback<T, ObservableValue<Boolean>> callback = getSelectedStateCallback();

	    if (callback == null) {
		// A callback is required for every non-empty item.
		throw new NullPointerException(
			"The JFXCheckBoxListCell selectedStateCallbackProperty can not be null");
	    }

	    ColorListCell itemCLC = (ColorListCell) item;
	    String sampleName = itemCLC.getSample();
	    String parentName = itemCLC.getParent();
	    String name = itemCLC.getName();

	    sample.setText(sampleName);
	    parent.setText(parentName);
	    popName.setText(name);
	    colorPicker = itemCLC.getColorPicker();
	    // The radio button's selected color follows the item's current picker color.
	    radioButton.setSelectedColor(colorPicker.getValue());

	    // Cells are reused, so a picker left from an earlier item has to be removed as well.
	    if (!itemCLC.isOn()) {
                System.out.println("Set off");
		JFXColorPickerSquare rem = null;
		for (Node node : cell.getChildren()) {
		    if (node instanceof JFXColorPickerSquare) {
			rem = (JFXColorPickerSquare) node;
                        System.out.println("Found colorpicker ");
			break;
		    }
		}
		if (rem != null) {
		    // A picker is only ever inserted at index 1, so finding one means index 1 holds it.
		    cell.getChildren().remove(1);
		}

		if (cell.getChildren().contains(colorPicker)) {
		    cell.getChildren().remove(colorPicker);
		}

	    } else {

		// The picker belongs to the item, so its handler is replaced each time to update the radio
		// button of the cell now showing it.
		colorPicker.setOnAction(event -> {
		    Color color = ((JFXColorPickerSquare) event.getSource()).getValue();
		    radioButton.setSelectedColor(color);
		});

		if (!cell.getChildren().contains(colorPicker)) {
		    // A picker left from an earlier item that was on is replaced, not kept beside this one.
		    cell.getChildren().removeIf(node -> node instanceof JFXColorPickerSquare);
		    cell.getChildren().add(1, colorPicker);
		    // toBack moves a node to the start of the child list. Moving the picker first and then
		    // the radio button leaves them at indexes 1 and 0.
		    colorPicker.toBack();
		    radioButton.toBack();
		}

	    }

	    setGraphic(cell);
	    setText(null);

	    // uninstall bindings
	    if (booleanProperty != null) {
		// The previous item's property is unbound first so the reused radio button stops writing
		// to it.
		radioButton.selectedProperty().unbindBidirectional((BooleanProperty) booleanProperty);
	    }

	    // install new bindings.
	    booleanProperty = callback.call(item);
	    // The callback must return a BooleanProperty or null. Any other value fails the cast.
	    if (booleanProperty != null) {
		radioButton.selectedProperty().bindBidirectional((BooleanProperty) booleanProperty);
	    }

	} else {
	    // Empty rows show nothing. The last item's binding stays until the next non-empty update.
	    setGraphic(null);
	    setText(null);
	}
    }
}
