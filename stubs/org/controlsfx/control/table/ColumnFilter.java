// Replacement for org.controlsfx.control.table.ColumnFilter: the distinct values of one table
// column, each selected or not, and the column's filter panel (its context menu).
package org.controlsfx.control.table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;

public final class ColumnFilter<T, R> {

    private final JFXTableFilter<T> tableFilter;
    private final TableColumn<T, R> tableColumn;
    private final Map<R, BooleanProperty> values = new LinkedHashMap<>();
    private final FilterPanel<T, R> filterPanel;

    ColumnFilter(JFXTableFilter<T> tableFilter, TableColumn<T, R> tableColumn) {
        this.tableFilter = tableFilter;
        this.tableColumn = tableColumn;
        Set<R> seen = new LinkedHashSet<>();
        for (T item : tableFilter.getAllItems()) {
            seen.add(valueOf(item));
        }
        List<R> distinct = new ArrayList<>(seen);
        distinct.sort(Comparator.comparing(ColumnFilter::text));
        for (R value : distinct) {
            values.put(value, new SimpleBooleanProperty(true));
        }
        this.filterPanel = new FilterPanel<>(this);
        tableColumn.setContextMenu(filterPanel.getContextMenu());
    }

    public TableColumn<T, R> getTableColumn() {
        return tableColumn;
    }

    public FilterPanel<T, R> getFilterPanel() {
        return filterPanel;
    }

    /** True when some value of this column is unselected, that is when the column filters rows. */
    public boolean hasUnselections() {
        return values.values().stream().anyMatch(selected -> !selected.get());
    }

    JFXTableFilter<T> getTableFilter() {
        return tableFilter;
    }

    Map<R, BooleanProperty> getValues() {
        return values;
    }

    boolean accepts(T item) {
        BooleanProperty selected = values.get(valueOf(item));
        return selected == null || selected.get();
    }

    private R valueOf(T item) {
        ObservableValue<R> cell = tableColumn.getCellObservableValue(item);
        return cell == null ? null : cell.getValue();
    }

    static String text(Object value) {
        return Objects.toString(value, "");
    }
}
