/*
 * Static helpers for the plugin: joining text with " :: ", random colours, strings and files,
 * stylesheet lookup, CSV splitting, map sorting, and output to the host application. Stylesheet
 * lookup chains class-loader attempts and falls back to writeAndGetStyleSheet, which copies the
 * resource into the plugin folder. displayPalues reads a CSV through csvtoArrayList and shows it
 * in a Swing table. addImageToLE places image files on a new layout of the sample's workspace, and
 * addGatingML builds one range gate per level into an algorithm result. No method keeps state
 * between calls.
 */
package galvebex;

import com.treestar.flowjo.application.leditor.LEditor;
import com.treestar.flowjo.application.leditor.Layout;
import com.treestar.flowjo.core.Sample;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.paint.Color;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import renlelio.VDJ_Clonotype;

import synorex.VDJ_Explorer;

import org.apache.commons.io.FilenameUtils;

public class JFX_Utilities {

    /**
     * Wraps the single file in a list and uses the defaults of the list overload. With addRows
     * false, maxColumns is not used, so every image goes on one row.
     */
    public static void addImageToLE(File imageFile,Sample samle,String layoutName){
        List<File> imageList=new ArrayList<>();
        imageList.add(imageFile);
        addImageToLE(imageList,samle,layoutName,2,true,false);
    }
    public static void addImageToLE(List<File> imageFile,Sample samle,String layoutName){
        addImageToLE(imageFile, samle,layoutName,2,true,false);
    }
    public static String doubleColon(String pop1, String pop2) {
        return pop1 + " :: " + pop2;
    }
     /**
      * Puts the separator only between items, so ("A","B","C") gives "A :: B :: C", one item gives
      * that item alone, and no items give "".
      */
     public static String doubleColon(String... pop) {
        String str="";
        for(int i=0;i<pop.length;i++){
            str=str+pop[i]; 
            if(i<pop.length-1){
                 str=str+" :: ";
            }
            
        }
        return str;
    }

    public static String doubleColon(String pop1, Number pop2) {
        return pop1 + " :: " + pop2;
    }

