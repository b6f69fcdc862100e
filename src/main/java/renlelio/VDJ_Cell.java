/*
 * Holds one VDJ contig record, both as a row object for a JFoenix tree table and as an
 * Externalizable unit. Every attribute lives in a JavaFX property that starts at "Not_Assigned",
 * false or 0. The five argument constructors each fill a different subset and leave the rest at
 * those defaults. Paired readers (getX and a short-named twin) return the current value, and
 * setters swap in a new property. Two flags record whether the CDR3 sequence and the resolute
 * sequence were supplied, and assigned() needs both. writeExternal and readExternal stream the
 * fields in one fixed order that both methods must keep identical.
 */
package renlelio;

import com.jfoenix.controls.datamodels.treetable.RecursiveTreeObject;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class VDJ_Cell extends RecursiveTreeObject<VDJ_Cell> implements Externalizable {
    /**
     * String fields start as "Not_Assigned", the same token isVDJ_None treats as empty, so a field
     * never given a value reads as missing rather than null.
     */
    private SimpleStringProperty barcodeID = new SimpleStringProperty("Not_Assigned");
    private SimpleBooleanProperty isCell = new SimpleBooleanProperty(false);
    private SimpleStringProperty contigID = new SimpleStringProperty("Not_Assigned");
    private SimpleBooleanProperty isHighConfidence = new SimpleBooleanProperty(false);
    private SimpleIntegerProperty length = new SimpleIntegerProperty(0);
    private SimpleStringProperty chainID = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty variableGene = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty diversityGene = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty joiningGene = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty constantGene = new SimpleStringProperty("Not_Assigned");
    private SimpleBooleanProperty isFullLength = new SimpleBooleanProperty(false);
    private SimpleBooleanProperty isProductive = new SimpleBooleanProperty(false);
    private SimpleStringProperty identifierCDR3 = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty sequenceCDR3 = new SimpleStringProperty("Not_Assigned");
    private SimpleIntegerProperty countReads = new SimpleIntegerProperty(0);
    private SimpleIntegerProperty countUMI = new SimpleIntegerProperty(0);
    private SimpleStringProperty rawClonotypeID = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty rawConcensusID = new SimpleStringProperty("Not_Assigned");
    /**
     * Held as an int rather than a boolean and streamed with writeInt/readInt; nothing in this
     * class limits it to 0 or 1.
     */
    private SimpleIntegerProperty isVDJ_Gated = new SimpleIntegerProperty(0);
    private SimpleStringProperty owningParent = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty owningSample = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty owningPopulation = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty metadataCSV = new SimpleStringProperty("Not_Assigned");
    private SimpleStringProperty metadataCSVShort = new SimpleStringProperty("Not_Assigned");
    private SimpleBooleanProperty owned = new SimpleBooleanProperty(false);
    private SimpleBooleanProperty removed = new SimpleBooleanProperty(false);
    /**
     * No constructor takes this value; it changes only through setCSVTotalRows or readExternal.
     */
    private SimpleIntegerProperty csvTotalRows = new SimpleIntegerProperty(0);
    private SimpleStringProperty resoluteSequence = new SimpleStringProperty("Not_Assigned");
    /**
     * Raised only by the two setResoluteSequence overloads, while setSequence is raised by four of
     * the five argument constructors and by setSequenceCDR3; assigned() combines the two.
     */
    private SimpleBooleanProperty setResoluteSequence = new SimpleBooleanProperty(false);
    private SimpleBooleanProperty setSequence = new SimpleBooleanProperty(false);
    private SimpleStringProperty receptorType = new SimpleStringProperty("Not_Assigned");

    /**
     * Externalizable needs this public no-argument constructor: deserialization creates the object
     * here and then calls readExternal, so every field starts at its default and both flags start
     * false.
     */
    public VDJ_Cell(){}

    /**
     * Fills every streamed field except metadataCSVShort, removed, resoluteSequence and
     * csvTotalRows, which keep their defaults. The parameters take owningSample before
     * owningParent, and swapping those two arguments still compiles. setSequence is raised, so a
     * later setResoluteSequence is enough for assigned() to become true.
     */
    public VDJ_Cell(String barcodeID, boolean isCell, String contigID, boolean isHighConfidence, int length, String chainID, String variableGene, String diversityGene, String joiningGene,
                    String constantGene, boolean isFullLength, boolean isProductive, String identifierCDR3, String sequenceCDR3, int countReads, int countUMI, String rawClonotypeID, String rawConcensusID,
                    int isVDJ_Gated, String owningSample, String owningParent, String owningPopulation, boolean owned, String metadataCSV){
        this.barcodeID = new SimpleStringProperty(barcodeID);
        this.isCell = new SimpleBooleanProperty(isCell);
        this.contigID = new SimpleStringProperty(contigID);
        this.isHighConfidence = new SimpleBooleanProperty(isHighConfidence);
        this.length = new SimpleIntegerProperty(length);
        this.chainID = new SimpleStringProperty(chainID);
        this.variableGene = new SimpleStringProperty(variableGene);
        this.diversityGene = new SimpleStringProperty(diversityGene);
        this.joiningGene = new SimpleStringProperty(joiningGene);
        this.constantGene = new SimpleStringProperty(constantGene);
        this.isFullLength = new SimpleBooleanProperty(isFullLength);
        this.isProductive = new SimpleBooleanProperty(isProductive);
        this.identifierCDR3 = new SimpleStringProperty(identifierCDR3);
        this.sequenceCDR3 = new SimpleStringProperty(sequenceCDR3);
        this.countReads = new SimpleIntegerProperty(countReads);
        this.countUMI = new SimpleIntegerProperty(countUMI);
        this.rawClonotypeID = new SimpleStringProperty(rawClonotypeID);
        this.rawConcensusID = new SimpleStringProperty(rawConcensusID);
        this.isVDJ_Gated = new SimpleIntegerProperty(isVDJ_Gated);
        this.owningSample = new SimpleStringProperty(owningSample);
        this.owningParent = new SimpleStringProperty(owningParent);
        this.owningPopulation = new SimpleStringProperty(owningPopulation);
        this.owned =  new SimpleBooleanProperty(owned);
        this.metadataCSV = new SimpleStringProperty(metadataCSV);
        this.setSequence = new SimpleBooleanProperty(true);
    }

    /**
     * Same as the previous form without isVDJ_Gated and owningParent, so those stay 0 and
     * "Not_Assigned"; setSequence is raised.
     */
    public VDJ_Cell(String barcodeID, boolean isCell, String contigID, boolean isHighConfidence, int length, String chainID, String variableGene, String diversityGene, String joiningGene,
                    String constantGene, boolean isFullLength, boolean isProductive, String identifierCDR3, String sequenceCDR3, int countReads, int countUMI, String rawClonotypeID,
                    String rawConcensusID, String owningSample, String owningPopulation, boolean owned, String metadataCSV){
        this.barcodeID = new SimpleStringProperty(barcodeID);
        this.isCell = new SimpleBooleanProperty(isCell);
        this.contigID = new SimpleStringProperty(contigID);
        this.isHighConfidence = new SimpleBooleanProperty(isHighConfidence);
        this.length = new SimpleIntegerProperty(length);
        this.chainID = new SimpleStringProperty(chainID);
        this.variableGene = new SimpleStringProperty(variableGene);
        this.diversityGene = new SimpleStringProperty(diversityGene);
        this.joiningGene = new SimpleStringProperty(joiningGene);
        this.constantGene = new SimpleStringProperty(constantGene);
        this.isFullLength = new SimpleBooleanProperty(isFullLength);
        this.isProductive = new SimpleBooleanProperty(isProductive);
        this.identifierCDR3 = new SimpleStringProperty(identifierCDR3);
        this.sequenceCDR3 = new SimpleStringProperty(sequenceCDR3);
        this.countReads = new SimpleIntegerProperty(countReads);
        this.countUMI = new SimpleIntegerProperty(countUMI);
        this.rawClonotypeID = new SimpleStringProperty(rawClonotypeID);
        this.rawConcensusID = new SimpleStringProperty(rawConcensusID);
        this.owningSample = new SimpleStringProperty(owningSample);
        this.owningPopulation = new SimpleStringProperty(owningPopulation);
        this.owned =  new SimpleBooleanProperty(owned);
        this.metadataCSV = new SimpleStringProperty(metadataCSV);
        this.setSequence = new SimpleBooleanProperty(true);
    }

    /**
     * Leaves owningParent, owningPopulation, metadataCSV and metadataCSVShort at "Not_Assigned";
     * setSequence is raised.
     */
    public VDJ_Cell(String barcodeID, boolean isCell, String contigID, boolean isHighConfidence, int length, String chainID, String variableGene, String diversityGene, String joiningGene,
                    String constantGene, boolean isFullLength, boolean isProductive, String identifierCDR3, String sequenceCDR3, int countReads, int countUMI, String rawClonotypeID, String rawConcensusID,
                    int isVDJ_Gated, String owningSample, boolean owned){
        this.barcodeID = new SimpleStringProperty(barcodeID);
        this.isCell = new SimpleBooleanProperty(isCell);
        this.contigID = new SimpleStringProperty(contigID);
        this.isHighConfidence = new SimpleBooleanProperty(isHighConfidence);
        this.length = new SimpleIntegerProperty(length);
        this.chainID = new SimpleStringProperty(chainID);
        this.variableGene = new SimpleStringProperty(variableGene);
        this.diversityGene = new SimpleStringProperty(diversityGene);
        this.joiningGene = new SimpleStringProperty(joiningGene);
        this.constantGene = new SimpleStringProperty(constantGene);
        this.isFullLength = new SimpleBooleanProperty(isFullLength);
        this.isProductive = new SimpleBooleanProperty(isProductive);
        this.identifierCDR3 = new SimpleStringProperty(identifierCDR3);
        this.sequenceCDR3 = new SimpleStringProperty(sequenceCDR3);
        this.countReads = new SimpleIntegerProperty(countReads);
        this.countUMI = new SimpleIntegerProperty(countUMI);
        this.rawClonotypeID = new SimpleStringProperty(rawClonotypeID);
        this.rawConcensusID = new SimpleStringProperty(rawConcensusID);
        this.isVDJ_Gated = new SimpleIntegerProperty(isVDJ_Gated);
        this.owningSample = new SimpleStringProperty(owningSample);
        this.owned =  new SimpleBooleanProperty(owned);
        this.setSequence = new SimpleBooleanProperty(true);
    }

    /**
     * Takes both metadata strings but no ownership data, so owningSample, owningParent and
     * owningPopulation stay "Not_Assigned" and owned stays false.
     */
    public VDJ_Cell(String barcodeID, boolean isCell, String contigID, boolean isHighConfidence, int length, String chainID, String variableGene, String diversityGene, String joiningGene,
                    String constantGene, boolean isFullLength, boolean isProductive, String identifierCDR3, String sequenceCDR3, int countReads, int countUMI, String rawClonotypeID, String rawConcensusID,
                    int isVDJ_Gated, String metadataCSV, String metadataCSVShort){
        this.barcodeID = new SimpleStringProperty(barcodeID);
        this.isCell = new SimpleBooleanProperty(isCell);
        this.contigID = new SimpleStringProperty(contigID);
        this.isHighConfidence = new SimpleBooleanProperty(isHighConfidence);
        this.length = new SimpleIntegerProperty(length);
        this.chainID = new SimpleStringProperty(chainID);
        this.variableGene = new SimpleStringProperty(variableGene);
        this.diversityGene = new SimpleStringProperty(diversityGene);
        this.joiningGene = new SimpleStringProperty(joiningGene);
        this.constantGene = new SimpleStringProperty(constantGene);
        this.isFullLength = new SimpleBooleanProperty(isFullLength);
        this.isProductive = new SimpleBooleanProperty(isProductive);
        this.identifierCDR3 = new SimpleStringProperty(identifierCDR3);
        this.sequenceCDR3 = new SimpleStringProperty(sequenceCDR3);
        this.countReads = new SimpleIntegerProperty(countReads);
        this.countUMI = new SimpleIntegerProperty(countUMI);
        this.rawClonotypeID = new SimpleStringProperty(rawClonotypeID);
        this.rawConcensusID = new SimpleStringProperty(rawConcensusID);
        this.isVDJ_Gated = new SimpleIntegerProperty(isVDJ_Gated);
        this.metadataCSV = new SimpleStringProperty(metadataCSV);
        this.metadataCSVShort = new SimpleStringProperty(metadataCSVShort);
        this.setSequence = new SimpleBooleanProperty(true);
    }

    /**
     * Unlike the other argument constructors this one leaves setSequence false, so assigned()
     * stays false even after setResoluteSequence until setSequenceCDR3 is called. isVDJ_Gated
     * stays 0 and no ownership field is set.
     */
    public VDJ_Cell(String barcodeID, boolean isCell, String contigID, boolean isHighConfidence, int length, String chainID, String variableGene, String diversityGene, String joiningGene,
                    String constantGene, boolean isFullLength, boolean isProductive, String identifierCDR3, String sequenceCDR3, int countReads, int countUMI, String rawClonotypeID, String rawConcensusID,
                     String metadataCSV, String metadataCSVShort){
        this.barcodeID = new SimpleStringProperty(barcodeID);
        this.isCell = new SimpleBooleanProperty(isCell);
        this.contigID = new SimpleStringProperty(contigID);
        this.isHighConfidence = new SimpleBooleanProperty(isHighConfidence);
        this.length = new SimpleIntegerProperty(length);
        this.chainID = new SimpleStringProperty(chainID);
        this.variableGene = new SimpleStringProperty(variableGene);
        this.diversityGene = new SimpleStringProperty(diversityGene);
        this.joiningGene = new SimpleStringProperty(joiningGene);
        this.constantGene = new SimpleStringProperty(constantGene);
        this.isFullLength = new SimpleBooleanProperty(isFullLength);
        this.isProductive = new SimpleBooleanProperty(isProductive);
        this.identifierCDR3 = new SimpleStringProperty(identifierCDR3);
        this.sequenceCDR3 = new SimpleStringProperty(sequenceCDR3);
        this.countReads = new SimpleIntegerProperty(countReads);
        this.countUMI = new SimpleIntegerProperty(countUMI);
        this.rawClonotypeID = new SimpleStringProperty(rawClonotypeID);
        this.rawConcensusID = new SimpleStringProperty(rawConcensusID);
        this.metadataCSV = new SimpleStringProperty(metadataCSV);
        this.metadataCSVShort = new SimpleStringProperty(metadataCSVShort);
    }

    public String getBarcodeID() {
        return barcodeID.get();
    }

    /**
     * Returns the same value as getBarcodeID; each field below follows this pattern of a getX
     * method plus a bare-named reader.
     */
    public String barcodeID() {
        return barcodeID.get();
    }

    /**
     * Like every setter here, this replaces the property object instead of updating the old one.
     * No property object is handed out, so callers observe values only through the readers.
     * readExternal restores the barcode through this setBarcode name.
     */
    public void setBarcode(String barcodeID) {
        this.barcodeID = new SimpleStringProperty(barcodeID);
    }

    public boolean getIsCell() {
        return isCell.get();
    }

    public boolean isCell() {
        return isCell.get();
    }

    public void setIsCell(boolean isCell) {
        this.isCell = new SimpleBooleanProperty(isCell);
    }

    public String getContigID() {
        return contigID.get();
    }

    public String contigID() {
        return contigID.get();
    }

    public void setContigID(String contigID) {
        this.contigID = new SimpleStringProperty(contigID);
    }

    public boolean getIsHighConfidence() {
        return isHighConfidence.get();
    }

    public boolean isHighConfidence() {
        return isHighConfidence.get();
    }

    public void setIsHighConfidence(boolean isHighConfidence) {
        this.isHighConfidence = new SimpleBooleanProperty(isHighConfidence);
    }

    public int getLength() {
        return length.get();
    }

    /**
     * Named lengthInt rather than length; getAllArray and writeExternal read the length through
     * it.
     */
    public int lengthInt() {
        return length.get();
    }

    public void setLength(int length) {
        this.length = new SimpleIntegerProperty(length);
    }

    public String getChainID() {
        return chainID.get();
    }

    public String chainID() {
        return chainID.get();
    }

    public void setChainID(String chainID) {
        this.chainID = new SimpleStringProperty(chainID);
    }

    public String getVariableGene() {
        return variableGene.get();
    }
    public String variableGene() {
        return variableGene.get();
    }

    public void setVariableGene(String variableGene) {
        this.variableGene = new SimpleStringProperty(variableGene);
    }

    public String getDiversityGene() {
        return diversityGene.get();
    }

    public String diversityGene() {
        return diversityGene.get();
    }

    public void setDiversityGene(String diversityGene) {
        this.diversityGene = new SimpleStringProperty(diversityGene);
    }

    public String getJoiningGene() {
        return joiningGene.get();
    }

    public String joiningGene() {
        return joiningGene.get();
    }

    public void setJoiningGene(String joiningGene) {
        this.joiningGene = new SimpleStringProperty(joiningGene);
    }

    public String getConstantGene() {
        return constantGene.get();
    }

    public String constantGene() {
        return constantGene.get();
    }

    public void setConstantGene(String constantGene) {
        this.constantGene = new SimpleStringProperty(constantGene);
    }

    public boolean getIsFullLength() {
        return isFullLength.get();
    }

    public boolean isFullLength() {
        return isFullLength.get();
    }

    public void setIsFullLength(boolean isFullLength) {
        this.isFullLength = new SimpleBooleanProperty(isFullLength);
    }

    public boolean getIsProductive() {
        return isProductive.get();
    }

    public boolean isProductive() {
        return isProductive.get();
    }

    public void setIsProductive(boolean isProductive) {
        this.isProductive = new SimpleBooleanProperty(isProductive);
    }

    public String getIdentifierCDR3() {
        return identifierCDR3.get();
    }

    public String identifierCDR3() {
        return identifierCDR3.get();
    }

    public void setIdentifierCDR3(String identifierCDR3) {
        this.identifierCDR3 = new SimpleStringProperty(identifierCDR3);
    }

    public String getSequenceCDR3() {
        return sequenceCDR3.get();
    }

    public String sequenceCDR3() {
        return sequenceCDR3.get();
    }

    /**
     * Raising setSequence here means any path that supplies a CDR3 sequence, readExternal
     * included, counts toward assigned().
     */
    public void setSequenceCDR3(String sequenceCDR3) {
        this.sequenceCDR3 = new SimpleStringProperty(sequenceCDR3);
        // A null sequence still raises the flag, so assigned() depends on the call, not on the
        // value.
        this.setSequence = new SimpleBooleanProperty(true);
    }

    public int getCountReads() {
        return countReads.get();
    }

    /**
     * getAllArray and writeExternal read the read count through this name and the UMI count
     * through umiCount.
     */
    public int readCount() {
        return countReads.get();
    }

    public void setCountReads(int countReads) {
        this.countReads = new SimpleIntegerProperty(countReads);
    }

    public int getCountUMI() {
        return countUMI.get();
    }

    public int umiCount() {
        return countUMI.get();
    }

    public void setCountUMI(int countUMI) {
        this.countUMI = new SimpleIntegerProperty(countUMI);
    }

    public String getRawClonotypeID() {
        return rawClonotypeID.get();
    }

    public String rawClonotypeID() {
        return rawClonotypeID.get();
    }

    /**
     * Removes every occurrence of "Clonotype" from rawClonotypeID and parses what remains as a
     * decimal int, so "Clonotype12" gives 12. Any leftover non-digit text, the "Not_Assigned"
     * default included, makes Integer.parseInt throw NumberFormatException.
     */
    public int rawConcensusInt(){ return Integer.parseInt(rawClonotypeID.get().replace("Clonotype",""));}

    public void setRawClonotypeID(String rawClonotypeID) {
        this.rawClonotypeID = new SimpleStringProperty(rawClonotypeID);
    }

    public String getRawConcensusID() {
        return rawConcensusID.get();
    }

    public String rawConcensus() {
        return rawConcensusID.get();
    }

    public void setRawConcensusID(String rawConcensusID) {
        this.rawConcensusID = new SimpleStringProperty(rawConcensusID);
    }

    public String getOwningPopulation() {
        return owningPopulation.get();
    }

    public String owningPopulation() {
        return owningPopulation.get();
    }

    public void setOwningPopulation(String owningPopulation) {
        this.owningPopulation = new SimpleStringProperty(owningPopulation);
    }

    public String getOwningParent() {
        return owningParent.get();
    }

    public String owningParent() {
        return owningParent.get();
    }

    public void setOwningParent(String owningParent) {
        this.owningParent = new SimpleStringProperty(owningParent);
    }

    public String getOwningSample() {
        return owningSample.get();
    }

    public String owningSample() {
        return owningSample.get();
    }

    public void setOwningSample(String owningSample) {
        this.owningSample = new SimpleStringProperty(owningSample);
    }

    public String getMetadataCSV() {
        return metadataCSV.get();
    }

    public String metadataCSV() {
        return metadataCSV.get();
    }

    public void setMetadataCSV(String metadataCSV) {
        this.metadataCSV = new SimpleStringProperty(metadataCSV);
    }

    public String getMetadataCSVShort() {
        return metadataCSVShort.get();
    }

    public String metadataCSVShort() {
        return metadataCSVShort.get();
    }

    public void setMetadataCSVShort(String metadataCSVShort) {
        this.metadataCSVShort = new SimpleStringProperty(metadataCSVShort);
    }


    public int getIsVDJ_Gated() {
        return isVDJ_Gated.get();
    }

    /**
     * Returns the raw int despite the is prefix; getAllArray renders it as digits, for example
     * "0".
     */
    public int isVDJ_Gated() {
        return isVDJ_Gated.get();
    }

    public void setIsVDJ_Gated(int isVDJ_Gated) {
        this.isVDJ_Gated = new SimpleIntegerProperty(isVDJ_Gated);
    }

    public boolean getOwned() {
        return owned.get();
    }

    public boolean owned(){
        return owned.get();
    }

    public void setOwned(boolean owned) {
        this.owned = new SimpleBooleanProperty(owned);
    }

    /**
     * No constructor sets removed; only this setter and readExternal change it from false.
     */
    public void setRemoved(boolean removed){
        this.removed = new SimpleBooleanProperty(removed);
    }

    public boolean removed(){
        return removed.get();
    }

    public boolean getRemoved(){
        return removed.get();
    }

    /**
     * Reports whatever was last stored; nothing here counts rows.
     */
    public int getCSVTotalRows() {
        return csvTotalRows.get();
    }

    public int csvTotalRows() {
        return csvTotalRows.get();
    }

    public void setCSVTotalRows(int totalRows) {
        this.csvTotalRows = new SimpleIntegerProperty(totalRows);
    }

    public String getResoluteSequence() {
        return resoluteSequence.get();
    }

    /**
     * Stores the caller's property object itself, so later changes the caller makes to that object
     * show through getResoluteSequence and resoluteSequence(). A null property is accepted here
     * and fails only on the next read.
     */
    public void setResoluteSequence(SimpleStringProperty resoluteSequence) {
        this.resoluteSequence = resoluteSequence;
        this.setResoluteSequence = new SimpleBooleanProperty(true);
    }

    /**
     * readExternal goes through this overload. Either overload raises setResoluteSequence whatever
     * the value, even "Not_Assigned".
     */
    public void setResoluteSequence(String resoluteSequence){
        this.resoluteSequence = new SimpleStringProperty(resoluteSequence);
        this.setResoluteSequence = new SimpleBooleanProperty(true);
    }

    public String resoluteSequence() {
        return resoluteSequence.get();
    }

    /**
     * Uses no instance state. True for "None" or "Not_Assigned" in any letter case, so "none" and
     * "NOT_ASSIGNED" both match; a null argument throws NullPointerException.
     */
    public boolean isVDJ_None(String string){
        return string.equalsIgnoreCase("None") || string.equalsIgnoreCase("Not_Assigned");
    }

    /**
     * From the default constructor both flags are false. After setSequenceCDR3 alone it is still
     * false, and a later setResoluteSequence makes it true.
     */
    public boolean assigned(){
        return setResoluteSequence.get() && setSequence.get();
    }

    /**
     * Builds 21 strings: the first 20 values writeExternal streams, in the same order, then owned.
     * owningPopulation, owningParent, both metadata strings, removed, resoluteSequence and
     * csvTotalRows are left out. Concatenating "" turns booleans and ints into text, so true
     * becomes "true" and a UMI count of 7 becomes "7". A null string field becomes "null" instead
     * of throwing.
     */
    public String[] getAllArray(){
        return new String[]{barcodeID()+"", isCell()+"", contigID()+"", isHighConfidence()+"", lengthInt()+"", chainID()+"", variableGene()+"",
        diversityGene()+"", joiningGene()+"", constantGene()+"", isFullLength()+"", isProductive()+"", identifierCDR3()+"",
        sequenceCDR3()+"", readCount()+"", umiCount()+"", rawClonotypeID()+"", rawConcensus()+"", isVDJ_Gated()+"", owningSample()+"", owned()+""};
    }


    /**
     * Case-sensitive substring test over 13 string fields that stops at the first hit. Booleans,
     * counts, owningPopulation, owningParent and the metadata strings are not searched. For
     * example "TRB" matches a chainID of "TRB" but not "trb". A null field reached before a match,
     * or a null attribute, throws NullPointerException.
     */
    public boolean containsAttribute(String attribute){
         return barcodeID.get().contains(attribute) || contigID.get().contains(attribute) || chainID.get().contains(attribute) || variableGene.get().contains(attribute) ||
                diversityGene.get().contains(attribute) || joiningGene.get().contains(attribute) || constantGene.get().contains(attribute) || identifierCDR3.get().contains(attribute)
                || sequenceCDR3.get().contains(attribute) || rawClonotypeID.get().contains(attribute) || rawConcensusID.get().contains(attribute)
                || owningSample.get().contains(attribute) || resoluteSequence.get().contains(attribute);
    }

    /**
     * Writes 28 values that readExternal reads back one for one. Adding, removing or reordering a
     * value here without the same change there shifts every later read, so loading fails or fields
     * get wrong values. Neither flag is written; readExternal rebuilds both through its setters.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        //StringProperties are nicely serialized using the UTF() method
        out.writeUTF(barcodeID());
        out.writeBoolean(isCell());
        out.writeUTF(contigID());
        out.writeBoolean(isHighConfidence());
        out.writeInt(lengthInt());
        out.writeUTF(chainID());
        out.writeUTF(variableGene());
        out.writeUTF(diversityGene());
        out.writeUTF(joiningGene());
        out.writeUTF(constantGene());
        out.writeBoolean(isFullLength());
        out.writeBoolean(isProductive());
        out.writeUTF(identifierCDR3());
        out.writeUTF(sequenceCDR3());
        out.writeInt(readCount());
        out.writeInt(umiCount());
        out.writeUTF(rawClonotypeID());
        out.writeUTF(rawConcensus());
        out.writeInt(isVDJ_Gated());
        out.writeUTF(owningSample());
        out.writeUTF(owningPopulation());
        // writeUTF throws NullPointerException on a null string and UTFDataFormatException when
        // the modified UTF-8 form exceeds 65535 bytes. That limit applies to each string field,
        // the metadata strings included.
        out.writeUTF(metadataCSV());
        out.writeUTF(metadataCSVShort());
        out.writeBoolean(owned());
        out.writeBoolean(removed());
        out.writeUTF(resoluteSequence());
        out.writeInt(csvTotalRows());
        // Must stay the final value, because readExternal reads it inside an EOFException guard,
        // and that only tolerates an end of stream at this point.
        out.writeUTF(owningParent());
    }
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Each read must match both the order and the type used in writeExternal: a readUTF where
        // writeInt was used takes the wrong bytes and throws or misreads every later value.
        this.setBarcode(in.readUTF());
        this.setIsCell(in.readBoolean());
        this.setContigID(in.readUTF());
        this.setIsHighConfidence(in.readBoolean());
        this.setLength(in.readInt());
        this.setChainID(in.readUTF());
        this.setVariableGene(in.readUTF());
        this.setDiversityGene(in.readUTF());
        this.setJoiningGene(in.readUTF());
        this.setConstantGene(in.readUTF());
        this.setIsFullLength(in.readBoolean());
        this.setIsProductive(in.readBoolean());
        this.setIdentifierCDR3(in.readUTF());
        // This goes through setSequenceCDR3, which also raises setSequence. Every deserialized
        // object therefore has setSequence true, and setResoluteSequence is raised when the
        // resolute sequence is read back at the end.
        this.setSequenceCDR3(in.readUTF());
        this.setCountReads(in.readInt());
        this.setCountUMI(in.readInt());
        this.setRawClonotypeID(in.readUTF());
        this.setRawConcensusID(in.readUTF());
        // Read as an int to mirror writeInt; the value is not checked.
        this.setIsVDJ_Gated(in.readInt());
        this.setOwningSample(in.readUTF());
        this.setOwningPopulation(in.readUTF());
        this.setMetadataCSV(in.readUTF());
        this.setMetadataCSVShort(in.readUTF());
        this.setOwned(in.readBoolean());
        this.setRemoved(in.readBoolean());
        this.setResoluteSequence(in.readUTF());
        this.setCSVTotalRows(in.readInt());
        // Only an EOFException is absorbed here. Any other IOException from this read, and any
        // failure earlier in the method, still propagates to the caller.
        try {
            this.setOwningParent(in.readUTF());
        } catch (EOFException e) {
            // Runs saved before owningParent was written end here, and the parent stays "Not_Assigned".
        }
    }

}
