/*
 * Static helpers for the plugin, none of which keep state of their own. Chain-name checks match
 * exact labels ignoring case and return false for null. List helpers collect barcodes, ownership
 * and populations from VDJ_Cell lists. Workspace lookups go through VDJ_Explorer's static
 * workspace, current population and plugin folder. The rest style and enable JavaFX controls and
 * build random file paths.
 */
package galvebex;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTreeTableColumn;
import com.jfoenix.controls.JFXTreeTableView;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.SampleList;
import com.treestar.flowjo.core.nodes.PopNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import renlelio.VDJ_Cell;

import synorex.VDJ_Explorer;

public class VDJ_Utilities {
    
    //Helper method: takes in a child node and returns the actual parent.
    public static PopNode getRealParent(PopNode pop){
            // When getParentPop() gives null, the node is treated as a direct child of its
            // sample's root node.
            PopNode parentPop = pop.getParentPop();
            //No parent found, fall back to the sample node.
            if(parentPop == null)
                parentPop = pop.getSampleNode();
        return parentPop;
    }
    
        //IsTCR
    public static boolean isTCR(String chain){
        if(chain == null)
            return false;
        return isTRA(chain) || isTRB(chain);
    }
    
        //Is BCR ----------------------------------------------------------------
    public static boolean isBCR(String chain){
        if(chain == null)
            return false;
        return isIGH(chain)|| isLightChainBCR(chain);
    }
    
    /**
     * TRB is grouped with IGK and IGL here, so a TRB chain counts as light.
     */
    public static boolean isLightChain(String chain){
        if(chain == null)
            return false;
        return isTRB(chain) || isLightChainBCR(chain);
    }

    /**
     * TRA is grouped with IGH here, so a TRA chain counts as heavy.
     */
    public static boolean isHeavyChain(String chain){
        if(chain == null)
            return false;
        return isTRA(chain) || isIGH(chain);
    }
    
    public static boolean isLightChainBCR(String chain){
        if(chain == null)
            return false;
        return isIGK(chain)|| isIGL(chain);
    }
    public static boolean isIGK(String chain){
        if(chain == null)
            return false;
        return chain.equalsIgnoreCase("IGK");
    }
    public static boolean isIGL(String chain){
            if(chain == null)
            return false;
        return chain.equalsIgnoreCase("IGL");
    }
    public static boolean isIGH(String chain){
           if(chain == null)
            return false;
        return chain.equalsIgnoreCase("IGH");
    }
        
    /**
     * The comparison is exact apart from case, so "tra" matches but "TRA1" or " TRA" does not.
     */
    public static boolean isTRA(String chain){
        if(chain == null)
            return false;
        return chain.equalsIgnoreCase("TRA");
    }
    public static boolean isTRB(String chain){
        if(chain == null)
            return false;
        return chain.equalsIgnoreCase("TRB");
    }
    //----------------------------------------------------------------------
    
    //Returns true if the string is a non_assigned VDJ chain
    public static boolean isVDJ_NOT_ASSIGNED(String string){
        if(string == null)
            return false;
        return string.equalsIgnoreCase("Not_Assigned");
    }
     /**
      * Matches "None" ignoring case, and null gives false.
      */
     public static boolean isVDJ_10X_NONE(String string){
        if(string == null)
            return false;
        return string.equalsIgnoreCase("None");
    }
    
    //TODO is this redundant from VDJ_Explorer?
    public static List<String> geAllCellIDs(ObservableList<VDJ_Cell> cellList ){
        List<String> cellIDs = new ArrayList<>();
        // Keeps one entry per cell in list order, duplicates included, unlike getCellIDs.
        cellList.forEach((vDJ_Cell) -> {
            cellIDs.add(vDJ_Cell.barcodeID());
        });
        return cellIDs;
    }
    
    //owned as a T_cell of a defined population
    public static int getOwned(ObservableList<VDJ_Cell> cellList){
        int owned=0;
        // Counts cells whose owned() is true, and an empty list gives 0.
        for(VDJ_Cell vDJ_Cell :cellList){
            if (vDJ_Cell.owned())
                owned++;
        }
        return owned;
    }
    
