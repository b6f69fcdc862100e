package renlelio;

import com.treestar.flowjo.core.nodes.PopNode;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;

/**
 * VDJ POPULATION
 *
 * A population with its sample, parent, name and cell IDs
 *
 */
public class VDJ_Population
{
    /**POP REFERENCE**/
    private PopNode pop;

    /**
     * SAMPLE
     */
    private SimpleStringProperty sample = new SimpleStringProperty("Not_Assigned");

    /**
     * PARENT
     */
    private SimpleStringProperty parent = new SimpleStringProperty("Not_Assigned");


    /**
     * NAME
     */
    private SimpleStringProperty name = new SimpleStringProperty("Not_Assigned");

    /**
     * CELL IDs
     */
    private List<String> cellIDs = new ArrayList<>();

    /**
     * Constructor from a population node
     * @param popNode
     */
    public VDJ_Population(PopNode popNode)
    {
        sample = new SimpleStringProperty(popNode.getSample().getName());
        // Uses the sample node as parent for a population at the top level.
        parent = new SimpleStringProperty(getRealParentName(popNode));
        name = new SimpleStringProperty(popNode.getName());

        pop = popNode;
    }

    /**
     * Return Parent name
     * @param popNode
     * @return
     */
    private String getRealParentName(PopNode popNode)
    {
        return getRealParent(popNode).getName();
    }

    // Parent population, or the sample node when there is none
    private PopNode getRealParent(PopNode pop)
    {
        PopNode parentPop = pop.getParentPop();

        // Top-level populations have no parent pop, so the sample node stands in for the parent
        // name.
        if (parentPop == null)
            parentPop = pop.getSampleNode();

        return parentPop;

    }

    /**
     * Constructor
     *
     * @param sampleName
     * @param parentName
     * @param popName
     * @param cellIDs
     */

    public VDJ_Population(String sampleName, String parentName, String popName, List<String> cellIDs){

        sample = new SimpleStringProperty(sampleName);
        parent = new SimpleStringProperty(parentName);

        name = new SimpleStringProperty(popName);
        // The list is stored as given; changes by the caller show here and addCellID changes the
        // caller's list.
        this.cellIDs = cellIDs;
    }

    /**
     * Constructor
     * @param sampleName
     * @param parentName
     * @param popName
     * @param pop
     */
    public VDJ_Population(String sampleName, String parentName, String popName, PopNode pop){

        sample = new SimpleStringProperty(sampleName);
        parent = new SimpleStringProperty(parentName);

        name = new SimpleStringProperty(popName);
        this.pop = pop;
    }


    /**
     * Constructor
     * @param sampleName
     * @param parentName
     * @param popName
     */
    public VDJ_Population(String sampleName, String parentName, String popName){

        sample = new SimpleStringProperty(sampleName);
        parent = new SimpleStringProperty(parentName);

        name = new SimpleStringProperty(popName);
    }

    /**
     * Compare VDJ objects
     */

    public boolean comparePop(VDJ_Population otherPop)
    {
        // Throws NullPointerException if either pop is null, as with the name-only constructors.
        return name().equalsIgnoreCase(otherPop.name()) &&
                parent().equalsIgnoreCase(otherPop.parent()) &&
                sample().equalsIgnoreCase(otherPop.sample()) &&
                getPop().equals(otherPop.getPop());
    }

    /**
     * Compare VDJ objects via attributes only
     * @param otherPop
     * @return
     */

    public boolean compareAttributes(VDJ_Population otherPop)
    {
        // Case-insensitive on all three names; the pop node is ignored.
        return name().equalsIgnoreCase(otherPop.name()) &&
                parent().equalsIgnoreCase(otherPop.parent()) &&
                sample().equalsIgnoreCase(otherPop.sample());
    }

    /**
     * Checks if population has the same attributes as the color list cell
     * @param otherPop
     * @return
     */
    public boolean compareColorListCell(ColorListCell otherPop)
    {
        return name().equalsIgnoreCase(otherPop.getName()) &&
                parent().equalsIgnoreCase(otherPop.getParent()) &&
                sample().equalsIgnoreCase(otherPop.getSample());
    }

    /** SAMPLE **/
    public SimpleStringProperty getSample(){ return sample;}

    public String sample(){ return sample.get();}

    public void setSample(SimpleStringProperty owningSample){sample = owningSample;}


    /** PARENT **/
    public SimpleStringProperty getParent(){ return parent;}

    public String parent(){ return parent.get();}

    public void setParent(SimpleStringProperty parent){ this.parent = parent;}

    /** POP NAME **/
    public void setPopName(SimpleStringProperty popName){name = popName;}

    public String name()



    { return name.get();}
    public SimpleStringProperty getName(){ return name;}

    /** POP **/
    public void setPop(PopNode pop){ this.pop = pop;}

    public PopNode getPop(){ return pop;}


    /** CELL IDs **/
    public List<String> getCellIDs(){return cellIDs;}

    /**
     * Duplicates are not checked.
     */
    public void addCellID(String ID){this.cellIDs.add(ID);}

    /** TO STRING **/
    public String toString()
    {
        return sample() + " " + parent() + " " + name();
    }

}
