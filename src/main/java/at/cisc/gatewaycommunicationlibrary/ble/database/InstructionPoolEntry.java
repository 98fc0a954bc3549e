/*
 * Maps one row of the instructions table: a byte instruction tied to a peripheral, an NFC chip and
 * a characteristic name, with online, transmitted and deleted flags and an optional attempt count.
 * DatabaseManager stores and lists these rows but returns none of them as unsynced.
 */
package at.cisc.gatewaycommunicationlibrary.ble.database;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "instructions")
public class InstructionPoolEntry {

    /**
     * Generated on insert unless a nonzero id was set first, which allowGeneratedIdInsert then
     * keeps.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = "C_ID")
    private int id;

    @DatabaseField(canBeNull = false)
    private String peripheral;

    @DatabaseField(canBeNull = false)
    private String nfcChip;

    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean online;

    /**
     * Kept as a raw byte array column; the constructor and setter store the caller's array itself,
     * so later edits to that array change this entry.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
    private byte[] instruction;

    @DatabaseField(canBeNull = false)
    private String characteristic;

    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean transmitted;

    /**
     * Declared nullable, but the primitive field always holds a value, so false is written when it
     * is never set.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
    private boolean deleted;

    /**
     * Boxed so the column can hold null when no count was given.
     */
    @DatabaseField(canBeNull = true)
    private Integer attempts;

    /**
     * Needed by ORMLite to build objects when it reads rows from a query.
     */
    public InstructionPoolEntry() {
    }

    /**
     * Leaves transmitted and deleted false and id 0, so insert assigns a generated id.
     */
    public InstructionPoolEntry(String peripheral, String nfcChip, boolean online, byte[] instruction, String characteristic, Integer attempts) {
        this.peripheral = peripheral;
        this.nfcChip = nfcChip;
        this.online = online;
        this.instruction = instruction;
        this.characteristic = characteristic;
        this.attempts = attempts;
    }

    public Integer getAttempts() {
        return attempts;
    }

    public String getCharacteristic() {
        return characteristic;
    }

    public int getId() {
        return id;
    }

    public byte[] getInstruction() {
        return instruction;
    }

    public String getNfcChip() {
        return nfcChip;
    }

    public String getPeripheral() {
        return peripheral;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isTransmitted() {
        return transmitted;
    }

    public void setAttempts(Integer attempts) {
        this.attempts = attempts;
    }

    public void setCharacteristic(String characteristic) {
        this.characteristic = characteristic;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInstruction(byte[] instruction) {
        this.instruction = instruction;
    }

    public void setNfcChip(String nfcChip) {
        this.nfcChip = nfcChip;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setPeripheral(String peripheral) {
        this.peripheral = peripheral;
    }

    public void setTransmitted(boolean transmitted) {
        this.transmitted = transmitted;
    }
}