    //owned as a T_cell of a defined population
    public static boolean getIsOwned(ObservableList<VDJ_Cell> cellList){   
        // Stops at the first owned cell, and an empty list gives false.
        return cellList.stream().anyMatch((vDJ_Cell) -> (vDJ_Cell.owned()));
    }
    
    public static List<String> getCellIDs(ObservableList<VDJ_Cell> cellList, String population){
        //We want only cells within the owning population
        List<String> cellIDs = new ArrayList<>();
        cellList.forEach((vDJ_Cell) -> {
            // The population name is matched ignoring case, and a barcode seen twice is added
            // once, keeping first-seen order.
            if(vDJ_Cell.owningPopulation().equalsIgnoreCase(population)){
                //Did we already get this one?
                if(!cellIDs.contains(vDJ_Cell.barcodeID()))
                    cellIDs.add(vDJ_Cell.barcodeID());
            }
        });
        return cellIDs;
    }
    
    //Counts the cells in the list
    public static int getCellCount(ObservableList<VDJ_Cell> cellList){
        // Maps each cell to 1 and sums them, so a list of three cells gives 0+1+1+1 = 3.
        return cellList.stream().map((_item) -> 1).reduce(0, Integer::sum);
    }
    
    //Get the sample list from the current workspace
    public static SampleList getSampleList(){
        // The result reflects whichever workspace VDJ_Explorer holds when this is called.
        return VDJ_Explorer.getWorkspace().getSampleMgr().getSamples();
    }
    
    public static List<String> getSamples(){
        List<String> samples = new ArrayList<>();
        SampleList sampleList = getSampleList();
        for (Sample sample : sampleList) {
            samples.add(sample.getName());
        }
        return samples;
    }

    //Acquire a complete list of all populations
    public static List<String> getAllPops(){
    List<String> allPops = new ArrayList<String>();
    SampleList sampleList = getSampleList();
    PopNode pop;
    //Get All populations
        for (Sample sample : sampleList) {
            
            // Gates from every sample are concatenated, and each sample's root node name is added
            // after its gates. A gate name shared by two samples therefore appears twice. Each
            // gate element is cast to PopNode.
            for (Object it : sample.getSampleNode().getAllGates().toArray()) {
                pop = (PopNode) it;
                allPops.add(pop.getName());
            }
            allPops.add(sample.getSampleNode().getName());
        }
        return allPops;
    }
    
    //Get the list of populations that exist on the table
    public static List<String> getPopulations(ObservableList<VDJ_Cell> cellList){
        // Only owned cells add their population, and duplicates are dropped with a case-sensitive
        // contains, unlike the case-insensitive match in getCellIDs.
        List<String> populations = new ArrayList<>();
        cellList.forEach((vDJ_Cell) -> {
            String population =  vDJ_Cell.owningPopulation();
            //Are we using owners
            if(vDJ_Cell.owned())
                if(!populations.contains(population))
                    populations.add(population);
        });
        return populations;
    }
    
    public static void setVisiblePane(StackPane parentSP, BorderPane stepPane){
        // Only Pane children are touched, and BorderPane counts as one. Exactly the children whose
        // id matches stepPane's id, ignoring case, become visible; the other Pane children are
        // hidden.
        parentSP.getChildren().stream().filter((step) -> (step instanceof Pane)).forEachOrdered((step) -> {
            if(!step.getId().equalsIgnoreCase(stepPane.getId())){
                step.setVisible(false);
            }else{
                step.setVisible(true);
            }
        });
    }
        
    //Get all gates under the current population
    public static List<PopNode> getParentChildrens(){
        // Lists the gates beneath the population that VDJ_Explorer currently holds.
        return VDJ_Explorer.getCurrentPop().getAllGates();
    }
    
