/*
 * Holds one clonotype as JavaFX properties: chain A carries the heavy chain type, an identifier
 * and variable, joining and constant values, and chain B carries the light chain type, an
 * identifier and variable, diversity, joining and constant values, plus row counters and the cell
 * IDs seen per population. Values start as "Not_Assigned" and counters at 0, but the sample name
 * and clonotype ID stay null until a setter runs. Each setter and counter increment swaps in a new
 * property object rather than calling set on the existing one, so a property taken earlier from a
 * getter keeps its old value. Cell IDs come in through addCellID and are read back merged by
 * getCellIDs and getCellIDsCount, while checkNulls guards the substring search in
 * containsAttribute.
 */
package renlelio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import galvebex.VDJ_Utilities;

/**
 * VDJ CLONOTYPE
 *
 * Represents a unique VDJ_Clonotype and holds a set of important VDJ attributes
 *
 */
public class VDJ_Clonotype
{
    /** VARIABLES BASED ON CHAIN WHICH OBJECT REPRESENTS **/

    /**CHAIN TYPE**/
    private SimpleStringProperty lightChain = new SimpleStringProperty("Not_Assigned");
    /**
     * Chain type shown for chain A; the two-argument constructor fills it only when the chain
     * passes the heavy-chain test.
     */
    private SimpleStringProperty heavyChain = new SimpleStringProperty("Not_Assigned");

    /** SEQUENCE DATA **/
    // Chain A identifier eg. CDR3 sequence
    private SimpleStringProperty identifierA = new SimpleStringProperty("Not_Assigned");
    // Chain B identifier eg. CDR3 sequence
    private SimpleStringProperty identifierB = new SimpleStringProperty("Not_Assigned");

    // Check if Identifier A exists in this object
    private SimpleBooleanProperty setIdentifierA = new SimpleBooleanProperty(false);
    // Check if Identifier B exists in this object
    private SimpleBooleanProperty setIdentifierB = new SimpleBooleanProperty(false);

    // CSV file imported into program
    private SimpleStringProperty csvFile;
    // Each clonotype has a specific identifier
    private SimpleIntegerProperty clonotypeID;

    /** CHAIN A, FIRST CELL PROPERTIES **/
    private SimpleStringProperty variableA = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty constantA = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty joiningA = new SimpleStringProperty("Not_Assigned");
    /**
     * Shown in the list cell's chain A tooltip; it is kept apart from totalRowsAll and changes
     * only through its setters or addTotalRowA.
     */
    private SimpleIntegerProperty totalRowsA = new SimpleIntegerProperty(0);

    /** CHAIN B, SECOND CELL PROPERTIES **/
    private SimpleStringProperty variableB = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty diversityB = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty constantB = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty joiningB = new SimpleStringProperty("Not_Assigned");
    private SimpleIntegerProperty totalRowsB = new SimpleIntegerProperty(0);

    /** ALL CELL PROPERTIES **/
    private SimpleIntegerProperty totalRowsAll = new SimpleIntegerProperty(0);


    /** ASSIGNMENT USED TO CHECK NOT_ASSIGNED **/
    // Whether the clonotype has been assigned
    private SimpleBooleanProperty assigned = new SimpleBooleanProperty(false);
    /** LIST OF CELL IDS IN POPULATIONS CONTAINING CLONOTYPE **/
    private final HashMap<String, List<String>> cellIDPopMap = new HashMap<>();

    //Default, Constructors

    public VDJ_Clonotype(){}

    /**
     * Creates a clonotype from one identifier, placed by chain type
     * @param identifier
     * @param chain
     */
    public VDJ_Clonotype(String identifier, String chain)
    {
        //Chain type is heavy
        if(VDJ_Utilities.isHeavyChain(chain))
        {
            // The heavy test runs first, so a chain string that passes both tests is treated as
            // heavy and its identifier goes to chain A.
            heavyChain = new SimpleStringProperty(chain);
            setSequenceA(identifier);
        }
        //Chain type is light
        else if(VDJ_Utilities.isLightChain(chain))
        {
            // A light chain fills chain B; a chain that passes neither test leaves both
            // identifiers and both types at "Not_Assigned" and both set flags false.
            lightChain = new SimpleStringProperty(chain);
            setSequenceB(identifier);
        }

        // Set to 1 on every path, including the unmatched one, so the object counts its first row
        // even when no identifier was stored.
        totalRowsAll = new SimpleIntegerProperty(1);
    }

    /**
     * HEAVY CHAIN
     * Set/Get
     */

