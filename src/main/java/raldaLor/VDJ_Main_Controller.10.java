package raldaLor;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextField;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

import renlelio.ColorListCell;
import renlelio.VDJ_Cell;
import renlelio.VDJ_Clonotype;
import renlelio.VDJ_Settings;

public class VDJ_Main_Controller implements Initializable {

	@FXML
	private AnchorPane root;
	@FXML
	private JFXListView<ColorListCell> populationsTableView;
	@FXML
	private JFXComboBox<String> graphTypesList;
	@FXML
	private Pane repertoireClonotypeTablePane;
	@FXML
	private JFXButton repertoireGraph_Title;
	@FXML
	private HBox populationsActionsHBox;
	@FXML
	private Pane repertoireChart_Pane;
	@FXML
	private JFXTextField repertoireTableFilter;
	@FXML
	private JFXComboBox<String> comparisonChartList;

	VDJ_Settings settings = null;

	boolean dataLoaded = false;
	boolean repertoireShowingMetadataTableView = true;    // to differentiate between metadata tableview or clonotype listview

	private JFXListView<VDJ_Clonotype> repertoireListView;
	private TableView<VDJ_Cell> repertoireTableView;

	/**
	 * Builds and shows a modal dialog for saving the comparison graph, offering a file save, a
	 * layout save, or cancel. Each call creates a new overlay pane on root.
	 */
	private void comparison_showSaveImage() {
		StackPane stackPaneDialog = new StackPane();
		JFXDialogLayout content = new JFXDialogLayout();
		content.setHeading(new Text("Save VDJ Graph"));
		content.setBody(new Text("Add graph to a layout in SeqGeq or save as PNG?"));

		JFXButton dialogSaveImageButton = new JFXButton("To File");
		JFXButton dialogSaveLayoutButton = new JFXButton("To Layout");
		JFXButton cancelExitButton = new JFXButton("Cancel");

		dialogSaveImageButton.setButtonType(JFXButton.ButtonType.RAISED);
		cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
		dialogSaveLayoutButton.setButtonType(JFXButton.ButtonType.RAISED);

		final JFXDialog dialog = new JFXDialog(stackPaneDialog,
				content, JFXDialog.DialogTransition.CENTER);

		dialogSaveImageButton.setOnAction(event -> {
			// The overlay stays in root after the dialog closes, so it is hidden and disabled
			// first to keep it from covering or catching input.
			stackPaneDialog.setVisible(false);
			stackPaneDialog.setDisable(true);
			dialog.close();
			// The dialog is closed before the save starts, so any later window or dialog opened by
			// the save is not stacked under this one.
			comparison_saveCharts();
			event.consume();
		});

		dialogSaveLayoutButton.setOnAction(event -> {
			stackPaneDialog.setVisible(false);
			stackPaneDialog.setDisable(true);
			dialog.close();
			comparison_toLayoutCharts();
			event.consume();
		});

		cancelExitButton.setOnAction(event -> {
			stackPaneDialog.setVisible(false);
			stackPaneDialog.setDisable(true);
			dialog.close();
			event.consume();
		});
		dialogSaveImageButton.setDefaultButton(true);
		// Clicks on empty areas of this overlay pass through to the controls beneath it instead of
		// being caught by its bounds.
		stackPaneDialog.setPickOnBounds(false);
		content.setActions(dialogSaveImageButton, dialogSaveLayoutButton, cancelExitButton);
		dialogSaveLayoutButton.setDefaultButton(true);

		stackPaneDialog.setPrefHeight(747.0);
		stackPaneDialog.setPrefWidth(1244.0);
		// The dialog is shown inside this new overlay pane, so the pane must be attached to root
		// before show() is called.
		root.getChildren().addAll(stackPaneDialog);
		dialog.show();
	}

	/**
	 * Builds and shows a dialog for exporting the graph data as CSV. Each call adds a new overlay
	 * pane to root.
	 */
	private void comparison_showExportData() {
		StackPane stackPaneDialog = new StackPane();
		JFXDialogLayout content = new JFXDialogLayout();
		content.setHeading(new Text("Save Graph Data"));
		content.setBody(new Text("Save current data in Graph as CSV."));

		final JFXDialog dialog = new JFXDialog(stackPaneDialog,
				content, JFXDialog.DialogTransition.CENTER);
		JFXButton dialogSaveImageButton = new JFXButton("Save");
		JFXButton cancelExitButton = new JFXButton("Cancel");
		dialogSaveImageButton.setButtonType(JFXButton.ButtonType.RAISED);
		cancelExitButton.setButtonType(JFXButton.ButtonType.RAISED);
		dialogSaveImageButton.setOnAction(event -> {
			stackPaneDialog.setVisible(false);
			stackPaneDialog.setDisable(true);
			dialog.close();
			event.consume();
		});
		cancelExitButton.setOnAction(event -> {
			stackPaneDialog.setVisible(false);
			stackPaneDialog.setDisable(true);
			dialog.close();
			event.consume();
		});
		dialogSaveImageButton.setDefaultButton(true);
		stackPaneDialog.setPickOnBounds(false);
		content.setActions(cancelExitButton, dialogSaveImageButton);
		dialogSaveImageButton.setDefaultButton(true);
		stackPaneDialog.setPrefHeight(747.0);
		stackPaneDialog.setPrefWidth(1244.0);
		root.getChildren().addAll(stackPaneDialog);
		dialog.show();
	}
}
