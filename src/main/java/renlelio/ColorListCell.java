/*
 * Holds one population row for colour lists: its sample, parent and population names, an on flag,
 * a dirty flag and a colour picker. All values are JavaFX properties, so list cells can read or
 * bind them. A row is built either from plain values, keeping the supplied picker, or from a
 * PopNode, creating a new picker. Two rows are matched case-insensitively on sample, parent and
 * name, while contains does a case-sensitive substring search.
 */
package renlelio;

import com.jfoenix.controls.JFXColorPickerSquare;
import com.treestar.flowjo.core.nodes.PopNode;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

import galvebex.JFX_Utilities;

public class ColorListCell {

    
    /**
     * Only the population name is shown, so rows from different samples or parents with the same
     * name print identically.
     */
    @Override
    public String toString(){
        return getName();
    }
    
    private final StringProperty sample = new SimpleStringProperty();
    private final StringProperty parent = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final BooleanProperty on = new SimpleBooleanProperty();
    /**
     * Starts false and only setDirty changes it; nothing here resets it.
     */
    private final BooleanProperty dirty = new SimpleBooleanProperty(false);
    private final JFXColorPickerSquare colorPicker;

    public ColorListCell(String sample, String parent, String name, boolean on, JFXColorPickerSquare color ) {
        this.setName(name);
        this.setParent(parent);
        this.setSample(sample);
        this.setOn(on);
        this.colorPicker = color;
    }

    public ColorListCell(PopNode pop, Color color) {
        // Rows built from a PopNode always start off and get their own new picker in the given
        // colour.
        colorPicker = new JFXColorPickerSquare(color);
        this.setSample(pop.getSampleNode().getName());
        this.setParent(getRealParentName(pop));
        this.setName(pop.getName());
        this.setOn(false);
    }

    private String getRealParentName(PopNode pop) {
        return getRealParent(pop).getName();
    }

    private PopNode getRealParent(PopNode pop) {
        PopNode parentPop = pop.getParentPop();
        // A population with no parent pop takes its sample node as parent, so the parent column
        // shows the sample name.
        if (parentPop == null) {
            parentPop = pop.getSampleNode();
        }
        return parentPop;
    }

    /**
     * A null field on this row throws, while a null field on the other row just makes that
     * comparison false.
     */
    public boolean compareListCell(ColorListCell cell) {
        return (this.getSample().equalsIgnoreCase(cell.getSample())
                && this.getParent().equalsIgnoreCase(cell.getParent())
                && this.getName().equalsIgnoreCase(cell.getName()));
    }

    public final StringProperty nameProperty() {
        return this.name;
    }

    public final String getName() {
        return this.nameProperty().get();
    }

    public final String getLongName() {
        // Sample, parent and name are joined through JFX_Utilities.doubleColon in that order.
        return JFX_Utilities.doubleColon(this.getSample(), this.getParent(), this.getName());
    }

    public final void setName(String name) {
        this.nameProperty().set(name);
    }

    public final StringProperty parentProperty() {
        return this.parent;
    }

    public final void setParent(String name) {
        this.parentProperty().set(name);
    }

    public String getParent() {
        return this.parent.get();
    }

    public String getSample() {
        return this.sample.get();
    }

    public final StringProperty sampleProperty() {
        return this.sample;
    }

    public final void setSample(String sample) {
        this.sampleProperty().set(sample);
    }

    public final BooleanProperty onProperty() {
        return this.on;
    }

    public final boolean isOn() {
        return this.onProperty().get();
    }

    public final void setDirty() {
        this.dirty.set(true);
    }

    public final boolean isDirty() {
        return this.dirty.get();
    }

    public final void setOn(boolean on) {
        this.onProperty().set(on);
    }

    public final String getIsOn() {
        return isOn() ? "On" : "Off";
    }

    public JFXColorPickerSquare getColorPicker() {
        return colorPicker;
    }
    
    
    /**
     * The "On"/"Off" label is searched too, so a query of "n" matches every row that is on,
     * whatever its names.
     */
    public boolean contains(String search){
        return this.getName().contains(search)||this.getParent().contains(search)||this.getSample().contains(search)||this.getIsOn().contains(search);
    }

}