    public SimpleStringProperty getHeavyChain()
    {
        // Returns the current property object; a later setHeavyChain call replaces it, so a view
        // bound to this one keeps the old text.
        return heavyChain;
    }

    public void setHeavyChain(SimpleStringProperty heavyChain)
    {
        this.heavyChain= heavyChain;
    }

    public void setHeavyChain(String heavyChain)
    {
        this.heavyChain = new SimpleStringProperty(heavyChain);
    }

    public String heavyChain()
    {
        return heavyChain.get();
    }

    /**
     * LIGHT CHAIN
     * Set/Get
     */
    public SimpleStringProperty getlightChain()
    {
        return lightChain;
    }

    public void setlightChain(SimpleStringProperty lightChain)
    {
        this.lightChain= lightChain;
    }

    public void setlightChain(String lightChain)
    {
        this.lightChain = new SimpleStringProperty(lightChain);
    }

    public String lightChain()
    {
        return lightChain.get();
    }

    /** IDENTIFIER A **/

    public SimpleStringProperty getIdentifierA(){return identifierA;}

    public String getSequenceA() {return identifierA.get();}

    public void setSequenceA(String identifier)
    {
        // Building a new property here, not calling set, means bindings to a property returned
        // earlier by getIdentifierA see no change.
        this.identifierA = new SimpleStringProperty(identifier);
        // The flag turns true for any argument, null or "Not_Assigned" included, so assignedA
        // reports that the setter ran, not that the value is meaningful.
        setIdentifierA = new SimpleBooleanProperty(true);
    }

    public boolean assignedA()
    {
        return setIdentifierA.get();
    }

        /** IDENTIFIER B **/

    public SimpleStringProperty getIdentifierB(){return identifierB;}

    public String getSequenceB() {return identifierB.get();}

    public void setSequenceB(String identifier)
    {
        this.identifierB = new SimpleStringProperty(identifier);
        // As with chain A, the flag records only that the setter ran, whatever the identifier
        // holds.
        setIdentifierB = new SimpleBooleanProperty(true);
    }

    public boolean assignedB()
    {
        return setIdentifierB.get();
    }

    /** IDENTIFIER SEQUENCES AB **/
    public void setSequences(String identifierA, String identifierB)
    {
        // After this both set flags are true, so sequencesSet returns true.
        setSequenceA(identifierA);
        setSequenceB(identifierB);
    }

    public boolean sequencesSet()
    {
        // True only once both setSequenceA and setSequenceB have run; an object made by the
        // two-argument constructor sets only one, so it returns false until the other setter is
        // called.
        if(assignedA() && assignedB())
            return true;
        return false;
    }

    /** CLONOTYPE ID **/

    public SimpleIntegerProperty getClonotypeID()
    {
        return clonotypeID;
    }

    public void setClonotypeID(SimpleIntegerProperty clonotypeID)
    {
        this.clonotypeID = clonotypeID;
    }

    public void setClonotypeID(int clonotypeID)
    {
        // Replaces the null starting value, after which clonotypeID() can read it.
        this.clonotypeID = new SimpleIntegerProperty(clonotypeID);
    }

    public int clonotypeID()
    {
        // clonotypeID starts null, so this throws NullPointerException unless a setClonotypeID
        // overload ran first with a non-null value.
        return clonotypeID.get();
    }

    /** CSV FILE **/

    public SimpleStringProperty getCsvFile()
    {
        // Null until setCsvFile is called, since no constructor sets it.
        return csvFile;
    }

    public void setCsvFile(SimpleStringProperty sampleName)
    {
        csvFile = sampleName;
    }

    /** VARIABLE A **/

    public SimpleStringProperty getVariableA()
    {
        return variableA;
    }

    public String variableA() {return variableA.get();}

    public void setVariableA(SimpleStringProperty variable)
    {
        this.variableA = variable;
    }

    public void setVariableA(String variable)
    {
        this.variableA = new SimpleStringProperty(variable);
    }

    /** JOINING A**/
    public SimpleStringProperty getJoiningA()
    {
        return joiningA;
    }

    public String joiningA() {return joiningA.get();}

    public void setJoiningA(SimpleStringProperty join)
    {
        this.joiningA = join;
    }

    public void setJoiningA(String join)
    {
        this.joiningA = new SimpleStringProperty(join);
    }

    /** CONSTANT A **/

    public SimpleStringProperty getConstantA()
    {
        return constantA;
    }

    public String constantA() {return constantA.get();}

