package renlelio;

/**
 * VDJ CHAIN
 *
 * Represents a TCR/B-CR sequences.
 * Contains methods to set and get the sequences,
 * and methods to detect if the chains have been assigned.
 */
public class VDJ_Chain
{
    /** VARIABLES **/
    // CSV file imported into program
    private String csvFile;
    // Each clonotype has a specific identifier
    private int clonotypeID;
    // Chain A sequence
    private String sequenceA = "Not_Assigned";
    // Chain B sequence
    private String sequenceB = "Not_Assigned";

    // Check if Chain A assigned
    private boolean assignedA = false;
    // Check if Chain B assigned
    private boolean assignedB = false;

    /** CONSTRUCTORS **/

    //Default
    public VDJ_Chain(){}

    /**
     * The assigned flags stay false here even though both sequences are given, so assigned()
     * reports false until setSequenceA/B are called.
     */
    public VDJ_Chain(String sampleName, int clonotypeID, String sequenceA, String sequenceB)
    {
        csvFile = sampleName;
        this.clonotypeID = clonotypeID;
        this.sequenceA = sequenceA;
        this.sequenceB = sequenceB;
    }

    /**
     * Sequences keep "Not_Assigned" and both assigned flags stay false.
     */
    public VDJ_Chain(String sampleName, int clonotypeID)
    {
        csvFile = sampleName;
        this.clonotypeID = clonotypeID;
    }

    public VDJ_Chain(String sampleName, String clonotypeID)
    {
        csvFile = sampleName;

        // A non-numeric ID leaves the clonotype ID at 0
        try
        {
            // On failure the field keeps its previous value; as this is a constructor, that is 0.
            this.clonotypeID = Integer.parseInt(clonotypeID);
        }

        catch(NumberFormatException e){}
    }

    public void setClonotypeID(int clonotypeID)
    {
        this.clonotypeID = clonotypeID;
    }

    public int getClonotypeID()
    {
        return clonotypeID;
    }

    /** CSV FILE **/
    public void setCsvFile(String sampleName) { csvFile = sampleName; }

    public String getCsvFile()
    {
        return csvFile;
    }

    /** SEQUENCE **/
    // SEQUENCE A
    public void setSequenceA(String sequence)
    {
        sequenceA = sequence;
        // Any value marks the chain assigned, including null or "Not_Assigned".
        assignedA = true;
    }

    public String getSequenceA()
    {

        return sequenceA;
    }

    // SEQUENCE B
    public void setSequenceB(String sequence)
    {
        sequenceB = sequence;
        assignedB = true;
    }

    public void setSequences(String sequenceA, String sequenceB)
    {
        // Order is irrelevant; each call sets its own sequence and flag.
        setSequenceA(sequenceA);
        setSequenceB(sequenceB);
    }

    public String getSequenceB()
    {
        return sequenceB;
    }

    /** DETECT IF SEQUENCES ASSIGNED **/

    // Check Chain A
    public boolean assignedA(){return assignedA;}

    // Check Chain B
    public boolean assignedB(){return assignedB;}

    // Check if both assigned
    public boolean assigned()
    {
        // True only after both setSequenceA and setSequenceB have run, whatever the values.
        if(assignedA && assignedB)
            return true;
        return false;
    }

 }
