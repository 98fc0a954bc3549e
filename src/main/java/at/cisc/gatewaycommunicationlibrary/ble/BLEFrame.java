package at.cisc.gatewaycommunicationlibrary.ble;

import android.util.Log;

import at.cisc.gatewaycommunicationlibrary.acl.exception.BLECommunicationException;
import at.cisc.gatewaycommunicationlibrary.acl.exception.BLEFrameException;
import at.cisc.gatewaycommunicationlibrary.utils.ByteUtils;
import at.cisc.gatewaycommunicationlibrary.utils.Utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Die Klasse <code>BLEFrame</code> ist eine Datenabstraktion für Pakteinformationen zur BluetoothLE-Übertragung. Alle Daten
 * eines Paktes werden in diesem Objekt in entsprechenden Attributen geladen, um zu einem Bytearray gefasst zu werden.</p>
 *
 * <table border="2" rules="groups">
 *     <tr><th>type</th><th>version</th><th>mode</th><th>length</th><th>data</th><th>crc</th></tr>
 *     <tr><td align="right">byte</td><td align="right">byte</td><td align="right">byte</td><td align="right">byte or integer</td><td>byte array</td><td align="right">short</td>
 * </table>
 */
public class BLEFrame implements Cloneable {

    /**
     * Normal frames use a 4-byte header with a 1-byte length, and long frames a 7-byte header with
     * a 4-byte big-endian length. Payload and a 2-byte CRC follow.
     */
    public final static byte TYPE_EVVARIX_ACTUATOR = 0b00000000;
    public final static byte TYPE_GATEWAY = 0b00000001;
    public final static byte TYPE_ERROR = 0b00000010;
    public final static byte TYPE_EXCEPTION = 0b00000011;

    public static final byte BLE_FRAME_VERSION = 0b00000001;
    public static final byte BLE_FRAME_MODE_NORMAL_FRAME = (byte)0;
    public static final byte BLE_FRAME_MODE_LONG_FRAME = (byte)1;

    public static final int BLE_FRAME_HEADER_LENGTH_NORMAL_FRAME = 4;
    public static final int BLE_FRAME_HEADER_LENGTH_LONG_FRAME = 7;

    private static final int MAX_DATA_LEN_NORMAL_FRAME = 255;
    public static final int BLE_FRAME_MAX_LENGTH = 2048;
    public static final int BLE_FRAME_CRC_SIZE = 2;

    public static final int BLE_FRAME_MAX_CHUNK_LENGTH = 50;

    private byte type;
    private byte version;
    private byte mode;
    private byte []data;
    private int length;
    //crc-16
    private byte[] mCRCNibble = null;
    private short crc;

    private static final String TAG = BLEFrame.class.getSimpleName();
    /**
     * Never reset, like mCRCNibble, so chunked receiving needs a fresh instance per frame.
     */
    private int mDataCount = 0;

    /**
     * Der Constructor für ein <code>BLEFrame</code> Objekt. Es müssen der Typ des Paktes und die eigentlichen
     * Paktdaten übergeben werden. Die Version des Paktes wird automatisch initialisiert. Über die Variablenlänge der übergebenen Daten
     * wird der Modus automatisch erkannt. Er kann jedoch auch explizit gesetzt werden. Die Länge der Paktdaten wird über die übergebenen Daten
     * ermittelt und gesetzt.</p>
     *
     * <b>Hinweis:</b> Für die Variable type sind die Konstanten TYPE_EVVARIX_ACTUATOR, TYPE_GATEWAY, TYPE_ERROR
     * oder TYPE_EXCEPTION dieser Klasse vorgesehen.
     *
     * @param type	Pakttyp, z.B. TYPE_EVVARIX_ACTUATOR oder TYPE_GATEWAY
     * @param data	Paktdaten
     */
    public BLEFrame(byte type, byte [] data){
        this.type = type;
        this.version = BLE_FRAME_VERSION;
        // Above 255 payload bytes the length no longer fits one byte, so long mode is used.
        if(data.length > MAX_DATA_LEN_NORMAL_FRAME){
            this.mode = BLE_FRAME_MODE_LONG_FRAME;
        }
        else {this.mode = BLE_FRAME_MODE_NORMAL_FRAME;}
        this.data = data;
        this.length = data.length;
        //crc

        ByteBuffer b = ByteBuffer.allocate(this.getFrameHeaderLength() + this.length);
        // The CRC covers header and payload only. For example, 3 payload bytes give a 7-byte CRC
        // input and a 9-byte frame.
        b.put(this.type).put(this.version).put(this.mode);
        if (this.mode == BLE_FRAME_MODE_LONG_FRAME){
            b.putInt(this.length);
        }
        else {
            int l = 0xFF;
            l = length & l;
            b.put((byte)l);
        }

        b.put(this.data);
        this.crc = (ByteUtils.calculateCRC16(b.array()));
    }

