/*
 * Defines an IOException for error codes reported by the converter. Besides the code it keeps the
 * raw response bytes, so callers can inspect the payload after the failure. forErrorCode maps each
 * known code to a message; codes are grouped as small values for command and version problems, 16
 * to 19 for packet CRC and NFC tag state, 32 and 33 for tag reads and card access, and 48 for
 * firmware updates.
 */
package at.cisc.gatewaycommunicationlibrary.acl.exception;

import java.io.IOException;

public class ConverterException extends IOException {
	// ====================================
	// Error codes
	// ====================================
	public final static int UNKONW_COMMAND = 1;
	public final static int WRONG_VERSION = 2;
	public final static int CONVERTER_NAME_TOO_LONG = 3;
	public final static int WRONG_BLE_PACKET_CRC = 16;
	public final static int NFC_TAG_LOST = 17;
	public final static int NFC_ERROR = 18;
	public final static int NFC_TAG_CHANGED = 19;
	public final static int NFC_TAG_UUID_READ_ERROR = 32;
	public final static int GATEWAY_FIRMWARE_UPDATE_ERROR	= 48;
	public final static int WRITE_READ_MIFARE_CARD_ERROR = 33;
	private final int errorCode;
	private final byte[] data;

	/**
	 * The data array goes unchanged into every exception, including the default "Unknown error."
	 * case for codes such as 4 or 20.
	 */
	public static ConverterException forErrorCode(int errorCode, byte[] data) {
		switch (errorCode) {
			case UNKONW_COMMAND:
				return new ConverterException("Unknown command.", errorCode, data);
			case WRONG_VERSION:
				return new ConverterException("Wrong BLE packet version.", errorCode, data);
			case CONVERTER_NAME_TOO_LONG:
				return new ConverterException("Can not change converter name, provided string is too long. Maximal 24 UTF8 Characters.", errorCode, data);
			case WRONG_BLE_PACKET_CRC:
				return new ConverterException("Invalid CRC.", errorCode, data);
			case NFC_TAG_LOST:
				return new ConverterException("NFC tag is lost.", errorCode, data);
			case NFC_ERROR:
				return new ConverterException("General NFC error.", errorCode, data);
			case NFC_TAG_CHANGED:
				return new ConverterException("NFC tag changed.", errorCode, data);
			case NFC_TAG_UUID_READ_ERROR:
				return new ConverterException("Read NFC tag UUID failed.", errorCode, data);
			case WRITE_READ_MIFARE_CARD_ERROR:
				return new ConverterException("Write/read to MiFare card failed.", errorCode, data);
			case GATEWAY_FIRMWARE_UPDATE_ERROR:
				return new ConverterException("Write gateway firmware update failed.", errorCode, data);
			default:
				return new ConverterException("Unknown error.", errorCode, data);
		}
	}

	// ====================================
	// Exception
	// ====================================
	ConverterException(String message, byte[] data) {
		super(message);
		this.data = data;
		// The plain-message constructor records -1, which no listed constant uses, so it cannot be
		// mistaken for a converter-reported code.
		this.errorCode = -1;
	}

	ConverterException(String message, int errorCode, byte[] data) {
		super(String.format("Converter error. Error code = %d %s", errorCode, message == null ? "" : message));
		this.errorCode = errorCode;
		this.data = data;
	}

	/**
	 * Returns the same array reference that was passed in, so a change to it is visible to every
	 * holder of this exception.
	 */
	public byte[] getData() { return data; }

	public int getErrorCode() {
		return errorCode;
	}

}
