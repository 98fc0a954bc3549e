/*
 * Holds one analytics record of an assistant event: what happened (event and error ids, success,
 * duration, timestamp), the field device and its NFC and tunnel state, the phone and app
 * environment, and the root exception's details. Only getters and a toString are declared, so the
 * record is read-only from outside. Jackson handles the timestamp through its format annotation,
 * and the two enums supply the event and error codes.
 */
package ch.evvarix.nfcapp.analytics;

import ch.evvarix.nfcapp.profile.DeviceProfile;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.google.common.base.MoreObjects;

import marker.Marker;

import mp.tunnel.LockState;
import mp.tunnel.ChipType;

import java.util.Date;

@Marker
public class AssistantEventLogEntry {

	private String appVersion;
	private String bluetoothConverterAddress;
	private String brand;
	private String context;
	private String correlationId;
	/**
	 * Primitive, so it reads false when never set. The boxed fields around it (Boolean, Long,
	 * Integer, Float, Byte) can be null instead.
	 */
	private boolean debugMode;
	private String device;
	private String deviceDataVersion;
	private String deviceFirmware;
	private String deviceHeaderVersion;
	private DeviceProfile.Source deviceProfileSource;
	private String deviceType;
	private ErrorId errorId;
	private Long eventDuration;
	private EventId eventId;

	/**
	 * Jackson writes and reads this Date as text: seconds precision, a numeric zone offset, US
	 * locale. "##default" is Jackson's marker for using the mapper's own time zone rather than a
	 * fixed one.
	 */
	@JsonFormat(locale = "US", pattern = "yyyy-MM-dd'T'HH:mm:ssZ", shape = JsonFormat.Shape.STRING, timezone = "##default")
	private Date eventTimestamp;
	private String exceptionRawOutput;
	private Float freeExternStorageMB;
	private Float freeInternStorageMB;
	/**
	 * Primitive float, unlike the two storage fields, so an unset value appears as 0.0 rather than
	 * null.
	 */
	private float freeNativeHeapMB;
	private Integer httpStatus;
	private String installationSource;
	private Boolean isUserLoggedIn;
	private String manufacturer;
	private String model;
	private LockState mpTunnelState;
	private Byte nfcProtocolVersion;
	private ChipType nfcType;
	private String osVersion;
	private String rootExceptionClassName;
	private String rootExceptionMessage;
	private String rootExceptionStackTrace;
	private String scoreNickName;
	private Integer scoreValue;
	private String sdkVersion;
	private String serialNumber;
	private Boolean success;

	public String getAppVersion() {
		return appVersion;
	}

	public String getBluetoothConverterAddress() {
		return bluetoothConverterAddress;
	}

	public String getBrand() {
		return brand;
	}