    /**
     * Der Constructor für die eigene Property-Zuweisung im Anschluss an die Instanziierung eines <code>BLEFrame</code> Objekts.
     */
    public BLEFrame() {
    }

    /**
     * Diese Methode überprüft die CRC-16 Prüfsumme eines geladenen Paktes. Es wird ein Boolean-Wert zurückgegeben, der bei
     * Übereinstimmung den Wert <em>true</em> hat, und bei Abweichung den Wert <em>false</em>.</p>
     *
     * <b>Hinweis:</b> Es ist wichtig, dass bei der Verwendung dieser Methode bei einem Objekt vom Typ <code>BLEFrame</code>
     * die Daten in die entsprechenden Variablen geladen wurden.
     *
     */
    public boolean checkCRC16(){
        // data must hold exactly length bytes. More overflows the buffer, and fewer misplaces the
        // CRC.
        int l = getFrameHeaderLength() + length + BLE_FRAME_CRC_SIZE;
        ByteBuffer b = ByteBuffer.allocate(l);
        b.put(this.type).put(this.version).put(this.mode);
        if (this.mode == BLE_FRAME_MODE_LONG_FRAME){
            b.putInt(this.length);
        }
        else {
            int il = 0xFF;
            il = length & il;
            b.put((byte)il);
        }
        b.put(this.data).putShort(this.crc);
        final boolean corretCRC = ByteUtils.checkCRC16(b.array());
        Log.d(TAG, "BLE frame check CRC: " + corretCRC);
        return corretCRC;
    }

