/*
 * Describes a calibration screen: the read interval, the number of samples, the four parameters
 * that control force, check a lower limit, receive writes and supply samples, and the sections to
 * show. Jackson builds it through the nested Builder, taking property values from JSON and the
 * DeviceProfile from an injected value rather than from the document. The field constraints and
 * the class-level @ValidCalibration are only checked when a validator runs on the finished object.
 * Neither the constructor nor build() checks anything.
 */
package ch.evvarix.nfcapp.model.ui;

import ch.evvarix.nfcapp.profile.DeviceProfile;
import ch.evvarix.nfcapp.profile.validation.ValidCalibration;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

@ValidCalibration
@JsonDeserialize(builder = CalibrationConfiguration.Builder.class)
public class CalibrationConfiguration {

	public static final int MIN_UPDATE_INTERVAL = 100;

	private final DeviceProfile deviceProfile;

	/**
	 * In JSON this value arrives as "updateIntervalMs" through setUpdateIntervalMs. If it is
	 * omitted it stays 0 and fails this check.
	 */
	@Min(value = MIN_UPDATE_INTERVAL, message = "updateIntervalMs needs to be greater " + MIN_UPDATE_INTERVAL + " ms")
	private final int continuousReadIntervalMs;

	@Min(value = 0, message = "sampleNumber needs to be greater than 0")
	private final int sampleNumber;

	@NotNull(message = "parameterForceControl cannot be null")
	private final DisplayParameter parameterForceControl;

	/**
	 * This value and the reset value below have no constraints and stay null when absent from
	 * JSON.
	 */
	private final String forceControlSetValue;

	private final String forceControlResetValue;

	@NotNull(message = "parameterWithCheckedLowerLimit cannot be null")
	private final DisplayParameter parameterWithCheckedLowerLimit;

	@NotNull(message = "parameterWritten cannot be null")
	private final DisplayParameter parameterWritten;

	@NotNull(message = "parameterSampled cannot be null")
	private final DisplayParameter parameterSampled;

	@Valid
	@NotEmpty
	List<Section> sections;

	/**
	 * Stores every argument as given. The sections list is kept by reference, so later changes to
	 * the caller's list show up here.
	 */
	public CalibrationConfiguration(DeviceProfile deviceProfile, int continuousReadIntervalMs, int sampleNumber,
									String forceControlSetValue, String forceControlResetValue,
									DisplayParameter parameterForceControl,
									DisplayParameter parameterWithCheckedLowerLimit,
									DisplayParameter parameterWritten,
									DisplayParameter parameterSampled,
									List<Section> sections) {
		this.deviceProfile = deviceProfile;
		this.continuousReadIntervalMs = continuousReadIntervalMs;
		this.sampleNumber = sampleNumber;
		this.parameterForceControl = parameterForceControl;
		this.forceControlSetValue = forceControlSetValue;
		this.forceControlResetValue = forceControlResetValue;
		this.parameterWithCheckedLowerLimit = parameterWithCheckedLowerLimit;
		this.parameterWritten = parameterWritten;
		this.parameterSampled = parameterSampled;
		this.sections = sections;
	}

	public int getContinuousReadIntervalMs() {
		return continuousReadIntervalMs;
	}

	public DeviceProfile getDeviceProfile() {
		return deviceProfile;
	}

	public String getForceControlResetValue() {
		return forceControlResetValue;
	}

	public String getForceControlSetValue() {
		return forceControlSetValue;
	}

	public DisplayParameter getParameterForceControl() {
		return parameterForceControl;
	}

	public DisplayParameter getParameterSampled() {
		return parameterSampled;
	}

	public DisplayParameter getParameterWithCheckedLowerLimit() {
		return parameterWithCheckedLowerLimit;
	}

	public DisplayParameter getParameterWritten() {
		return parameterWritten;
	}

	public int getSampleNumber() {
		return sampleNumber;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<Section> getSections() {
		return sections;
	}

	/**
	 * withPrefix "set" makes Jackson map a JSON property such as "sampleNumber" to
	 * setSampleNumber. It then calls build() to produce the configuration.
	 */
	@JsonPOJOBuilder(withPrefix = "set")
	public static class Builder {

		private final DeviceProfile deviceProfile;

		private int continuousReadIntervalMs;

		private int sampleNumber;

		private String forceControlSetValue;

		private String forceControlResetValue;

		private DisplayParameter parameterForceControl;

		private DisplayParameter parameterWithCheckedLowerLimit;

		private DisplayParameter parameterWritten;

		private DisplayParameter parameterSampled;

		private List<Section> sections = new ArrayList<>();

		/**
		 * Jackson fills deviceProfile from the injectable values configured on the mapper or
		 * reader, not from the JSON content.
		 */
		public Builder(@JacksonInject DeviceProfile deviceProfile) {
			this.deviceProfile = deviceProfile;
		}

		public CalibrationConfiguration build() {
			return new CalibrationConfiguration(deviceProfile, continuousReadIntervalMs, sampleNumber,
												forceControlSetValue, forceControlResetValue,
												parameterForceControl,
												parameterWithCheckedLowerLimit,
												parameterWritten,
												parameterSampled, sections);
		}

		public Builder setForceControlResetValue(String forceControlResetValue) {
			this.forceControlResetValue = forceControlResetValue;
			return this;
		}

		public Builder setForceControlSetValue(String forceControlSetValue) {
			this.forceControlSetValue = forceControlSetValue;
			return this;
		}

		public Builder setParameterForceControl(DisplayParameter parameterForceControl) {
			this.parameterForceControl = parameterForceControl;
			return this;
		}

		public Builder setParameterSampled(DisplayParameter parameterSampled) {
			this.parameterSampled = parameterSampled;
			return this;
		}

		public Builder setParameterWithCheckedLowerLimit(DisplayParameter parameterWithCheckedLowerLimit) {
			this.parameterWithCheckedLowerLimit = parameterWithCheckedLowerLimit;
			return this;
		}

		public Builder setParameterWritten(DisplayParameter parameterWritten) {
			this.parameterWritten = parameterWritten;
			return this;
		}

		public Builder setSampleNumber(int sampleNumber) {
			this.sampleNumber = sampleNumber;
			return this;
		}

		/**
		 * Replaces the default list. Passing null leaves sections null, which validation rejects.
		 */
		public Builder setSections(List<Section> sections) {
			this.sections = sections;
			return this;
		}

		/**
		 * Its name differs from the field, so the JSON key is "updateIntervalMs", not
		 * "continuousReadIntervalMs".
		 */
		public Builder setUpdateIntervalMs(int continuousReadIntervalMs) {
			this.continuousReadIntervalMs = continuousReadIntervalMs;
			return this;
		}
	}
}
