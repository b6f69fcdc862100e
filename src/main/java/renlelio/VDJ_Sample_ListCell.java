package renlelio;

import com.jfoenix.controls.JFXButton;

import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

/**
 * Renders a sample in a ListView as a row of three fixed-size buttons that show the CSV file, the
 * mapped row count and the total row count. updateItem copies the sample's values into the
 * buttons' text and installs the shared box as the cell's graphic.
 */
public class VDJ_Sample_ListCell extends ListCell<VDJ_Sample>{
	
	private final HBox cellBox;
	private final JFXButton population;
	private final JFXButton sample;
	private final JFXButton csvFile;
	private final JFXButton mappedRows;
	private final JFXButton totalRows;

	
	private final double cellWidth = 300;
	private final double cellHeight= 75;
	
	public VDJ_Sample_ListCell() {
		
		super();
		
		this.population = new JFXButton("Not_Assigned");
		this.population.setPrefSize(cellWidth, cellHeight);
		
		this.sample = new JFXButton("Not_Assigned");
		this.sample.setPrefSize(cellWidth, cellHeight);
		
		this.mappedRows = new JFXButton("Not_Assigned");
		this.mappedRows.setPrefSize(cellWidth, cellHeight);
		
		this.csvFile = new JFXButton("Not_Assigned");
		this.csvFile.setPrefSize(cellWidth, cellHeight);
		
		this.totalRows = new JFXButton("Not_Assigned");
		this.totalRows.setPrefSize(cellWidth, cellHeight);
		
		// only the file name and row counts are shown in the cell
		this.cellBox = new HBox(csvFile, mappedRows, totalRows);
		this.cellBox.setPrefSize(cellWidth, cellHeight);
		this.cellBox.setSpacing(0);
		
		
	}
	
	
	public String getPopulation() {
		
		return this.population.getText();
	}
	
	public String getSample() {
		
		return this.sample.getText();
	}
	
	/**
	 * Parses the mapped-rows button text, so it throws NumberFormatException until updateItem has
	 * replaced Not_Assigned with a number.
	 */
	public int getRows() {
		
		return Integer.parseInt(this.mappedRows.getText());
	}
	
	/**
	 * Calling super first keeps the cell's item and empty state correct, and null or empty items
	 * clear the graphic so that a reused cell shows nothing stale.
	 */
	@Override
	protected void updateItem(VDJ_Sample sampleClass, boolean empty) {
		
		super.updateItem(sampleClass, empty);
		
		if(sampleClass!=null && !empty) {
			
				
			this.population.setText(sampleClass.owningPopulation());
			this.sample.setText(sampleClass.owningSample());
			this.csvFile.setText(sampleClass.csvFile());
			this.mappedRows.setText(sampleClass.rowCountStr());
			this.totalRows.setText(sampleClass.rowTotalStr());
		    setGraphic(cellBox);
			
		}
		
		else {
			setGraphic(null);
		}
	
	}

}
