/*
 * Holds one imported sample's labels and counts as JavaFX properties: the owning sample, the
 * population, the CSV file name, the mapped rows, the total rows and the cells. Each value has a
 * property getter and a plain value getter, and each count also has a string form that list cells
 * use as button text. Setters either swap in the caller's property object or wrap an int in a new
 * property. addRowCount and addTotalRow instead change the existing property in place.
 */
package renlelio;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class VDJ_Sample {


		/**
		 * These defaults remain only for values that a constructor does not set, so the
		 * three-argument constructor leaves sample and population as Not_Assigned and the cell
		 * count at 0.
		 */
		private SimpleStringProperty owningSample = new SimpleStringProperty("Not_Assigned");
		private SimpleStringProperty owningPopulation = new SimpleStringProperty("Not_Assigned");
		private SimpleStringProperty owningCSVFile = new SimpleStringProperty("Not_Assigned");
		private SimpleIntegerProperty rowCount = new SimpleIntegerProperty(0);
		private SimpleIntegerProperty cellCount = new SimpleIntegerProperty(0);
		private SimpleIntegerProperty totalRows = new SimpleIntegerProperty(0);
		
		/**
		 * The argument order is rows, then totalRows, then cells, which differs from the field
		 * order above; because all three are int, swapping them still compiles.
		 */
		public VDJ_Sample(String sample, String population, String csv, int rows, int totalRows, int cells) {
			
			this.owningSample = new SimpleStringProperty(sample);
			this.owningPopulation = new SimpleStringProperty(population);
			this.owningCSVFile = new SimpleStringProperty(csv);
			this.rowCount = new SimpleIntegerProperty(rows);
			this.totalRows = new SimpleIntegerProperty(totalRows);
			this.cellCount = new SimpleIntegerProperty(cells);
			
		}
		
		public VDJ_Sample(String csv, int rows, int totalRows) {

			
			this.owningCSVFile = new SimpleStringProperty(csv);
			this.rowCount = new SimpleIntegerProperty(rows);
			this.totalRows = new SimpleIntegerProperty(totalRows);
			
		}
		
		public SimpleStringProperty getOwningSample() {
			
			return this.owningSample;
			
		}
		
		public String owningSample() {
			
			return this.owningSample.get();
			
		}
		
		/**
		 * Replaces the property object itself, so listeners or bindings attached to the previous
		 * property keep observing the old one.
		 */
		public void setOwningSample(SimpleStringProperty owningSample) {
			
			this.owningSample = owningSample;
			
		}
		
		public SimpleStringProperty getOwningPopulation() {
			
			return this.owningPopulation;
			
		}
		
		public String owningPopulation() {

			return this.owningPopulation.get();
			
		}
		
		public void setOwningPopulation(SimpleStringProperty owningPopulation) {
			
			this.owningPopulation = owningPopulation;
			
		}
		
		public void setOwningCSVFile(SimpleStringProperty owningCSVFile) {
			
			this.owningCSVFile = owningCSVFile;
			
		}
		
		public String csvFile() {
			
			return this.owningCSVFile.get();
			
		}
		
		public SimpleStringProperty getOwningCSVFile() {
			
			return this.owningCSVFile;
			
		}
		
		public SimpleIntegerProperty getRowCount(){
			
			return this.rowCount;
			
		}
		
		public int rowCount() {
			

			return this.rowCount.get();
			
		}
		
		/**
		 * Concatenating with an empty string turns the count into text, so 42 becomes "42".
		 */
		public String rowCountStr() {
			

			return this.rowCount.get() + "";
			
		}
		
		public void setRowCount(SimpleIntegerProperty rowCount) {
			
			this.rowCount = rowCount;
			
		}
		
		/**
		 * Wraps the value in a fresh property instead of calling set, so existing listeners see no
		 * change; addRowCount, by contrast, updates the current property in place.
		 */
		public void setRowCountInt(int rowCount) {
			
			this.rowCount = new SimpleIntegerProperty(rowCount);
			
		}
		
		public void addRowCount() {
			
			this.rowCount.set(this.rowCount.get() + 1);
			
		}
		
		public SimpleIntegerProperty getTotalRows() {
			

			
			return this.totalRows;
			
		}
		
		
		public int rowTotal() {

			
			return this.totalRows.get();
			
		}
		
		public String rowTotalStr() {

			
			return this.totalRows.get() +"";
			
		}
		
		public void setTotalRows(SimpleIntegerProperty totalRows) {
			
			this.totalRows = totalRows;
			
		}
		
		public void setTotalRowsInt(int totalRows) {
			
			this.totalRows = new SimpleIntegerProperty(totalRows);
			
		}
		
		/**
		 * Adds in place and fires change listeners; a negative add lowers the total, and a sum
		 * past Integer.MAX_VALUE wraps to a negative value.
		 */
		public void addTotalRow(int add) {
	
			this.totalRows.set(this.totalRows.get() + add);
			
		}
		
		public SimpleIntegerProperty getCellCount() {

			
			return this.cellCount;
			
		}
		
		public int cellCount() {

			
			return this.cellCount.get();
			
		}	
		
		public String cellCountStr() {

			
			return this.cellCount.get() +"";
			
		}	
		
		
		public void setCellCount(SimpleIntegerProperty cellCount) {
			
			this.cellCount = cellCount;
			
		}
		
		public void setCellCountInt(int cellCount) {
			
			this.cellCount = new SimpleIntegerProperty(cellCount);
			
		}
		


}
