// Replacement for org.controlsfx.control.table.JFXTableFilter: a column-value filter on a
// TableView. It takes the rows the table holds when it is built; applying a filter puts back in
// the table's own item list only the rows whose value in every column is selected. The item list
// itself stays the table's, so a caller can still set new rows and build a new filter for them.
package org.controlsfx.control.table;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public final class JFXTableFilter<T> {

    private final TableView<T> tableView;
    private final List<T> allItems;
    private final ObservableList<ColumnFilter<T, ?>> columnFilters = FXCollections.observableArrayList();

    public JFXTableFilter(TableView<T> tableView) {
        this.tableView = tableView;
        this.allItems = new ArrayList<>(tableView.getItems());
        for (TableColumn<T, ?> column : tableView.getColumns()) {
            columnFilters.add(createColumnFilter(column));
        }
    }

    private <R> ColumnFilter<T, R> createColumnFilter(TableColumn<T, R> column) {
        return new ColumnFilter<>(this, column);
    }

    public ObservableList<ColumnFilter<T, ?>> getColumnFilters() {
        return columnFilters;
    }

    TableView<T> getTableView() {
        return tableView;
    }

    List<T> getAllItems() {
        return allItems;
    }

    /** Shows the rows every column filter accepts, in the table's current sort order. */
    void apply() {
        List<T> shown = new ArrayList<>();
        for (T item : allItems) {
            boolean accepted = true;
            for (ColumnFilter<T, ?> filter : columnFilters) {
                if (!filter.accepts(item)) {
                    accepted = false;
                    break;
                }
            }
            if (accepted) {
                shown.add(item);
            }
        }
        tableView.getItems().setAll(shown);
        tableView.sort();
    }
}
