/*
 * Wraps a reply payload together with a converter error code and an NFC exception code. The caller
 * checks both through getDataOrThrow.
 */
package at.cisc.gatewaycommunicationlibrary.ble;

import at.cisc.gatewaycommunicationlibrary.acl.exception.ConverterException;
import at.cisc.gatewaycommunicationlibrary.acl.exception.NFCChipException;

import java.util.Arrays;

public class BLEResult {

    public static BLEResult create(byte[] data, int errorCode, byte exceptionCode){
        return new BLEResult(data, errorCode, exceptionCode);
    }

    private final byte[] data;
    private final int errorCode;
    private final byte exceptionCode;

    private BLEResult(final byte[] data, final int errorCode, final byte exceptionCode) {
        this.data = data;
        this.errorCode = errorCode;
        this.exceptionCode = exceptionCode;
    }

    /**
     * errorCode is checked first, so when both codes are nonzero a ConverterException is thrown;
     * the NFC path needs data to hold at least four bytes for NFCChipException.create.
     */
    public byte[] getDataOrThrow() throws ConverterException, NFCChipException {
        if(this.errorCode != 0x00)
            throw ConverterException.forErrorCode(this.errorCode, this.data);
        if(this.exceptionCode != 0x00)
            throw NFCChipException.create(this.data);

        return this.data;
    }

    @Override
    public String toString() {
        return "BLEResult{" +
                "data=" + Arrays.toString(data) +
                ", errorCode=" + errorCode +
                ", exceptionCode=" + exceptionCode +
                '}';
    }
}