    public void setConstantA(SimpleStringProperty constant)
    {
        this.constantA = constant;
    }

    public void setConstantA(String constant)
    {
        this.constantA = new SimpleStringProperty(constant);
    }

    /** TOTAL ROW COUNT BASED ON CHAIN A **/
    public SimpleIntegerProperty getTotalRowsA()
    {
        return totalRowsA;
    }

    public int totalRowsA()
    {
        return totalRowsA.get();
    }

    public String totalRowsAStr()
    {
        // Concatenation with an empty string gives the decimal text, e.g. 12 becomes "12".
        return totalRowsA.get() + "";
    }

    public void setTotalRowsA(SimpleIntegerProperty totalRows)
    {
        this.totalRowsA= totalRows;
    }

    public void setTotalRowsA(int totalRows)
    {
        this.totalRowsA = new SimpleIntegerProperty(totalRows);
    }

    /** INCREMENT TOTAL ROWS A **/
    public void addTotalRowA()
    {
        // Reads the current count and stores a new property holding count plus one, e.g. 3 becomes
        // 4, while the old property object stays at 3.
        totalRowsA = new SimpleIntegerProperty(totalRowsA() + 1);
    }

    /** VARIABLE B **/

    public SimpleStringProperty getVariableB()
    {
        return variableB;
    }

    public String variableB() {return variableB.get();}

    public void setVariableB(SimpleStringProperty variable)
    {
        this.variableB = variable;
    }

    public void setVariableB(String variable)
    {
        this.variableB = new SimpleStringProperty(variable);
    }

    /** DIVERSITY B**/
    public SimpleStringProperty getDiversityB()
    {
        return diversityB;
    }

    public String diversityB() {return diversityB.get();}

    public void setDiversityB(SimpleStringProperty diversity)
    {
        this.diversityB = diversity;
    }

    public void setDiversityB(String diversity)
    {
        this.diversityB = new SimpleStringProperty(diversity);
    }

    /** JOINING B **/
    public SimpleStringProperty getJoiningB()
    {
        return joiningB;
    }

    public String joiningB() {return joiningB.get();}

    public void setJoiningB(SimpleStringProperty join)
    {
        this.joiningB = join;
    }

    public void setJoiningB(String join)
    {
        this.joiningB = new SimpleStringProperty(join);
    }

    /** CONSTANT B**/
    public SimpleStringProperty getConstantB()
    {
        return constantB;
    }

    public String constantB() {return constantB.get();}

    public void setConstantB(SimpleStringProperty constant)
    {
        this.constantB = constant;
    }

    public void setConstantB(String constant)
    {
        this.constantB = new SimpleStringProperty(constant);
    }

    /** TOTAL ROW COUNT ALL **/
    public SimpleIntegerProperty getTotalRowsAll()
    {
        return totalRowsAll;
    }

    public int totalRowsAll()
    {
        return totalRowsAll.get();
    }

    public String totalRowsAllStr()
    {
        return totalRowsAll.get() + "";
    }

    public void setTotalRowsAll(SimpleIntegerProperty totalRows)
    {
        this.totalRowsAll= totalRows;
    }

    public void setTotalRowsAll(int totalRows)
    {
        this.totalRowsAll = new SimpleIntegerProperty(totalRows);
    }


    /**
     * INCREMENT TOTAL ROWS ALL
     * **/
    public void addTotalRow()
    {
        // Same pattern as addTotalRowA, applied to the all-rows count that the two-argument
        // constructor starts at 1.
        totalRowsAll = new SimpleIntegerProperty(totalRowsAll() + 1);
    }

    /** ASSIGNED **/
    public SimpleBooleanProperty getAssigned()
    {
        return assigned;
    }

    public void setAssigned(SimpleBooleanProperty is_assigned)
    {
        this.assigned = is_assigned;
    }

    public void setAssigned(boolean is_assigned)
    {
        // The assigned flag is separate from the identifier flags and changes only through the
        // setAssigned overloads.
        this.assigned = new SimpleBooleanProperty(is_assigned);
    }

    public boolean assigned()
    {
        // Reads only the flag set by setAssigned, not whether any identifier or gene value was
        // stored.
        return assigned.get();
    }

    /**
     *
     * B CHAIN TOTAL ROWS
     * Set/Get
     */
    public SimpleIntegerProperty getTotalRowsB()
    {
        return totalRowsB;
    }

    public int totalRowsB()
    {
        return totalRowsB.get();
    }

    public String totalRowsBStr()
    {
        return totalRowsB.get() + "";
    }

