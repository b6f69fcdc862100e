/*
 * JavaFX application class whose start and main methods do nothing with their stage or arguments.
 */
package synorex;

import javafx.application.Application;
import javafx.stage.Stage;

public class NewFXMain extends Application{

	@Override
	public void start(Stage primaryStage) {
		
		
		
	}
	
	
	
	public static void main(String[] args) {
		

	}
		

}