    public void checkLength() throws BLECommunicationException {
        // The limit includes header and CRC, so a long frame carries at most 2048 - 7 - 2 = 2039
        // payload bytes.
        if(convertToByteArray().length > BLE_FRAME_MAX_LENGTH){
            throw BLECommunicationException.forErrorCode(BLECommunicationException.MAX_FRAME_LENGTH_ERROR);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the data and mCRCNibble arrays.
        return super.clone();
    }

    private static boolean isValidDataLength(int dataLength) {
        // Also rejects negative values, which a 4-byte length can carry.
        return dataLength >= 0 && dataLength <= BLE_FRAME_MAX_LENGTH;
    }

    public byte[] convertToByteArray(){
        ByteBuffer b = ByteBuffer.allocate(this.getFrameHeaderLength() + this.length + BLE_FRAME_CRC_SIZE);
        b.put(this.type).put(this.version).put(this.mode);
        if (this.mode == BLE_FRAME_MODE_LONG_FRAME){
            b.putInt(this.length);
        }
        else {
            // With mode set to normal but length above 255, only the low byte is written: 300
            // becomes 44.
            int l = 0xFF;
            l = this.length & l;
            b.put((byte)l);
        }
        b.put(this.data).putShort(this.crc);
        return b.array();
    }

    /**
     * Diese Methode liefert die CRC-16 Prüfsumme eines geladen Paktes.
     *
     * @return CRC-16 Prüfsumme
     */
    public short getCrc() {
        return this.crc;
    }

    public byte[] getData() {
        return data;
    }

    public final int getFrameHeaderLength(){
        if (this.mode == BLE_FRAME_MODE_LONG_FRAME){
            return BLE_FRAME_HEADER_LENGTH_LONG_FRAME;
        }
        else {
            return BLE_FRAME_HEADER_LENGTH_NORMAL_FRAME;
        }
    }

    public int getLength() {
        return length;
    }

    public byte getMode() {
        return mode;
    }

    public byte getType() {
        return type;
    }

    public byte getVersion() {
        return version;
    }

    /**
     * Assembles a frame from chunks after parseHeader has set mode and length. realDataLength
     * counts the payload and CRC bytes of this chunk, excluding the header that only the first
     * chunk carries. Returns true once the whole CRC is known.
     */
    public boolean parseDataChunks(byte data[], int realDataLength) throws BLEFrameException {
        Log.d(TAG, "Parse data chunk {" + Utils.bytesToHex(data) + "}");
        ByteBuffer b = ByteBuffer.wrap(data);
        int dataIndex;
        boolean crcLowByteFound = false;
        if (realDataLength == 0){
            throw BLEFrameException.forErrorCode(BLEFrameException.WRONG_STRUCTURE);
        }

        // The previous chunk ended with the CRC high byte, so this chunk starts with the low byte.
        if(this.mCRCNibble != null){
            this.mCRCNibble[0] = b.get();
            // Masking stops sign extension of the low byte: high 0xAB and low 0xCD give 0xABCD.
            this.crc = (short)((this.mCRCNibble[1] << 8) | (this.mCRCNibble[0] & 0xFF));
            crcLowByteFound = true;
        }

        // First chunk: the payload starts after the header.
        if (this.data == null || this.mDataCount == 0){
            if (!isValidDataLength(this.length)) {
                throw BLEFrameException.forErrorCode(BLEFrameException.DATA_LENGTH_ERROR);
            }
            int headerLength = this.getFrameHeaderLength();
            dataIndex = headerLength;
            this.data = new byte[this.length];
        }
        else{
            dataIndex = 0;
        }

        if (this.mDataCount + realDataLength > this.length || this.mDataCount == this.length){//letztes Paket
            // Example with length 60: chunk one holds 46 payload bytes, and chunk two holds 14
            // plus 2 CRC bytes, so 60 - 46 - 16 = -2. The CRC is taken from the last two bytes of
            // the array.
            if(this.length - this.mDataCount - realDataLength == -2){//both crc bytes inside
                System.arraycopy(data, dataIndex, this.data, this.mDataCount, (realDataLength - 2));
                this.mDataCount += (realDataLength - 2);
                this.crc = b.getShort(data.length - 2);
                Log.d("","");
                return true;
            }
            // Otherwise one CRC byte ends this chunk. Example with length 95: after 46 bytes, a
            // 50-byte chunk holds 49 payload bytes and the high byte, and a 1-byte chunk follows
            // with the low byte.
            try {
                System.arraycopy(data, dataIndex, this.data, this.mDataCount, (realDataLength - 1));
            } catch (Exception e){
                // Fewer bytes than realDataLength claims, or payload past length, count as a frame
                // length error.
                throw BLEFrameException.forErrorCode(BLEFrameException.FRAME_LENGTH_ERROR);
            }

            this.mDataCount += (realDataLength - 1);
            this.mCRCNibble = new byte[2];
            this.mCRCNibble[1] = b.get(data.length-1);//last byte
        }
        else {
            System.arraycopy(data, dataIndex, this.data, this.mDataCount, realDataLength);
            this.mDataCount += realDataLength;
        }

        // False while the CRC is still incomplete, true for the chunk that delivered the low byte.
        return crcLowByteFound;
    }

    /**
     * Returns the header length, 4 or 7. Too few bytes and a length outside 0 to 2048 both give
     * GENERAL_PARSE_ERROR.
     */
    public int parseHeader(byte headerData[]) throws BLEFrameException {
        try {
            ByteBuffer b = ByteBuffer.wrap(headerData);
            type = b.get();
            version = b.get();
            mode = b.get();

            if (mode == BLE_FRAME_MODE_LONG_FRAME){
                length = b.getInt();
            }

            else {
                length = (b.get() & 0xFF);
            }
        } catch (Exception e){
            Log.e(TAG, "Parse header error: " + e.getMessage());
            throw BLEFrameException.forErrorCode(BLEFrameException.GENERAL_PARSE_ERROR);
        }

        if (!isValidDataLength(length)) {
            Log.e(TAG, "Parse header error: invalid data length " + length);
            throw BLEFrameException.forErrorCode(BLEFrameException.GENERAL_PARSE_ERROR);
        }

        Log.d(TAG, "Parse header from raw {" + Utils.bytesToHex(headerData) + "}. BLE frame " + toString());
        return mode == BLE_FRAME_MODE_LONG_FRAME ? BLE_FRAME_HEADER_LENGTH_LONG_FRAME : BLE_FRAME_HEADER_LENGTH_NORMAL_FRAME;
    }

    /**
     * Parses one complete frame. Bytes after the CRC are ignored, and the CRC is not verified.
     */
    public void parseRawData(byte []rawData) throws BLEFrameException {
        try {
            ByteBuffer b = ByteBuffer.wrap(rawData);
            type = b.get();
            version = b.get();
            mode = b.get();

            if (mode == BLE_FRAME_MODE_LONG_FRAME){
                this.length = b.getInt();
            }

            else {
                this.length = (b.get() & 0xFF);
            }
            // Stops a length larger than the received bytes before allocating.
            if (!isValidDataLength(this.length) || this.length > b.remaining()) {
                throw BLEFrameException.forErrorCode(BLEFrameException.DATA_LENGTH_ERROR);
            }
            this.data = new byte[this.length];
            b.get(this.data, 0, this.length);
            this.crc = b.getShort();
        } catch (Exception e){
            Log.e(TAG, "Parse frame error: " + e.getMessage());
            throw BLEFrameException.forErrorCode(BLEFrameException.GENERAL_PARSE_ERROR);
        }


        Log.d(TAG, "Parse frame from raw {" + Utils.bytesToHex(rawData) + "}. BLE frame " + toString());
    }

    /**
     * Diese Methode erlaubt es die Paktdaten manuell festzulegen. Allerdings werden die anderen
     * Properties des <code>BLEFrame</code> Objekts dadurch nicht angepasst.
     *
     * @param data Paktdaten
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Diese Methode erlaubt es die Paktdatenlänge manuell festzulegen. Allerdings werden die anderen
     * Properties des <code>BLEFrame</code> Objekts dadurch nicht angepasst.
     *
     * @param length Paktdatenlänge
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Diese Methode erlaubt es den Paktmodus manuell festzulegen.</p>
     *
     * <b>Hinweis:</b> Dadurch wird lediglich der Paktmodus im Objekt geändert, nicht aber die Kodierung vorgenommen.
     *
     * @param mode Paktmodus
     */
    public void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Diese Methode ermöglicht die manuelle Festlegung des Pakttyps.</p>
     *
     * <b>Hinweis:</b> Dadurch wird lediglich der Pakttyp im Objekt geändert, nicht aber die Kodierung vorgenommen.
     *
     * @param type Pakttyp
     */
    public void setType(byte type) {
        this.type = type;
    }

    /**
     * Diese Methode ermöglicht die manuelle Festlegung der Pakt-Version.</p>
     *
     * <b>Hinweis:</b> Dadurch wird lediglich die Pakt-Version im Objekt geändert, nicht aber die Kodierung vorgenommen.
     *
     * @param version Pakt-Version
     */
    public void setVersion(byte version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "BLEFrame{" +
                "type=" + type +
                ", version=" + version +
                ", mode=" + mode +
                ", length=" + length +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