    //Returns the column that matches what exists in the table
    private int findColumnInTable(JFXTreeTableView table, JFXTreeTableColumn col){
        // Matches by header text ignoring case and returns the first matching index. No match also
        // yields 0, the same as a match in the first column.
        ObservableList<JFXTreeTableColumn> cols = table.getColumns();
        
        for(int i=0; i<cols.size();i++){
            if(cols.get(i).getText().equalsIgnoreCase(col.getText())){
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Each state selects an icon colour and glyph in setButtonIconColor.
     */
    public static enum pluginState{
        RED,
        YELLOW,
        GREEN,
        WHITE
    };
    
    //Sets the icon style of the button for the given state
    public static JFXButton setButtonIconColor(pluginState state, JFXButton button){
        // Styles the button's graphic rather than the button itself, so the button needs a
        // graphic. It returns the same button so calls can be chained. For example, GREEN gives a
        // lightgreen CHECK glyph, and the default branch repeats WHITE.
        switch(state){
            case RED:
            button.getGraphic().setStyle("-fx-font-family:FontAwesome;"
                    + "-fx-fill:RED;"
                    + "-glyph-name:TIMES_CIRCLE;");
            return button;
            case YELLOW:
            button.getGraphic().setStyle("-fx-font-family:FontAwesome;"
                    + "-fx-fill:YELLOW;"
                    + "-glyph-name:EXCLAMATION;");
            return button;
            case GREEN:
            button.getGraphic().setStyle("-fx-font-family:FontAwesome;"
                    + "-fx-fill:lightgreen;"
                    + "-glyph-name:CHECK;");
            return button;
            case WHITE:
            button.getGraphic().setStyle("-fx-font-family:FontAwesome;"
                    + "-fx-fill:WHITE;"
                    + "-glyph-name:CHEVRON_RIGHT;");
           return button;
           default:
            button.getGraphic().setStyle("-fx-font-family:FontAwesome;"
                    + "-fx-fill:WHITE;"
                    + "-glyph-name:CHEVRON_RIGHT;");
          return button;
        }
        
    }
       //Resets the button style and disables it
    public static void resetJFXButton(JFXButton button){
        // setStyle replaces the button's whole inline style, so any earlier inline styling is
        // lost.
        button.setStyle("-fx-background-color:black;");
        button.setDisable(true);
    }

    //Enable a hbox of buttons
    //and disable the button whose text matches skip
    public static void enableHboxButtons(HBox box, JFXButton skip){
        box.getChildren().forEach((butt) -> {
            // Every child is cast to JFXButton. Any button whose label equals skip's text,
            // ignoring case, is disabled and all others are enabled.
            if(((JFXButton)butt).getText().equalsIgnoreCase(skip.getText()))
                butt.setDisable(true);
            else
                butt.setDisable(false);
        });
    }
    //simply enables the box of hboxes
    public static void enableHboxButtons(HBox box){
        box.getChildren().forEach((butt) -> {
            butt.setDisable(false);
        });
    }
    
    //simply disables the box of hboxes
    public static void disableHboxButtons(HBox box){
        box.getChildren().forEach((butt) -> {
            butt.setDisable(true);
        });
    }
    
        //disables the box of hboxes, except skip
    public static void disableHboxButtons(HBox box, JFXButton skip){
        // Compares by equals rather than by text, and leaves skip's disabled state as it was
        // instead of enabling it.
        box.getChildren().forEach((butt) -> {
            if(!butt.equals(skip))
             butt.setDisable(true);
        });
    }

    public static File getRandomFile(){
        // Only builds a path under the plugin folder, named by a four-character string with no
        // extension. Nothing is created on disk.
        return new File(VDJ_Explorer.getPluginFolder(),  JFX_Utilities.getRandomString(4));
    }
    
    public static File getRandomFile(File file){
        return new File(file, JFX_Utilities.getRandomString(4));
    }
    
    public static File getRandomCSVFile(){
        // The name has the form "VDJ_" plus ten characters from getRandomString plus ".csv",
        // placed in the plugin folder.
        return new File(VDJ_Explorer.getPluginFolder(),  "VDJ_"+JFX_Utilities.getRandomString(10)+".csv");
    }
    
    public static Image getVDJIcon(){
        // Loads the icon from the classpath with an absolute resource path, resolved against
        // VDJ_Explorer's class loader.
        return new Image(VDJ_Explorer.class
            .getResourceAsStream("/resources/vdjIcon.png"));
    }
    
    
    
}
