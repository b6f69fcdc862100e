// Replacement for org.controlsfx.control.table.FilterPanel: the context menu of one column filter,
// a list of the column's values to tick with Select All, Unselect All and Apply buttons. Apply
// shows only the rows whose values are ticked.
package org.controlsfx.control.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public final class FilterPanel<T, R> {

    private final ColumnFilter<T, R> columnFilter;
    private final ContextMenu contextMenu = new ContextMenu();
    private final Button applyButton = new Button("Apply");

    FilterPanel(ColumnFilter<T, R> columnFilter) {
        this.columnFilter = columnFilter;
        Map<R, BooleanProperty> values = columnFilter.getValues();

        ListView<R> valueList = new ListView<>(FXCollections.observableArrayList(values.keySet()));
        valueList.setPrefHeight(Math.min(250, 26 * values.size() + 4));
        valueList.setCellFactory(CheckBoxListCell.forListView(values::get, new StringConverter<R>() {
            @Override
            public String toString(R value) {
                return ColumnFilter.text(value);
            }

            @Override
            public R fromString(String string) {
                throw new UnsupportedOperationException();
            }
        }));

        Button selectAll = new Button("Select All");
        selectAll.setOnAction(e -> selectAllValues());
        Button unselectAll = new Button("Unselect All");
        unselectAll.setOnAction(e -> unSelectAllValues());
        applyButton.setOnAction(e -> {
            columnFilter.getTableFilter().apply();
            contextMenu.hide();
        });

        HBox buttons = new HBox(5, selectAll, unselectAll, applyButton);
        VBox box = new VBox(5, valueList, buttons);
        box.setPadding(new Insets(5));
        CustomMenuItem item = new CustomMenuItem(box);
        item.setHideOnClick(false);
        contextMenu.getItems().add(item);
    }

    ContextMenu getContextMenu() {
        return contextMenu;
    }

    /** The selected values as text, in the order the panel lists them. */
    public List<String> getSelections() {
        List<String> selections = new ArrayList<>();
        columnFilter.getValues().forEach((value, selected) -> {
            if (selected.get()) {
                selections.add(ColumnFilter.text(value));
            }
        });
        return selections;
    }

    /**
     * Toggles the column values whose text is that of the given value, as a click on a chart's bar
     * does; when no value is left selected, all are selected again, so the column filters nothing.
     */
    public void selectValue(Object value) {
        String text = ColumnFilter.text(value);
        columnFilter.getValues().forEach((candidate, selected) -> {
            if (ColumnFilter.text(candidate).equals(text)) {
                selected.set(!selected.get());
            }
        });
        if (getSelections().isEmpty()) {
            selectAllValues();
        }
    }

    private void selectAllValues() {
        columnFilter.getValues().values().forEach(selected -> selected.set(true));
    }

    public void unSelectAllValues() {
        columnFilter.getValues().values().forEach(selected -> selected.set(false));
    }

    public void fireApplyButton() {
        applyButton.fire();
    }

    /** Opens the panel below the column's header, or over the table when no header is shown. */
    public void showContextMenu() {
        TableView<T> table = columnFilter.getTableFilter().getTableView();
        Node anchor = table;
        for (Node node : table.lookupAll(".column-header")) {
            if (node instanceof TableColumnHeader
                    && ((TableColumnHeader) node).getTableColumn() == columnFilter.getTableColumn()) {
                anchor = node;
                break;
            }
        }
        if (anchor.getScene() != null) {
            contextMenu.show(anchor, Side.BOTTOM, 0, 0);
        }
    }
}
