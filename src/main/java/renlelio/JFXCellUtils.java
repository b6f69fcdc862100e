package renlelio;

import javafx.util.StringConverter;

/**
 * Helpers shared by the list cells.
 */
public class JFXCellUtils {

    private JFXCellUtils() {
    }

    /**
     * Shows an item through its toString, and an empty string for null. Text is turned back into
     * an item by a cast, so it only works for String items.
     */
    @SuppressWarnings("unchecked")
    public static <T> StringConverter<T> defaultStringConverter() {
	return new StringConverter<T>() {
	    @Override
	    public String toString(T item) {
		return item == null ? "" : item.toString();
	    }

	    @Override
	    public T fromString(String string) {
		// The cast is unchecked. For a non-String T nothing fails here; the failure comes later,
		// where the value is used as a T.
		return (T) string;
	    }
	};
    }
}