	public String getContext() {
		return context;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public String getDevice() {
		return device;
	}

	public String getDeviceDataVersion() {
		return deviceDataVersion;
	}

	public String getDeviceFirmware() {
		return deviceFirmware;
	}

	public String getDeviceHeaderVersion() {
		return deviceHeaderVersion;
	}

	public DeviceProfile.Source getDeviceProfileSource() {
		return deviceProfileSource;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public ErrorId getErrorId() {
		return errorId;
	}

	public Long getEventDuration() {
		return eventDuration;
	}

	public EventId getEventId() {
		return eventId;
	}

	/**
	 * Returns a copy, so a caller changing the returned Date cannot change this record. A null
	 * timestamp stays null.
	 */
	public Date getEventTimestamp() {
		return eventTimestamp != null ? new Date(eventTimestamp.getTime()) : null;
	}

	public String getExceptionRawOutput() {
		return exceptionRawOutput;
	}

	public Float getFreeExternStorageMB() {
		return freeExternStorageMB;
	}

	public Float getFreeInternStorageMB() {
		return freeInternStorageMB;
	}

	public float getFreeNativeHeapMB() {
		return freeNativeHeapMB;
	}

	public Integer getHttpStatus() { return httpStatus; }

	public String getInstallationSource() {
		return installationSource;
	}

	/**
	 * Bean naming drops "get", so Jackson names this property "isUserLoggedIn", matching the
	 * field.
	 */
	public Boolean getIsUserLoggedIn() {
		return isUserLoggedIn;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getModel() {
		return model;
	}

	public LockState getMpTunnelState() {
		return mpTunnelState;
	}

	public Byte getNfcProtocolVersion() {
		return nfcProtocolVersion;
	}

	public ChipType getNfcType() {
		return nfcType;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getRootExceptionClassName() {
		return rootExceptionClassName;
	}

	public String getRootExceptionMessage() {
		return rootExceptionMessage;
	}

	public String getRootExceptionStackTrace() {
		return rootExceptionStackTrace;
	}

	public String getScoreNickName() { return scoreNickName; }

	public Integer getScoreValue() { return scoreValue; }

	public String getSdkVersion() {
		return sdkVersion;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public Boolean getSuccess() {
		return success;
	}

	/**
	 * The "is" prefix on a primitive boolean gives the property name "debugMode".
	 */
	public boolean isDebugMode() {
		return debugMode;
	}

	/**
	 * Lists every field, including nulls because omitNullValues is not called, so the text can be
	 * long when the stack trace is set. The raw exception output is labelled
	 * "rootExceptionRawOutput", not its field name.
	 */
	@Override
	public String toString() {

		return MoreObjects.toStringHelper(this)
			.add("eventId", eventId)
			.add("eventTimestamp", eventTimestamp)
			.add("success", success)
			.add("errorId", errorId)
			.add("eventDuration", eventDuration)
			.add("serialNumber", serialNumber)
			.add("deviceHeaderVersion", deviceHeaderVersion)
			.add("deviceDataVersion", deviceDataVersion)
			.add("deviceFirmware", deviceFirmware)
			.add("deviceType", deviceType)
			.add("mpTunnelState", mpTunnelState)
			.add("nfcProtocolVersion", nfcProtocolVersion)
			.add("nfcType", nfcType)
			.add("deviceProfileSource", deviceProfileSource)
			.add("rootExceptionClassName", rootExceptionClassName)
			.add("rootExceptionMessage", rootExceptionMessage)
			.add("rootExceptionStackTrace", rootExceptionStackTrace)
			.add("rootExceptionRawOutput", exceptionRawOutput)
			.add("bluetoothConverterAddress", bluetoothConverterAddress)
			.add("appVersion", appVersion)
			.add("debugMode", debugMode)
			.add("model", model)
			.add("brand", brand)
			.add("device", device)
			.add("osVersion", osVersion)
			.add("sdkVersion", sdkVersion)
			.add("installationSource", installationSource)
			.add("manufacturer", manufacturer)
			.add("freeInternStorageMB", freeInternStorageMB)
			.add("freeExternStorageMB", freeExternStorageMB)
			.add("freeNativeHeapMB", freeNativeHeapMB)
			.add("correlationId", correlationId)
			.add("context", context)
			.add("scoreNickName", scoreNickName)
			.add("scoreValue", scoreValue)
			.add("isUserLoggedIn", isUserLoggedIn)
			.add("httpStatus", httpStatus)
			.toString();
	}

	/**
	 * No constant has a custom JSON name, so Jackson writes each as its Java name. Renaming a
	 * constant changes what is serialized and what older data deserializes to.
	 */
	public enum EventId {
		NFC_READ,
		NFC_WRITE,
		APP_CRASHED,
		RUNTIME_ERROR,
		CLOUD_UPLOAD,
		CLOUD_REQUEST_DELETED,
		CHECK_CONFIGURATION_IN_PROJECT,
		CHECK_CONFIGURATION_NO_PROJECT,
		TRENDING_STARTED,
		CALIBRATION_COMPLETED,
		ZONEEASE_SYNC_ERROR,
		ZONEEASE_DEVICE_CLAIM,
		ZONEEASE_DEVICE_REASSIGNMENT,
		ZONEEASE_DEVICE_RECONFIGURATION,
		ZONEEASE_COMMISSIONING_OF_BOX,
		ZONEEASE_RECOMMISSIONING_OF_BOX,
		WORKFLOW_COMPLETED,
		WORKFLOW_CANCELLED,
		WORKFLOW_STARTED,
		GENERATE_REPORT,
		LOAD_REPORT,
		AUTH0_ERROR,
		SIMPLE_COMMISSIONING,
		LOGIN_ERROR,
		EASTER_EGG_HIGH_SCORE,
	}

	/**
	 * Serialized by constant name in the same way, so renaming or removing a constant breaks
	 * reading records that contain the old name.
	 */
	public enum ErrorId {
		UNSUPPORTED_DEVICE,
		TAG_LOST,
		BLE_ERROR,
		CRC_FAILURE,
		WRONG_DEVICE,
		WRONG_DEVICE_TYPE,
		WRONG_POWER_STATE,
		VALUES_NOT_READ_OR_WRITTEN,
		UNKNOWN
	}
}
