/*
 * Keeps the settings for a run: a selected colour held in both AWT and JavaFX form, a
 * per-population colour map, a random four-character run name, parsing filter flags and a
 * clonotype threshold. It extends RecursiveTreeObject so instances can sit in a JFoenix tree
 * table. It implements Externalizable so that only the colour's four float components pass through
 * a stream. readExternal rebuilds both colour objects from those floats, and every other field
 * keeps its initial value after reading.
 */
package renlelio;

import com.jfoenix.controls.JFXColorPickerSquare;
import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import galvebex.JFX_Utilities;

public final class VDJ_Settings extends RecursiveTreeObject<VDJ_Settings> 
implements Externalizable{

	/**
	 * Components range from 0 to 1, and the defaults give blue at 0.8 opacity; both colour objects
	 * below are built from these values at construction, so they start equal.
	 */
	private float red=0;
	private float green=0;
	private float blue=1;
	private float alpha=0.8f;
	
	private java.awt.Color selectedColor = new java.awt.Color(red, green, blue, alpha);
	private javafx.scene.paint.Color selectedSceneColor = new javafx.scene.paint.Color(red, green, blue, alpha);
	private ObservableMap<String, JFXColorPickerSquare> popColorMap;
	
	private String runName = JFX_Utilities.getRandomString(4);
	private boolean parsingHighConfidence=true;
	private boolean parsingFullLength=true;
	private boolean parsingIsCell=true;
	private boolean parsingIsProductive=true;
	private boolean parsing = true; 
	private boolean getRootNodeOnly = true;
	
	private int clonotypeThreshold=10;
	
	
	public void setParsing(boolean parsing) {
		
		this.parsing = parsing;
		
	}
	
	public boolean getParsing() {
		
		return this.parsing;
	}
	
	public void setPopColorMap(ObservableMap<String, JFXColorPickerSquare> popColorMap) {
		
		this.popColorMap = popColorMap;
		
	}
	
	/**
	 * Replaces the square only for a population already in the map, so unknown names are ignored;
	 * setPopColorMap must run first, or the map is null.
	 */
	public void updatePopColor(String population, javafx.scene.paint.Color color) {
		
		if(this.popColorMap.containsKey(population)) {
			
			this.popColorMap.put(population, new JFXColorPickerSquare(color));
			
		}
		
		
	}
	
	public ObservableMap<String, JFXColorPickerSquare> getPopColorMap(){
		
		return this.popColorMap;
		
	}
	
	public void setParsingIsCell(boolean parsingIsCell) {
		
		this.parsingIsCell=parsingIsCell;
		
	}
	
	public boolean getParsingIsCell() {
		
		return this.parsingIsCell;
		
	}

	public void setParsingFullLength(boolean parsingFullLength) {
		
		this.parsingFullLength=parsingFullLength;
		
	}
	
	public boolean getParsingFullLength() {
		
		return this.parsingFullLength;
		
	}
	
	public boolean getParsingHighConfidence() {
		
		return this.parsingHighConfidence;
		
	}
	
	public void setParsingHighConfidence(boolean parsingHighConfidence) {
		
		this.parsingHighConfidence=parsingHighConfidence;
		
	}
	
	public void setParsingIsProductive(boolean parsingIsProductive) {
		
		this.parsingIsProductive=parsingIsProductive;
		
	}
	
	public boolean getParsingIsProductive() {
		
		return this.parsingIsProductive ;
		
	}
	
	public java.awt.Color getSelectedColor() {
		
		
		return this.selectedColor;
		
	}
	
	public javafx.scene.paint.Color getSelectedSceneColor() {
		
		return this.selectedSceneColor;
		
	}
	
	/**
	 * Changes only the AWT colour, leaving the scene colour and the float fields that
	 * writeExternal saves as they were; the four-float overload keeps all three in step.
	 */
	public void setSelectedColor(java.awt.Color selectedColor) {
		
		this.selectedColor=selectedColor;
		
	}
	
	public void setSelectedSceneColor(javafx.scene.paint.Color selectedSceneColor) {
		
		this.selectedSceneColor=selectedSceneColor;
		
	}
	
	
	public void setSelectedColors(HashMap<String, javafx.scene.paint.Color> colorMap) {
		
		
	}
	
	/**
	 * Builds a new list of ten colours on every call, so a caller can change it without affecting
	 * later calls.
	 */
	public ObservableList<javafx.scene.paint.Color> getDefaultColors(){
		
		ObservableList<javafx.scene.paint.Color> colors = FXCollections.observableArrayList();
		
		colors.add(javafx.scene.paint.Color.LIGHTGREEN);
		colors.add(javafx.scene.paint.Color.SKYBLUE);
		colors.add(javafx.scene.paint.Color.BLUEVIOLET);
		colors.add(javafx.scene.paint.Color.LIGHTCORAL);
		colors.add(javafx.scene.paint.Color.LIGHTSALMON);
		colors.add(javafx.scene.paint.Color.web("#FFEE58"));
		colors.add(javafx.scene.paint.Color.LIGHTSLATEGREY);
		colors.add(javafx.scene.paint.Color.LIGHTGREEN);
		colors.add(javafx.scene.paint.Color.LIGHTSLATEGREY);
		colors.add(javafx.scene.paint.Color.LIGHTCYAN);
		
		return colors;
		
	}
	
	/**
	 * Both colour constructors reject components outside 0 to 1 with IllegalArgumentException.
	 * Because the fields are assigned first, such input changes the floats while the colours keep
	 * their old values.
	 */
	public void setSelectedColor(float red, float green, float blue, float alpha) {
		
		this.red=red;
		this.green=green;
		this.blue=blue;
		this.alpha =alpha;
		
		
		this.selectedSceneColor = new javafx.scene.paint.Color(this.red,this.green,this.blue,this.alpha);
		this.selectedColor = new java.awt.Color(red, green, blue, alpha);
		
	}
	
	public void setRunName(String runName) {
		
		this.runName = runName;
		
	}
	
	public String getRunName() {
		
		
		return this.runName;
		
	}
	
	public boolean getRootNodeOnly() {
		
		
		return getRootNodeOnly;
		
	}
	
	public void setRoodNodeOnly(boolean rootNode) {
		
		this.getRootNodeOnly=rootNode;
		
	}
	
	public int getClonotypeThreshold() {
		
		
		return this.clonotypeThreshold;
		
	}
	
	public void setClonotypeThreshold(int threshold) {
		
		this.clonotypeThreshold=threshold;
		
	}
	
	

	@Override
	public ObservableList<VDJ_Settings> getChildren() {
		return super.getChildren();
	}
	

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		
		out.writeFloat(red);
		out.writeFloat(green);
		out.writeFloat(blue);
		out.writeFloat(alpha);
		
	}
	

	/**
	 * Deserialisation goes through the implicit public no-argument constructor, so field
	 * initialisers run first and runName gets a new random value.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		
		this.red=in.readFloat();
		this.green=in.readFloat();
		this.blue=in.readFloat();
		this.alpha=in.readFloat();
		
		// Rebuilding through the four-float setter keeps the AWT and scene colours consistent with
		// the restored floats.
		setSelectedColor(this.red,this.green,this.blue,this.alpha);
		
		
	}
	
	
	
}