    public void setTotalRowsB(SimpleIntegerProperty totalRows)
    {
        this.totalRowsB= totalRows;
    }

    public void setTotalRowsB(int totalRows)
    {
        this.totalRowsB = new SimpleIntegerProperty(totalRows);
    }

    /**
     * INCREMENT TOTAL ROWS B
     */
    public void addTotalRowB()
    {
        // Same increment pattern for chain B, whose count feeds the chain B tooltip in the list
        // cell.
        totalRowsB = new SimpleIntegerProperty(totalRowsB() + 1);

    }

    /**
     * ADD A CELL ID FOR CLONOTYPE IN SPECIFIC POPULATION
     *
     * @param cellID
     * @param sample
     * @param parent
     * @param population
     */
    public void addCellID(String cellID, String sample, String parent, String population)
    {
        // The key joins the three names with " :: ", e.g. sample S1, parent P and population Q
        // give "S1 :: P :: Q".
        String samplePop = sample + " :: " + parent + " :: " + population;

        if(cellIDPopMap.containsKey(samplePop)) {

            List<String> cellIDs = cellIDPopMap.get(samplePop);

            // Duplicates are skipped only within one key, so the same cell ID under two
            // populations is stored in both lists.
            if (!cellIDs.contains(cellID)) {
                cellIDs.add(cellID);
                cellIDPopMap.put(samplePop, cellIDs);
            }
        }
        else
        {
            // The first ID for a new key starts a fresh list that later calls append to.
            cellIDPopMap.put(samplePop, initiateList(cellID));

        }
    }

    /**INITIATE LIST OF CELLS**/
    public List<String> initiateList(String cellID)
    {
        // Returns a mutable one-element ArrayList so that addCellID can keep adding to it in
        // place.
        List<String> cellIDs = new ArrayList<>();
        cellIDs.add(cellID);
        return cellIDs;
    }

    /**
     * GET CELL ID MAP CONTAINING CELL LISTS MAPPED TO POPS
     */
    public HashMap<String, List<String>> getCellIDMap(){return cellIDPopMap;}

    /**
     * RETURN ALL CELLS IN OBJECT
     * ACROSS ALL POPULATIONS
     */
    public ObservableList<String> getCellIDs()
    {
        //ARRAY JOINING ALL CELL ID HASHMAP LISTS
        ObservableList<String> cellIDs = FXCollections.observableArrayList();

        //ADD ALL CELL IDS TO ARRAY
        cellIDPopMap.entrySet().forEach((entry) ->
        {
            // Lists are appended in HashMap iteration order, which is unspecified, and IDs
            // repeated across populations stay repeated.
            cellIDs.addAll(entry.getValue());
        });

        // A new list on each call, so adding to or removing from it does not change cellIDPopMap.
        return cellIDs;
    }

    public int getCellIDsCount ()
    {
        //ARRAY JOINING ALL CELL ID HASHMAP LISTS
        ObservableList<String> cellIDs = FXCollections.observableArrayList();

        //ADD ALL CELL IDS TO ARRAY
        cellIDPopMap.entrySet().forEach((entry) ->
        {
            cellIDs.addAll(entry.getValue());
        });

        // Gives the sum of all list sizes, e.g. cell X in two populations plus cell Y in one gives
        // 3, not 2.
        return cellIDs.size();
    }

    /** NULLS TEST **/

    public boolean checkNulls()
    {
        // Every field starts as "Not_Assigned", so a null here comes only from a setter or
        // constructor that was given a null value.
        return  getSequenceA() == null ||
                getSequenceB() == null ||
                variableA() == null ||
                variableB() == null ||
                diversityB() == null ||
                joiningA() == null ||
                joiningB() == null ||
                constantA() == null ||
                constantB() == null;
    }

    /** CONTAINS... **/

    public boolean containsAttribute(String attribute)
    {
        // A single null field makes the whole search return false, even when another field would
        // match.
        if(attribute == null || checkNulls())
            return false;

        // Case-sensitive substring test over the nine values. An empty attribute matches any
        // object with no nulls, and "Assigned" matches every field still at "Not_Assigned". For
        // example, "V1" matches a variableA of "XV12".
        return getSequenceA().contains(attribute) ||
                getSequenceB().contains(attribute) ||
                variableA().contains(attribute) ||
                variableB().contains(attribute) ||
                diversityB().contains(attribute) ||
                joiningA().contains(attribute) ||
                joiningB().contains(attribute) ||
                constantA().contains(attribute)||
                constantB().contains(attribute);
    }
}