    public static String doubleColon(double pop1, double pop2) {
        return pop1 + " :: " + pop2;
    }
    public static String doubleColon(String pop1, double pop2){
        return pop1 + " :: " + pop2;
    }
    /**
     * Each channel is drawn from 0 to 1 with a fresh Random on every call, and the alpha is fixed
     * at 0.8.
     */
    public static Color getJavaSceneRandomColor(){
        Random rand = new Random();
        float red   = rand.nextFloat();
        float green = rand.nextFloat();
        float blue  = rand.nextFloat();
        float alpha=0.8f;
        return new javafx.scene.paint.Color(red, green, blue,alpha);
    }
    /**
     * Picks one of the twelve colours with equal chance; nextInt(min, max) excludes max, so the
     * index runs from 0 to 11.
     */
    public static Color getScenePaletteColor(){
        javafx.scene.paint.Color PETROL_0 = Color.rgb(0, 96, 100);
        javafx.scene.paint.Color PETROL_1 = Color.rgb(0, 151, 167);
        javafx.scene.paint.Color PETROL_2 = Color.rgb(0, 188, 212);
        // PINK
        javafx.scene.paint.Color PINK_0 = Color.rgb(136, 14, 79);
        javafx.scene.paint.Color PINK_1 = Color.rgb(194, 24, 91);
        javafx.scene.paint.Color PINK_2 = Color.rgb(233, 30, 99);
        // YELLOW
        javafx.scene.paint.Color YELLOW_0 = Color.rgb(245, 127, 23);
        javafx.scene.paint.Color YELLOW_1 = Color.rgb(251, 192, 45);
        javafx.scene.paint.Color YELLOW_2 = Color.rgb(255, 235, 59);
        // GREEN
        javafx.scene.paint.Color GREEN_0 = Color.rgb(27, 94, 32);
        javafx.scene.paint.Color GREEN_1 = Color.rgb(56, 142, 60);
        javafx.scene.paint.Color GREEN_2 = Color.rgb(76, 175, 80);
 
        List<javafx.scene.paint.Color> colors = new ArrayList<>();
        colors.add(PETROL_0);
        colors.add(PETROL_1);
        colors.add(PETROL_2);
        
        colors.add(PINK_0);
        colors.add(PINK_1);
        colors.add(PINK_2);
        
        colors.add(YELLOW_0);
        colors.add(YELLOW_1);        
        colors.add(YELLOW_2);
        
        colors.add(GREEN_0);
        colors.add(GREEN_1);
        colors.add(GREEN_2);
        int min=0;
        int max=colors.size();
        
        return colors.get(ThreadLocalRandom.current().nextInt(min, max));
    }
    /**
     * Both ends are included: min 1 and max 3 call nextInt(3) and add 1, which gives 1, 2 or 3.
     * max below min makes the bound non-positive, and nextInt then throws
     * IllegalArgumentException.
     */
    public static int randInt(int min, int max) {
       Random rand=new Random();

    // nextInt is normally exclusive of the top value,
    // so add 1 to make it inclusive
    return rand.nextInt((max - min) + 1) + min;
}
    
/**
 * Tries each way of finding the stylesheet in turn and moves to the next when the lookup throws.
 * It first tries the class loader, then the path after its first "/", then the other class's
 * loader, and last a copy written to the plugin folder. Returns "" for an empty name or when every
 * attempt fails.
 */
public static String getUserAgentStylesheet(String stylesheet) {
    String sheet="";
        if(stylesheet.isEmpty()){
            return "";
        }
        try{
            // getResource returns null for a missing name, so toExternalForm throws and control
            // falls to the next attempt.
            sheet = JFX_Utilities.class.getClassLoader().getResource(stylesheet).toExternalForm();
        }catch(Exception e){
            try{
                // Drops everything up to and including the first "/", so "css/app.css" becomes
                // "app.css". With no "/", indexOf gives -1, the start becomes 0, and the name is
                // unchanged. The shortened name is also used by both later attempts.
                stylesheet=stylesheet.substring(stylesheet.indexOf("/") + 1, (stylesheet.length()));
                sheet = JFX_Utilities.class.getClassLoader().getResource(stylesheet).toExternalForm();
             }catch(Exception ex){
                try{
                 sheet = VDJ_Explorer.class.getClassLoader().getResource(stylesheet).toExternalForm();
              }catch(Exception excep){
                 try{
                      // This attempt returns "" instead of throwing when the resource is absent,
                      // so "" can reach the print and return below without the outer catch.
                      sheet = writeAndGetStyleSheet(stylesheet);
                 }catch(Exception exx){
                    return "";
                 }
               }
            }
        }
                
                System.err.println("Found: "+ sheet);
            return sheet;
        }  

/**
 * Copies a class-path resource into the plugin folder and returns its URL, or "" when the
 * resource is absent. An existing file of that name is reused, and its content is not checked
 * against the resource.
 */
public static String writeAndGetStyleSheet(String file){
      // Only VDJ_Explorer's class loader is searched, whatever class called this method.
      InputStream in = VDJ_Explorer.class.getClassLoader().getResourceAsStream(file);
      if (in == null) {
          return "";
      }
      byte[] buffer = null;
        // The try-with-resources closes the stream. If reading fails, buffer stays null, and the
        // write step below then leaves an empty file of that name.
        try (in) {
            //read file to buff here
            buffer = in.readAllBytes();
        } catch (IOException ex) {
            Logger.getLogger(VDJ_Utilities.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Keeps only the part after the last "/", so the copy goes straight into the plugin folder
        // with no subfolders.
        String fileName = file.substring(file.lastIndexOf("/") + 1, (file.length()));
        File targetFile = new File(VDJ_Explorer.getPluginFolder(), fileName);
        // When the URL for an existing file cannot be built, control goes on to overwrite the file
        // and tries the URL once more.
        if (targetFile.exists()) {
            try {
                return targetFile.toURI().toURL().toExternalForm();
            } catch (MalformedURLException ex) {
                Logger.getLogger(JFX_Utilities.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // FileOutputStream creates or truncates the file. Open and write errors are ignored, so
        // the URL below is still returned even if nothing was written.
        try (OutputStream outStream = new FileOutputStream(targetFile)) {
            if (buffer != null) { //write file to outputstream
                outStream.write(buffer);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        try {
            return targetFile.toURI().toURL().toExternalForm();
        } catch (MalformedURLException e) {
            return null;
        }
}

/**
 * Draws length characters from the 36 capital letters and digits. It uses Random, so the values can
 * be predicted.
 */
public static String getRandomString(int length) {
        // Uses 36 characters, so each position has 36 possible values.
        String SALTCHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "1234567890";
        StringBuilder salt = new StringBuilder();
        Random rnd = new Random();
        while (salt.length() < length) {
            // nextFloat is below 1, so the index stays within 0 to 35. A length of zero or less
            // skips the loop and returns "".
            int index = (int) (rnd.nextFloat() * SALTCHARS.length());
            salt.append(SALTCHARS.charAt(index));
        }
        return salt.toString();

    }

    public static ArrayList<String> csvtoArrayList(String crunchifyCSV) {
        ArrayList<String> crunchifyResult = new ArrayList<String>();

        // check if the String is not null
        if (crunchifyCSV != null) {
            // The pattern also removes spaces around each comma, and String.split drops trailing
            // empty fields, so "a, b,," gives ["a", "b"].
            String[] splitData = crunchifyCSV.split("\\s*,\\s*");
            for (int i = 0; i < splitData.length; i++) {
                if (!(splitData[i] == null) || !(splitData[i].length() == 0)) {
                    crunchifyResult.add(splitData[i].trim());
                }
            }
        }

        return crunchifyResult;
    }

    /**
     * Writes each parameter on its own line with no header and no quoting. It returns false only
     * when the file cannot be opened.
     */
    public static boolean writeParametersToRegressCSV(List<String> parametersRegress, String seuratParam_RunID, File outputFolder) {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new File(outputFolder, "genesToRegress" + seuratParam_RunID + "*.csv"));
        } catch (FileNotFoundException ex) {
            Logger.getLogger(VDJ_Explorer.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (String parameters : parametersRegress) {
            sb.append(parameters);
            sb.append('\n');
        }
        pw.write(sb.toString());
        pw.close();
        System.out.println("Done writing genes to regress");
        return true;
    }

    /**
     * Returns the working folder when the home folder has no Desktop.
     */
    public static File getDesktopFile() {
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (!desktop.exists()) {
            desktop = new File("").getAbsoluteFile();
        }
        return desktop;
    }

    /**
     * The one-argument form uses 6 random characters, and the prefixed form uses 8 after the
     * prefix. Neither checks whether the file already exists.
     */
    public static File getRandomFile(File outputFolder) {
        return new File(outputFolder, JFX_Utilities.getRandomString(6));
    }
    public static File getRandomFile(File outputFolder, String prefix) {
        return new File(outputFolder, prefix+JFX_Utilities.getRandomString(8));
    }

    /**
     * Only IOException is turned into false. The file opens in the system's default application
     * for its type.
     */
    public static boolean openFile(File file) {
        try {
            Desktop.getDesktop().open(file);

        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    public static File checkFileExtension(File selectedFile, String fileExtension) {
        // The extension is compared without regard to case, so "report.CSV" with "csv" is kept as
        // it is. "report" becomes "report.csv", and "report.txt" becomes "report.txt.csv".
        if (!FilenameUtils.getExtension(selectedFile.getName()).equalsIgnoreCase(fileExtension)) {
            selectedFile = new File(selectedFile.toString() + "." + fileExtension);
        }
        return selectedFile;
    }

    public static void addGatingML(SElement fcmlQueryElement, ExternalAlgorithmResults result, int clusters, String parameterName, String gateName) {
        System.out.println("Levels found: " + clusters);
        // The parameter names are only printed. The gates below use parameterName alone.
        List<String> parameters = FJPluginHelper.getParameterNames(fcmlQueryElement);
        System.out.println("Parameters: " + parameters);
        SElement gate = new SElement("gating:Gating-ML");
        // The loop includes clusters, so clusters 3 gives four gates, with ids gateName0 to
        // gateName3.
        for (int i = 0; i <= clusters; i++) {
            int val = i;
            SElement rangeGateElem = new SElement("gating:RectangleGate");
            rangeGateElem.setString("gating:id", gateName + i);
            gate.addContent(rangeGateElem);
            SElement dimElem = new SElement("gating:dimension");
            // Each gate spans 0.4 on each side of its integer level, so level 2 covers 1.6 to 2.4
            // and neighbouring gates never overlap.
            dimElem.setDouble("gating:min", val - 0.4);
            dimElem.setDouble("gating:max", val + 0.4);
            rangeGateElem.addContent(dimElem);
            SElement fcsDimElem = new SElement("data-type:fcs-dimension");
            fcsDimElem.setString("data-type:name", parameterName);
            dimElem.addContent(fcsDimElem);
        }
        System.out.println("Added gatingML to result, return to SeqGeq.");
        result.setGatingML(gate.toString());
    }
    
     /**
      * Each channel from 0 to 1 is scaled to 255 and truncated, so red 1.0 gives "FF". Opacity is
      * left out of the code.
      */
     public static String toRGBCode(Color color) {
        return String.format("#%02X%02X%02X",
                (int) (color.getRed() * 255),
                (int) (color.getGreen() * 255),
                (int) (color.getBlue() * 255));
    }

     public static Map<String, VDJ_Clonotype> sortByValues(final Map<String, VDJ_Clonotype> map) {
        List<Map.Entry<String, VDJ_Clonotype>> list = new LinkedList<Map.Entry<String, VDJ_Clonotype>>(map.entrySet());
        // Comparing o2 against o1 sorts the entries from largest to smallest. Values must
        // implement Comparable, or the cast throws ClassCastException during the sort.
        Collections.sort(list, new Comparator<Object>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(Object o1, Object o2) {
                return ((Comparable<VDJ_Clonotype>) ((Map.Entry<String, VDJ_Clonotype>) (o2)).getValue()).compareTo(((Map.Entry<String, VDJ_Clonotype>) (o1)).getValue());
            }
        });
        // A LinkedHashMap keeps the sorted order when the entries are inserted, and a plain hash
        // map would lose it.
        Map sortedHashMap = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }
          
    /**
     * The untyped form applies the same descending sort to any values that are Comparable with
     * each other. The LinkedHashMap it returns keeps the sorted order even when held as a HashMap.
     */
    public static HashMap sortByValues(HashMap map) {
        List list = new LinkedList(map.entrySet());
        Collections.sort(list, new Comparator() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(Object o1, Object o2) {
                return ((Comparable<Object>) ((Map.Entry<String, Object>) (o2)).getValue()).compareTo(((Map.Entry<String, Object>) (o1)).getValue());
            }
        });
        HashMap sortedHashMap = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedHashMap.put(entry.getKey(), entry.getValue());
        }
        return sortedHashMap;
    }
   
   public static void addImageToLE(List<File> imageFile,Sample sample, String layoutName,int maxColumns,boolean showLayout,boolean addRows) {
        LEditor layoutEditor = sample.getWorkspace().getLayoutEditor();
        Layout layout = layoutEditor.doNewTemplate();
        layout.setName(layoutName);
        layout.setShowPageBreaks(false);
        layout.setShowGrid(false);
        int y=0;
        int x=0;
        int yOffset=0;
        int xOffset=0;
        // A missing file is only reported and does not advance the grid position, so later images
        // close the gap.
        for(int i=0;i<imageFile.size();i++){
            if(imageFile.get(i).exists()){
                // The offsets use the position from before the step, so the first image sits at
                // (0,0) and each column is 500 wide and each row 525 high.
                xOffset=500*x;
                yOffset=525*y;
                // A row is full only after x reaches maxColumns, so each row holds maxColumns+1
                // images; with maxColumns 2, the fourth image starts row two at (0,525).
                if(addRows){
                    if(x==maxColumns){
                        x=0;
                        y=y+1;                        
                    }else{
                        x=x+1;
                    }
                }else{
                    x=x+1;
                 }
                try {
                    // File.toURL is deprecated but still gives a file URL for the absolute path. A
                    // malformed URL only logs the error and skips that image.
                    layoutEditor.addImageUrl(new Point(xOffset,yOffset), imageFile.get(i).getAbsoluteFile().toURL());
                } catch (MalformedURLException ex) {
                    Logger.getLogger(JFX_Utilities.class.getName()).log(Level.SEVERE, null, ex);
                }
            }else{
                System.out.println("Could not find image "+imageFile.get(i).getAbsolutePath());
            }
        }
        if(showLayout){
             layoutEditor.show();
         }
    }
    
    public static void displayPalues(File deGeneFile, String deMethod) {
        System.out.println("Summary file: "+deGeneFile.getAbsolutePath());
        BufferedReader lineBuffer = null;
        String parsedLine;
        DefaultTableModel tableModel = null;
        Object[] line = null;
        Object[] header = null;
        JFrame frame = new JFrame("Seurat Gene Sets");
        int count = 0;
        try {
            // The first line becomes the column headers and every later line becomes one row, both
            // split by csvtoArrayList.
            lineBuffer = new BufferedReader(new FileReader(deGeneFile.getAbsolutePath()));
            while ((parsedLine = lineBuffer.readLine()) != null) {
                // The model is sized from the header only, so the header line sets how many
                // columns every row has.
                if (count == 0) {
                    header = JFX_Utilities.csvtoArrayList(parsedLine).toArray();
                    tableModel = new DefaultTableModel(0, header.length);
                } else {
                    line = JFX_Utilities.csvtoArrayList(parsedLine).toArray();
                    tableModel.addRow(line);
                }
                count++;
            }
        } catch (IOException e) {
        } finally {
            try {
                if (lineBuffer != null) {
                    lineBuffer.close();                    
                }
            } catch (IOException e) {
            }
        }
        // The columns are built by hand so that each TableColumn points at model index i and shows
        // the header text.
        TableColumnModel columns = new DefaultTableColumnModel();
        if (header != null) {
            for (int i = 0; i < header.length; i++) {
                TableColumn c = new TableColumn(i);
                c.setHeaderValue(header[i]);
                columns.addColumn(c);
            }
            JTable table = new JTable(tableModel, columns);
            JScrollPane scrollPane = new JScrollPane(table);
            table.setFillsViewportHeight(true);
            table.setCellSelectionEnabled(true);
            table.setAutoCreateRowSorter(true);
            JLabel lblHeading = new JLabel(deMethod.toUpperCase());
            lblHeading.setFont(new Font("Helvetica Neue", Font.PLAIN, 24));
            frame.getContentPane().setLayout(new BorderLayout());
            frame.getContentPane().add(lblHeading, BorderLayout.PAGE_START);
            frame.getContentPane().add(scrollPane, BorderLayout.CENTER);
            frame.setLocationRelativeTo(null);
            frame.setSize(800, 400);
            frame.setVisible(true);
        } else {
            // Both an empty file and a failure on the first read leave header null, which leads
            // here. Read errors after the header are ignored, and the rows already read are still
            // shown.
            JOptionPane.showMessageDialog(null,
                    "Error in reading Summary file: " + deGeneFile.getAbsolutePath());
        }
    }
}
