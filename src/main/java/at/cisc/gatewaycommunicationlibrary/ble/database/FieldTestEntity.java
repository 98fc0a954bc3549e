/*
 * Maps one row of the field_test table to an object whose annotated fields ORMLite reads on insert
 * and fills on query; the accessors only copy values in and out. DatabaseManager inserts these
 * rows, lists those whose sync column is false and later sets that column to true for all of them.
 */
package at.cisc.gatewaycommunicationlibrary.ble.database;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.Timestamp;

@DatabaseTable(tableName = "field_test")
public class FieldTestEntity {

    /**
     * Generated by the database on insert and written back into the object; allowGeneratedIdInsert
     * lets a row keep an id already set through setId instead.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = "C_ID")
    private int id;

    /**
     * Columns marked canBeNull false reject null, so an insert with any of these strings unset
     * fails and DatabaseManager.insert returns false.
     */
    @DatabaseField(canBeNull = false)
    private String actuatorSeriesNo;
    @DatabaseField(canBeNull = false)
    private String actuatorType;
    @DatabaseField(canBeNull = false)
    private long sequenceNo;
    /**
     * Stored as a SQL timestamp column rather than as a string.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.TIME_STAMP)
    private Timestamp dateTime;
    @DatabaseField(canBeNull = false)
    private String gatewayId;
    /**
     * The three version strings may be left null.
     */
    @DatabaseField
    private String fwVersion;
    @DatabaseField
    private String bleStackVersion;
    @DatabaseField
    private String bleAppVersion;
    @DatabaseField(canBeNull = false)
    private String smartphoneId;
    @DatabaseField(canBeNull = false)
    private String smartphoneOS;
    @DatabaseField(canBeNull = false)
    private String instruction;
    @DatabaseField(canBeNull = false)
    private String response;
    @DatabaseField(canBeNull = false)
    private String status;
    /**
     * Primitive ints can never be null, so an unset reading is stored as 0 rather than rejected.
     */
    @DatabaseField(canBeNull = false)
    private int bleLinkRSSI;
    @DatabaseField(canBeNull = false)
    private int battLevel;
    @DatabaseField(canBeNull = false)
    private int temperature;
    @DatabaseField(canBeNull = false)
    private int humidity;
    /**
     * The column takes the field name sync, and DatabaseManager queries and updates it by that
     * literal name, so renaming the field breaks those calls; new rows start false.
     */
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean sync;
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean battCharging;

    public String getActuatorSeriesNo() {
        return actuatorSeriesNo;
    }

    public String getActuatorType() {
        return actuatorType;
    }

    public int getBattLevel() {
        return battLevel;
    }

    public String getBleAppVersion() {
        return bleAppVersion;
    }

    public int getBleLinkRSSI() {
        return bleLinkRSSI;
    }

    public String getBleStackVersion() {
        return bleStackVersion;
    }

    public Timestamp getDateTime() {
        return dateTime;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public int getHumidity() {
        return humidity;
    }

    public int getId() {
        return id;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getResponse() {
        return response;
    }

    public long getSequenceNo() {
        return sequenceNo;
    }

    public String getSmartphoneId() {
        return smartphoneId;
    }

    public String getSmartphoneOS() {
        return smartphoneOS;
    }

    public String getStatus() {
        return status;
    }

    public int getTemperature() {
        return temperature;
    }

    public boolean isBattCharging() {
        return battCharging;
    }

    /**
     * An object loaded before updateSync ran keeps its old value, since the update changes only
     * the stored rows.
     */
    public boolean isSync() {
        return sync;
    }

    public void setActuatorSeriesNo(String actuatorSeriesNo) {
        this.actuatorSeriesNo = actuatorSeriesNo;
    }

    public void setActuatorType(String actuatorType) {
        this.actuatorType = actuatorType;
    }

    public void setBattCharging(boolean battCharging) {
        this.battCharging = battCharging;
    }

    public void setBattLevel(int battLevel) {
        this.battLevel = battLevel;
    }

    public void setBleAppVersion(String bleAppVersion) {
        this.bleAppVersion = bleAppVersion;
    }

    public void setBleLinkRSSI(int bleLinkRSSI) {
        this.bleLinkRSSI = bleLinkRSSI;
    }

    public void setBleStackVersion(String bleStackVersion) {
        this.bleStackVersion = bleStackVersion;
    }

    /**
     * The Timestamp is kept by reference, so later changes to the passed object also change this
     * entity.
     */
    public void setDateTime(Timestamp dateTime) {
        this.dateTime = dateTime;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    /**
     * A nonzero id set before insert is used as the row key instead of a generated one.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setSequenceNo(long sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public void setSmartphoneId(String smartphoneId) {
        this.smartphoneId = smartphoneId;
    }

    public void setSmartphoneOS(String smartphoneOS) {
        this.smartphoneOS = smartphoneOS;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }
}
