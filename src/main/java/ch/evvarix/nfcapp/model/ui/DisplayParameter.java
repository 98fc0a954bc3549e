/*
 * Builds one display parameter of a UI profile, the setting a screen shows or edits, from JSON
 * through the nested Builder. Jackson fills the Builder through its set-prefixed setters, injects
 * the DeviceProfile, and calls build. build copies the plain settings onto a new DisplayParameter
 * through the static field accessors, then derives the rest in a fixed order: it checks and
 * converts the reset value, resolves property names into DeviceProperty objects, computes a
 * default maximum length and decides whether a length-8 integer is shown as a string. After build
 * the object is only read; the charset, trending support and unit-aware decimal digits are
 * computed on request from the resolved properties and settings.
 */
package ch.evvarix.nfcapp.model.ui;

import ch.evvarix.nfcapp.profile.DecodingIntegerKeyDeserializer;
import ch.evvarix.nfcapp.profile.DeviceProfile;
import ch.evvarix.nfcapp.profile.DeviceProperty;
import ch.evvarix.nfcapp.profile.PropertyType;
import ch.evvarix.nfcapp.profile.StringPropertyEncoderDecoder;
import ch.evvarix.nfcapp.profile.Unit;
import ch.evvarix.nfcapp.profile.UnitConverter;
import ch.evvarix.nfcapp.profile.validation.ValidDisplayParameter;

import ch.ergon.android.util.AppLog.TagLogger;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * Deserialization goes through Builder, so a parameter created from a profile always gets its
 * defaults and derived values from build; the class-level constraint annotation is checked
 * separately by bean validation.
 */
@ValidDisplayParameter
@JsonDeserialize(builder = DisplayParameter.Builder.class)
public class DisplayParameter implements VisibilityProvider {
    /**
     * Index of the capturing group in PARAMETER_REFERENCE_PATTERN that holds the referenced name;
     * for "${temp}" group 1 is "temp". "${}" also matches, with an empty group, and a name cannot
     * contain a closing brace.
     */
    public static final int PARAMETER_REFERENCE_PATTERN_NAME_GROUP = 1;

    /** Matches parameter references of the form ${parameterName}. */
    public static final Pattern PARAMETER_REFERENCE_PATTERN = Pattern.compile("\\$\\{([^}]*)}");

    /**
     * Editable.forValue lower-cases its input before checking this set, so "Yes" and "TRUE" both
     * give YES.
     */
    private static final Set<String> VALUES_YES = ImmutableSet.of("yes", "true");
    /**
     * Checked in lower case as well, so "False" and "NO" both give NO.
     */
    private static final Set<String> VALUES_NO = ImmutableSet.of("no", "false");
    /**
     * Unlike the yes and no sets, forValue checks this one with the input as written, so only the
     * exact spelling "withReleaseCode" gives WITH_RELEASE_CODE.
     */
    private static final Set<String> VALUES_WITH_RELEASE_CODE = ImmutableSet.of("withReleaseCode");

    /**
     * For example "flow_2" passes and "2flow" or "flow-2" fail; the rejected value is put into the
     * message.
     */
    @NotNull
    @javax.validation.constraints.Pattern(regexp = "[a-zA-Z][0-9a-zA-Z_]*",
            message = "Name must start with a letter and only contain letters, numbers and underscore characters. (${validatedValue})")
    private String name;

    /**
     * Set from the configured names by Builder.setDeviceProperties; when no names are configured
     * it holds the property named after the parameter itself, and it is empty for WARNING and
     * BUTTON.
     */
    @NotNull
    private Set<DeviceProperty> inputDeviceProperties;

    /** outputDeviceProperties may be empty. */
    @NotNull
    private Set<DeviceProperty> outputDeviceProperties;

    /**
     * Resolved from names just like the input and output sets, but it never falls back to the
     * parameter name.
     */
    @NotNull
    private Set<DeviceProperty> overriddenDeviceProperties;

    private TranslatedString displayTitle;
    private String icon;
    private Editable editable;
    /**
     * Holds the converted reset value, not the raw JSON value: a String for STRING, the matching
     * TranslatedString for ENUM, or a BigDecimal scaled to decimalDigits for NUMBER.
     */
    private Object resettableTo;
    private TranslatedString changeWarningMessage;
    @NotNull
    private DisplayType displayType;
    private TranslatedString displayUnit;
    private TranslatedString inputHint;
    /**
     * Package-private so Builder.adjustMaxLength can assign it directly; it stays null when it was
     * neither configured nor derived.
     */
    @Min(0)
    Integer maxLength;
    private boolean expertMode;
    /**
     * Package-private and assigned directly in build; the builder defaults it to 0.
     */
    @Min(0)
    Integer decimalDigits;
    private Double scalingFactor;
    private Integer offsetValue;
    /**
     * minValue and maxValue are copied from the builder unchanged; nothing in this class checks
     * them against each other.
     */
    BigDecimal minValue;
    BigDecimal maxValue;
    private boolean enableNegativeInput;
    /**
     * Maps each integer enum key to its translated entry; getEnumValueWithName searches its values
     * by name.
     */
    private BiMap<Integer, TranslatedString> enumValues;
    private JavaScriptFunction getDisplayValue;
    private JavaScriptFunction setDeviceValues;
    @Valid
    private JavaScriptFunction getHealthStatus;
    @Valid
    private JavaScriptFunction isVisible;
    private ButtonAction buttonAction;
    private DpButtonAction dpButtonAction;
    /**
     * Defaults to true here and in the builder; JSON cannot change it because Builder.setEnabled
     * is ignored by Jackson.
     */
    private boolean enabled = true;
    private TrendingConfiguration trendingConfiguration;
    @Valid
    private DisplayParameterDescription displayParameterDescription;

    private String reusableTextComponentGroupId;
    private boolean isReusableTextComponentGroupRoot;

    /**
     * Set by build when the single output property is an editable INTEGER of length 8, or when
     * configured explicitly.
     */
    private boolean transformDisplayValueToString;


    /* **********************************************************************************************
     *
     * Constructors / Initializers
     *
     * ********************************************************************************************** */

    DisplayParameter() {
    }


    /* **********************************************************************************************
     *
     * Getters / Setters
     *
     * ********************************************************************************************** */

    // Static field accessors used by the builder and the nested enums.

    static void setTransformDisplayValueToString2(DisplayParameter object, boolean transformDisplayValueToString) {
        // Called twice during build: once with the configured flag, and possibly again by
        // evaluateTransformDisplayValueToString to switch it on.
        object.transformDisplayValueToString = transformDisplayValueToString;
    }

    static void setReusableTextComponentGroupId2(DisplayParameter object, String reusableTextComponentGroupId) {
        object.reusableTextComponentGroupId = reusableTextComponentGroupId;
    }

    static void setScalingFactor2(DisplayParameter object, Double scalingFactor) {
        object.scalingFactor = scalingFactor;
    }

    static void setSetDeviceValues2(DisplayParameter object, JavaScriptFunction javaScriptFunction) {
        object.setDeviceValues = javaScriptFunction;
    }

    static void setTrendingConfiguration2(DisplayParameter object, TrendingConfiguration trendingConfiguration) {
        object.trendingConfiguration = trendingConfiguration;
    }

    /**
     * The three value-set accessors give Editable.forValue the accepted spellings; the returned
     * sets are immutable.
     */
    static Set getValuesNo() {
        return VALUES_NO;
    }

    static Set getValuesWithReleaseCode() {
        return VALUES_WITH_RELEASE_CODE;
    }

    static Set getValuesYes() {
        return VALUES_YES;
    }

    /**
     * Lets the builder read the output properties that setDeviceProperties has already resolved,
     * which is why adjustMaxLength and evaluateTransformDisplayValueToString run after it.
     */
    static Set getOutputDeviceProperties2(DisplayParameter object) {
        return object.outputDeviceProperties;
    }

    static void setButtonAction2(DisplayParameter object, ButtonAction buttonAction) {
        object.buttonAction = buttonAction;
    }

    static void setChangeWarningMessage2(DisplayParameter object, TranslatedString translatedString) {
        object.changeWarningMessage = translatedString;
    }

    static void setDisplayParameterDescription(DisplayParameter object, DisplayParameterDescription displayParameterDescription) {
        object.displayParameterDescription = displayParameterDescription;
    }

    static void setDisplayTitle2(DisplayParameter object, TranslatedString translatedString) {
        object.displayTitle = translatedString;
    }

    static void setDisplayType2(DisplayParameter object, DisplayType displayType) {
        object.displayType = displayType;
    }

    static void setDisplayUnit2(DisplayParameter object, TranslatedString translatedString) {
        object.displayUnit = translatedString;
    }

    static void setDpButtonAction2(DisplayParameter object, DpButtonAction dpButtonAction) {
    }

    static void setEditable2(DisplayParameter object, Editable editable) {
        object.editable = editable;
    }

    static void setEnableNegativeInput2(DisplayParameter object, boolean enableNegativeInput) {
        object.enableNegativeInput = enableNegativeInput;
    }

    static void setEnabled2(DisplayParameter object, boolean enabled) {
        object.enabled = enabled;
    }

    /**
     * Stores the map as given, without copying; after deserialization it is the ImmutableBiMap
     * produced for the builder field.
     */
    static void setEnumValues2(DisplayParameter object, BiMap biMap) {
        object.enumValues = biMap;
    }

    static void setExpertMode2(DisplayParameter object, boolean expertMode) {
        object.expertMode = expertMode;
    }

    static void setGetDisplayValue2(DisplayParameter object, JavaScriptFunction javaScriptFunction) {
        object.getDisplayValue = javaScriptFunction;
    }

    static void setGetHealthStatus2(DisplayParameter object, JavaScriptFunction javaScriptFunction) {
        object.getHealthStatus = javaScriptFunction;
    }

    static void setIcon2(DisplayParameter object, String icon) {
        object.icon = icon;
    }

    /**
     * The set is stored as given; from setDeviceProperties it is either an immutable empty set or
     * the set built by namesToDeviceProperties.
     */
    static void setInputDeviceProperties2(DisplayParameter object, Set set) {
        object.inputDeviceProperties = set;
    }

    static void setInputHint2(DisplayParameter object, TranslatedString translatedString) {
        object.inputHint = translatedString;
    }

    static void setIsReusableTextComponentGroupRoot2(DisplayParameter object, boolean isReusableTextComponentGroupRoot) {
        object.isReusableTextComponentGroupRoot = isReusableTextComponentGroupRoot;
    }

    static void setIsVisible2(DisplayParameter object, JavaScriptFunction javaScriptFunction) {
        object.isVisible = javaScriptFunction;
    }

    static void setName2(DisplayParameter object, String name) {
        object.name = name;
    }

    static void setOffsetValue2(DisplayParameter object, Integer offsetValue) {
        object.offsetValue = offsetValue;
    }

    static void setOutputDeviceProperties2(DisplayParameter object, Set set) {
        object.outputDeviceProperties = set;
    }

    static void setOverriddenDeviceProperties2(DisplayParameter object, Set set) {
        object.overriddenDeviceProperties = set;
    }

    /**
     * Receives the value already converted by adjustResettableTo, never the raw builder value.
     */
    static void setResettableTo2(DisplayParameter object, Object resettableTo) {
        object.resettableTo = resettableTo;
    }


    public ButtonAction getButtonAction() {
        return this.buttonAction;
    }

    public TranslatedString getChangeWarningMessage() {
        return this.changeWarningMessage;
    }

    /**
     * DeviceProperty may override default character set.
     *
     * @return
     *         UTF-8 if any output device property uses UTF-8 encoding, otherwise ISO-8859-1.
     */
    public Charset getCharset() {
        // Iterables.any returns false on an empty set, so a parameter without output properties,
        // such as every WARNING or BUTTON, gets ISO-8859-1; one UTF8 property among several is
        // enough to switch to UTF-8.
        boolean isUTF8 = Iterables.any(this.outputDeviceProperties, input -> input.getEncoderDecoder() == StringPropertyEncoderDecoder.UTF8);

        return isUTF8 ? Charsets.UTF_8 : Charsets.ISO_8859_1;
    }

    public DisplayParameterDescription getDisplayParameterDescription() {
        return displayParameterDescription;
    }

    public TranslatedString getDisplayTitle() {
        return displayTitle;
    }

    /* **********************************************************************************************
     *
     * Simple Getters
     *
     * ********************************************************************************************** */

    public DisplayType getDisplayType() {
        return this.displayType;
    }

    public TranslatedString getDisplayUnit() {
        return this.displayUnit;
    }

    public DpButtonAction getDpButtonAction() {
        return null;
    }

    public Editable getEditable() {
        return this.editable;
    }

    public boolean getEnableNegativeInput() {
        return this.enableNegativeInput;
    }


    /** Returns empty optional when this display parameter does not have an enumeration value with the given name. */
    public Optional<TranslatedString> getEnumValueWithName(Object object) {
        // String.valueOf turns a number into its text form and null into "null", so a reset value
        // given as 3 matches an entry named "3".
        String objectAsString = String.valueOf(object);
        // Linear scan that returns the first entry whose name matches; Objects.equal treats two
        // null names as equal.
        for (TranslatedString enumValue : this.enumValues.values()) {
            if (Objects.equal(enumValue.getName(), objectAsString)) {
                return Optional.of(enumValue);
            }
        }
        // adjustResettableTo turns this empty result into an IllegalArgumentException for ENUM
        // parameters.
        return Optional.absent();
    }

    public BiMap<Integer, TranslatedString> getEnumValues() {
        return enumValues;
    }

    public boolean getExpertMode() {
        return this.expertMode;
    }

    public JavaScriptFunction getGetDisplayValue() {
        return this.getDisplayValue;
    }

    public JavaScriptFunction getGetHealthStatus() {
        return this.getHealthStatus;
    }

    public String getIcon() {
        return this.icon;
    }

    public Set<DeviceProperty> getInputDeviceProperties() {
        return this.inputDeviceProperties;
    }

    public TranslatedString getInputHint() {
        return this.inputHint;
    }

    public JavaScriptFunction getIsVisible() {
        return this.isVisible;
    }

    public Integer getMaxLength() {
        return this.maxLength;
    }

    public BigDecimal getMaxValue() {
        return this.maxValue;
    }

    public BigDecimal getMinValue() {
        return this.minValue;
    }

    public String getName() {
        return this.name;
    }

    @Deprecated
    public int getOffsetValue() {
        // Returns the value the builder set, 0 unless setOffsetValue was called.
        return this.offsetValue;
    }

    public Set<DeviceProperty> getOutputDeviceProperties() {
        return this.outputDeviceProperties;
    }

    public Set<DeviceProperty> getOverriddenDeviceProperties() {
        return this.overriddenDeviceProperties;
    }

    public Object getResettableTo() {
        return this.resettableTo;
    }

    public String getReusableTextComponentGroupId() {
        return this.reusableTextComponentGroupId;
    }

    @Deprecated
    public double getScalingFactor() {
        // Returns the value the builder set, 1.0 unless setScalingFactor was called.
        return this.scalingFactor;
    }

    public JavaScriptFunction getSetDeviceValues() {
        return this.setDeviceValues;
    }

    public TrendingConfiguration getTrendingConfiguration() {
        return this.trendingConfiguration;
    }

    public boolean hasTrendingSupport() {
        // A configuration whose graph data rows are empty counts as no trending support, the same
        // as no configuration at all.
        return this.trendingConfiguration != null && !this.trendingConfiguration.getGraphDataRows().isEmpty();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /** a parameter is resettable when it has a resettableTo value. */
    public boolean isResettable() {
        return this.resettableTo != null;
    }

    public boolean isReusableTextComponentGroupRoot() {
        return this.isReusableTextComponentGroupRoot;
    }

    @Override
    public JavaScriptFunction isVisible() {
        // Implements VisibilityProvider by returning the configured visibility script, which may
        // be null.
        return this.getIsVisible();
    }

    public boolean transformDisplayValueToString() {
        return this.transformDisplayValueToString;
    }

    /* **********************************************************************************************
     *
     * Object
     *
     * ********************************************************************************************** */

    @Override
    public String toString() {
        // Lists the configuration fields, but leaves out the charset and the button, trending,
        // enabled and description settings.
        return MoreObjects.toStringHelper(this)
                .add("name", this.name)
                .add("inputDeviceProperties", this.inputDeviceProperties)
                .add("outputDeviceProperties", this.outputDeviceProperties)
                .add("overriddenDeviceProperties", this.overriddenDeviceProperties)
                .add("displayTitle", this.displayTitle)
                .add("icon", this.icon)
                .add("editable", this.editable)
                .add("resettableTo", this.resettableTo)
                .add("changeWarningMessage", this.changeWarningMessage)
                .add("displayType", this.displayType)
                .add("displayUnit", this.displayUnit)
                .add("inputHint", this.inputHint)
                .add("maxLength", this.maxLength)
                .add("expertMode", this.expertMode)
                .add("decimalDigits", this.decimalDigits)
                .add("scalingFactor", this.scalingFactor)
                .add("offsetValue", this.offsetValue)
                .add("minValue", this.minValue)
                .add("maxValue", this.maxValue)
                .add("enableNegativeInput", this.enableNegativeInput)
                .add("enumValues", this.enumValues)
                .add("getDisplayValue", this.getDisplayValue)
                .add("setDeviceValues", this.setDeviceValues)
                .add("getHealthStatus", this.getHealthStatus)
                .add("isVisible", this.isVisible)
                .add("transformDisplayValueToString", this.transformDisplayValueToString)
                .add("reusableTextComponentGroupId", this.reusableTextComponentGroupId)
                .add("isReusableTextComponentGroupRoot", this.isReusableTextComponentGroupRoot)
                .toString();
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    /**
     * Adjusts the configured number of decimals to the unit the device reports, so the precision
     * shown matches the display unit.
     */
    public int getDecimalDigits(UnitConverter unitConverter) {
        // A null unit from the converter means no conversion applies, and the configured
        // decimalDigits is returned unchanged.
        Unit deviceUnit = unitConverter.getUnit(this);
        if (deviceUnit == null) return decimalDigits;
        // The display unit is looked up by the name of the translated displayUnit, so that name
        // must match a Unit constant.
        Unit displayUnit = Unit.valueOf(this.displayUnit.getName());
        return Unit.Companion.getPrecisionDigits(decimalDigits, displayUnit, deviceUnit);
    }

    /**
     * The JsonProperty names are the spellings used in the profile, for example "Enum" for ENUM;
     * the builder defaults to NUMBER.
     */
    public enum DisplayType {
        @JsonProperty("Number") NUMBER,
        @JsonProperty("String") STRING,
        @JsonProperty("Enum") ENUM,
        @JsonProperty("Button") BUTTON,
        @JsonProperty("Warning") WARNING,
        @JsonProperty("Text") TEXT;

        /**
         * Used by Builder.setDeviceProperties to clear all device properties, since warnings and
         * buttons show no device value.
         */
        public boolean isWarningOrButton() {
            return this == WARNING || this == BUTTON;
        }
    }

    public enum Editable {
        YES, NO, WITH_RELEASE_CODE;

        /**
         * Used by Jackson for the editable property. For example "True" gives YES, "no" gives NO,
         * and "WITHRELEASECODE" is rejected because the release-code spelling is compared with its
         * case.
         */
        @JsonCreator
        public static Editable forValue(String value) {
            if (getValuesYes().contains(value.toLowerCase(Locale.US))) {
                return YES;
            }
            if (getValuesNo().contains(value.toLowerCase(Locale.US))) {
                return NO;
            }

            if (getValuesWithReleaseCode().contains(value)) {
                return WITH_RELEASE_CODE;
            }

            // The message lists all accepted spellings, the union of the yes, no and release-code
            // sets.
            throw new IllegalArgumentException(
                    String.format("Illegal value '%s' for Editable (supported values are %s)", value, Sets.union(
                            Sets.union(getValuesYes(), getValuesNo()),
                            getValuesWithReleaseCode()
                    )));
        }

        public boolean isNo() {
            return this == NO;
        }

        /**
         * Editing with a release code counts as editable; the builder uses this to add a virtual
         * output property, to derive maxLength and to turn on string display for length-8
         * integers.
         */
        public boolean allowsEditing() {
            return this == YES || this == WITH_RELEASE_CODE;
        }
    }

    public enum ButtonAction {
        START_CALIBRATION_DIALOG,
        START_MID_ACTIVATION,
        START_MID_REPORT,
        RESET_CONFIGURATION,
        LOAD_COMMISSIONING_REPORT,
        LOAD_CALIBRATION_CERTIFICATE,
        LOAD_MID_REPORT,
        RESTART_DEVICE,
        DIGITAL_OWNERSHIP,
        CONFIGURED_WORKFLOW,
        CLOUD_DEVICE_RESET,
        SIMPLE_COMMISSIONING,
        PR_JR_QR_COMMISSIONING,
    }

    /**
     * Empty type with no members.
     */
    public interface DpButtonAction {
        // empty
    }

    /**
     * Jackson matches a JSON key to the setter named "set" plus the key, for example "displayType"
     * to setDisplayType, and calls build afterwards. So setParameterDescription is reached through
     * the key "parameterDescription".
     */
    @JsonPOJOBuilder(buildMethodName = "build", withPrefix = "set")
    public static class Builder {
        /**
         * Used only for the deprecation warnings logged by setOffsetValue and setScalingFactor.
         */
        private static final TagLogger LOG = new TagLogger(DisplayParameter.Builder.class);


        /**
         * Supplied by Jackson's injectable values, not by JSON; it is used to resolve property
         * names and to name the profile in warnings.
         */
        private final DeviceProfile deviceProfile;

        private ButtonAction buttonAction;
        private TranslatedString changeWarningMessage;
        private TranslatedString displayUnit;
        private DpButtonAction dpButtonAction;
        private boolean expertMode;
        private TranslatedString displayTitle;
        private BigDecimal minValue;
        private BigDecimal maxValue;
        /**
         * Boxed so that a missing key stays null; build then falls back to false.
         */
        private Boolean enableNegativeInput;
        /**
         * Keys are read by DecodingIntegerKeyDeserializer and the result is stored as an
         * ImmutableBiMap.
         */
        @JsonDeserialize(keyUsing = DecodingIntegerKeyDeserializer.class,
                         as = ImmutableBiMap.class)
        private BiMap<Integer, TranslatedString> enumValues;
        private JavaScriptFunction getDisplayValue;
        private JavaScriptFunction getHealthStatus;
        private String icon;
        private TranslatedString inputHint;
        private Integer maxLength;
        private String name;
        private Integer offsetValue;
        private Object resettableTo;
        private JavaScriptFunction setDeviceValues;
        private JavaScriptFunction isVisible;
        /**
         * Read from the JSON key "trending" rather than from the field name.
         */
        @JsonProperty("trending")
        private TrendingConfiguration trendingConfiguration;
        private Integer decimalDigits;
        private DisplayParameterDescription displayParameterDescription;
        private String reusableTextComponentGroupId;
        private boolean isReusableTextComponentGroupRoot;
        private boolean enabled = true;
        private Double scalingFactor;

        private boolean transformDisplayValueToString;

        /**
         * Default when the profile gives no displayType.
         */
        private DisplayType displayType = DisplayType.NUMBER;

        /**
         * Default when the profile gives no editable value; with NO a parameter without output
         * properties gets none unless it is resettable.
         */
        private Editable editable = Editable.NO;

        /**
         * LinkedHashSet keeps the property names in profile order and drops duplicate names.
         */
        @JsonDeserialize(as = LinkedHashSet.class)
        private Set<String> inputDeviceProperties;

        @JsonDeserialize(as = LinkedHashSet.class)
        private Set<String> outputDeviceProperties;

        @JsonDeserialize(as = LinkedHashSet.class)
        private Set<String> overriddenDeviceProperties;

        /**
         * Sets the defaults that build relies on: 0 decimal digits, scaling factor 1.0, offset 0
         * and empty name sets, so setDeviceProperties can copy them without null checks.
         */
        public Builder(@JacksonInject DeviceProfile deviceProfile) {
            super();

            this.decimalDigits = 0;
            this.scalingFactor = 1.0;
            this.offsetValue = 0;

            this.inputDeviceProperties = new LinkedHashSet<String>();
            this.outputDeviceProperties = new LinkedHashSet<String>();
            this.overriddenDeviceProperties = new LinkedHashSet<String>();
            this.enabled = true;

            this.deviceProfile = deviceProfile;
        }

        /**
         * Fills in maxLength only when it was not set and exactly one STRING output property
         * exists, and only for editable STRING display without a setDeviceValues script. For
         * example, an editable STRING parameter bound to one STRING property gets that property's
         * limit.
         */
        private void adjustMaxLength(DisplayParameter displayParameter) {

            // resolve string property

            DeviceProperty stringProperty = null;
            // With zero or several output properties no single property can define the length, so
            // maxLength stays as configured.
            if (getOutputDeviceProperties2(displayParameter).size() == 1) {
                DeviceProperty only = (DeviceProperty) Iterables.getOnlyElement(getOutputDeviceProperties2(displayParameter));
                stringProperty = only;
            }

            // compute maxLength, if not set externally

            if (this.maxLength == null && stringProperty != null && stringProperty.getType() == PropertyType.STRING) {
                if (this.displayType == DisplayType.STRING && this.editable.allowsEditing() && this.setDeviceValues == null) {
                    // Prefers the encoder's maximum decoded byte length and falls back to the
                    // property length when that is null; firstNonNull throws if both are null. The
                    // result is also stored in the builder field, so a later build reuses it.
                    this.maxLength = MoreObjects.firstNonNull(stringProperty.getEncoderDecoder().getMaxDecodedByteLength(), stringProperty.getLength());
                }
            }

            // Always copies the builder value, so an explicitly set maxLength is kept and null is
            // kept where nothing was derived.
            displayParameter.maxLength = this.maxLength;
        }

        /**
         * Checks the raw reset value against displayType and stores a converted value; it reads
         * the builder's enumValues and decimalDigits, which build has already copied.
         */
        private void adjustResettableTo(DisplayParameter displayParameter) {
            Object resetValue = this.resettableTo;
            if (resetValue == null) {
                return;
            }

            switch (this.displayType) {
                case STRING:
                    // A STRING parameter accepts only a String reset value, stored unchanged.
                    Preconditions.checkArgument(resetValue instanceof String, "'resettableTo' for displayType '%s'must be a string", this.displayType);
                    setResettableTo2(displayParameter, resetValue);
                    break;
                case ENUM:
                    // An ENUM reset value names an enum entry; the entry itself is stored, so the
                    // value must match a name in enumValues.
                    Optional<TranslatedString> enumValue = displayParameter.getEnumValueWithName(resetValue);
                    Preconditions.checkArgument(enumValue.isPresent(), "'resettableTo' muste correspond to an enum value name");
                    setResettableTo2(displayParameter, enumValue.get());
                    break;
                case NUMBER:
                    BigDecimal resetValueAsNumber;
                    try {
                        // Goes through toString, so a JSON integer 5 becomes 5 with scale 0, while
                        // a double 5.0 becomes "5.0" with scale 1.
                        resetValueAsNumber = new BigDecimal(resetValue.toString());
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("'resettableTo' must be a 'Number' (identical to 'displayType')", e);
                    }
                    if (this.decimalDigits == 0) {
                        // With no decimals allowed the value must have scale 0: 5 is accepted, and
                        // 5.0 is rejected even though it is whole.
                        Preconditions.checkArgument(resetValueAsNumber.scale() == 0, "'resettableTo' must be an number with no decimals, because 'decimalDigits' is zero");
                        setResettableTo2(displayParameter, resetValueAsNumber);
                    } else {
                        Preconditions.checkArgument(resetValueAsNumber.scale() <= this.decimalDigits, "'resettableTo' must have no more than digits than 'decimalDigits'");
                        // The scale may only grow, so UNNECESSARY never has to round. With
                        // decimalDigits 2, "1.5" becomes 1.50 while "1.234" fails the check above.
                        setResettableTo2(displayParameter, resetValueAsNumber.setScale(this.decimalDigits, RoundingMode.UNNECESSARY));
                    }
                    break;
                default:
                    // checkArgument(false, ...) always throws, so BUTTON, WARNING and TEXT
                    // parameters cannot be resettable.
                    Preconditions.checkArgument(false, "'resettableTo' is not supported for parameters with displayType '%s'", this.displayType);
            }
        }

        /**
         * Switches string display on, never off: an explicitly configured true stays true. It
         * needs the resolved output properties, so it runs after setDeviceProperties.
         */
        private void evaluateTransformDisplayValueToString(DisplayParameter displayParameter) {
            // resolve the single output property

            DeviceProperty integer64Property = null;
            if (getOutputDeviceProperties2(displayParameter).size() == 1) {
                integer64Property = (DeviceProperty) Iterables.getOnlyElement(getOutputDeviceProperties2(displayParameter));
            }

            //if the type is INTEGER, the length is 8 and the parameter is editable, then set transformDisplayValueToString to true
            if (integer64Property != null && integer64Property.getType() == PropertyType.INTEGER && integer64Property.getLength() == 8) {
                // Only editable parameters are affected; a read-only length-8 integer keeps the
                // configured flag.
                if (this.editable.allowsEditing()) {
                    setTransformDisplayValueToString2(displayParameter, true);
                }
            }
        }


        /** Returns the device profile name with ".xml" replaced by ".yaml", or an empty string if there is none. */
        private String getUiProfileName() {
            if (deviceProfile == null || deviceProfile.getName() == null) {
                return "";
            }
            // Replaces every ".xml" in the name, so "pump.xml" becomes "pump.yaml"; the result is
            // only used in warning text.
            return deviceProfile.getName().replace(".xml", ".yaml");
        }

        /**
         * Resolves each name through the profile's lookup function; toSet gives an immutable set
         * that keeps the first occurrence of each property in iteration order.
         */
        private Set<DeviceProperty> namesToDeviceProperties(Iterable<String> names) {
            return FluentIterable.from(names)
                                 .transform(deviceProfile.nameToProperty())
                                 .toSet();
        }

        /**
         * Turns the configured names into DeviceProperty sets. It reads the builder's own name,
         * editable and resettableTo fields, so it does not depend on the conversion done in
         * adjustResettableTo.
         */
        private void setDeviceProperties(DisplayParameter displayParameter) {
            if (this.displayType.isWarningOrButton()) {
                // Any names configured for a warning or button are dropped.
                setInputDeviceProperties2(displayParameter, Collections.<DeviceProperty>emptySet());
                setOutputDeviceProperties2(displayParameter, Collections.<DeviceProperty>emptySet());
                setOverriddenDeviceProperties2(displayParameter, Collections.<DeviceProperty>emptySet());
            } else {
                /* Without explicit properties the name is used instead:
                 * no input properties: name = virtual input-property
                 * no output properties and editable or resettable: name = virtual output-property
                 */

                Set<String> inputProperties = new LinkedHashSet<>(this.inputDeviceProperties);
                Set<String> outputProperties = new LinkedHashSet<>(this.outputDeviceProperties);

                // Example: name "temp" with no property names. If editable is YES, input and
                // output both become {temp}. With NO and no reset value, input is {temp} and
                // output stays empty.
                if (outputProperties.isEmpty()) {
                    if (this.editable.allowsEditing() || this.resettableTo != null) {
                        Preconditions.checkNotNull(this.name, "Missing display parameter name (display parameters without outputDeviceProperties must have a name)");
                        outputProperties.add(this.name);
                    }
                }

                // The input side always falls back to the name, whatever the editable setting.
                if (inputProperties.isEmpty()) {
                    Preconditions.checkNotNull(this.name, "Missing display parameter name (display parameters without inputDeviceProperties must have a name");
                    inputProperties.add(this.name);
                }

                setInputDeviceProperties2(displayParameter, namesToDeviceProperties(inputProperties));
                setOutputDeviceProperties2(displayParameter, namesToDeviceProperties(outputProperties));
                setOverriddenDeviceProperties2(displayParameter, namesToDeviceProperties(this.overriddenDeviceProperties));
            }
        }

        /**
         * Copies the plain settings first, then runs the four derived steps in order.
         * setDeviceProperties must come before adjustMaxLength and
         * evaluateTransformDisplayValueToString, which read the resolved output properties. Any
         * failed precondition ends with an exception and no parameter.
         */
        public DisplayParameter build() {
            DisplayParameter displayParameter = new DisplayParameter();

            setName2(displayParameter, this.name);
            setDisplayTitle2(displayParameter, this.displayTitle);
            setDisplayType2(displayParameter, this.displayType);
            setIcon2(displayParameter, this.icon);
            setDisplayUnit2(displayParameter, this.displayUnit);
            setEditable2(displayParameter, this.editable);
            setInputHint2(displayParameter, this.inputHint);
            setExpertMode2(displayParameter, this.expertMode);
            // The configured flag is copied first; evaluateTransformDisplayValueToString may later
            // only switch it on.
            setTransformDisplayValueToString2(displayParameter, transformDisplayValueToString);

            displayParameter.decimalDigits = this.decimalDigits;

            setScalingFactor2(displayParameter, this.scalingFactor);
            setOffsetValue2(displayParameter, this.offsetValue);

            displayParameter.minValue = this.minValue;
            displayParameter.maxValue = this.maxValue;
            // An enableNegativeInput missing from the JSON is null in the builder and becomes
            // false.
            setEnableNegativeInput2(displayParameter, MoreObjects.firstNonNull(this.enableNegativeInput, Boolean.FALSE));

            setEnumValues2(displayParameter, this.enumValues);
            setGetDisplayValue2(displayParameter, this.getDisplayValue);
            setSetDeviceValues2(displayParameter, this.setDeviceValues);
            setGetHealthStatus2(displayParameter, this.getHealthStatus);
            setIsVisible2(displayParameter, this.isVisible);
            setButtonAction2(displayParameter, this.buttonAction);
            setDpButtonAction2(displayParameter, dpButtonAction);
            setEnabled2(displayParameter, this.enabled);
            setTrendingConfiguration2(displayParameter, this.trendingConfiguration);
            setChangeWarningMessage2(displayParameter, this.changeWarningMessage);
            setDisplayParameterDescription(displayParameter, this.displayParameterDescription);
            setReusableTextComponentGroupId2(displayParameter, this.reusableTextComponentGroupId);
            setIsReusableTextComponentGroupRoot2(displayParameter, this.isReusableTextComponentGroupRoot);

            // A reset value that does not fit the display type makes build throw an
            // IllegalArgumentException here, before any property names are resolved.
            adjustResettableTo(displayParameter);
            setDeviceProperties(displayParameter);
            adjustMaxLength(displayParameter);
            evaluateTransformDisplayValueToString(displayParameter);

            return displayParameter;
        }

        /* **********************************************************************************************
         *
         * Public Setters
         *
         * ********************************************************************************************** */

        public Builder setButtonAction(ButtonAction attribute) {
            this.buttonAction = attribute;
            return this;
        }

        public Builder setChangeWarningMessage(TranslatedString changeWarningMessage) {
            this.changeWarningMessage = changeWarningMessage;
            return this;
        }

        /**
         * Replaces the default of 0; adjustResettableTo and getDecimalDigits read the value given
         * here.
         */
        public Builder setDecimalDigits(Integer decimalDigits) {
            this.decimalDigits = decimalDigits;
            return this;
        }

        public Builder setDisplayTitle(TranslatedString displayTitle) {
            this.displayTitle = displayTitle;
            return this;
        }

        public Builder setDisplayType(DisplayType displayType) {
            this.displayType = displayType;
            return this;
        }

        public Builder setDisplayUnit(TranslatedString displayUnit) {
            this.displayUnit = displayUnit;
            return this;
        }

        public Builder setDpButtonAction(DpButtonAction attribute) {
            return this;
        }

        public Builder setEditable(Editable editable) {
            this.editable = editable;
            return this;
        }

        public Builder setEnableNegativeInput(Boolean enableNegativeInput) {
            this.enableNegativeInput = enableNegativeInput;
            return this;
        }

        /**
         * Hidden from Jackson, so only code can disable a parameter.
         */
        @JsonIgnore
        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setEnumValues(BiMap<Integer, TranslatedString> enumValues) {
            this.enumValues = enumValues;
            return this;
        }

        public Builder setExpertMode(boolean expertMode) {
            this.expertMode = expertMode;
            return this;
        }

        public Builder setGetDisplayValue(JavaScriptFunction getDisplayValue) {
            this.getDisplayValue = getDisplayValue;
            return this;
        }

        public Builder setGetHealthStatus(JavaScriptFunction getHealthStatus) {
            this.getHealthStatus = getHealthStatus;
            return this;
        }

        public Builder setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        /**
         * Replaces the default empty set; setDeviceProperties copies it before adding the fallback
         * name, so the set passed here is not changed.
         */
        public Builder setInputDeviceProperties(Set<String> inputDeviceProperties) {
            this.inputDeviceProperties = inputDeviceProperties;
            return this;
        }

        public Builder setInputHint(TranslatedString inputHint) {
            this.inputHint = inputHint;
            return this;
        }

        public Builder setIsReusableTextComponentGroupRoot(boolean isReusableTextComponentGroupRoot) {
            this.isReusableTextComponentGroupRoot = isReusableTextComponentGroupRoot;
            return this;
        }

        public Builder setIsVisible(JavaScriptFunction isVisible) {
            this.isVisible = isVisible;
            return this;
        }

        public Builder setMaxLength(Integer maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder setMaxValue(BigDecimal maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public Builder setMinValue(BigDecimal minValue) {
            this.minValue = minValue;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Logs a warning that names the UI profile on every call, then still stores the value.
         */
        @Deprecated
        public Builder setOffsetValue(Integer offsetValue) {
            LOG.warnWithPePrefix("Use of deprecated parameter offsetValue in UI Profile %s. Please move offsetValue specification from UI Profile to Device Profile.", getUiProfileName());
            this.offsetValue = offsetValue;
            return this;
        }

        /**
         * An empty set here means the parameter name may be used as the output property, depending
         * on editable and the reset value.
         */
        public Builder setOutputDeviceProperties(Set<String> outputDeviceProperties) {
            this.outputDeviceProperties = outputDeviceProperties;
            return this;
        }

        public Builder setOverriddenDeviceProperties(Set<String> overriddenDeviceProperties) {
            this.overriddenDeviceProperties = overriddenDeviceProperties;
            return this;
        }

        public Builder setParameterDescription(DisplayParameterDescription displayParameterDescription) {
            this.displayParameterDescription = displayParameterDescription;
            return this;
        }

        /**
         * Stored raw; build converts it according to displayType and rejects values that do not
         * fit.
         */
        public Builder setResettableTo(Object resettableTo) {
            this.resettableTo = resettableTo;
            return this;
        }

        public Builder setReusableTextComponentGroupId(String reusableTextComponentGroupId) {
            this.reusableTextComponentGroupId = reusableTextComponentGroupId;
            return this;
        }

        /**
         * Like setOffsetValue, it warns with the UI profile name and still keeps the value.
         */
        @Deprecated
        public Builder setScalingFactor(Double scalingFactor) {
            LOG.warnWithPePrefix("Use of deprecated parameter scalingFactor in UI Profile %s. Please move scalingFactor specification from UI Profile to Device Profile.", getUiProfileName());
            this.scalingFactor = scalingFactor;
            return this;
        }

        public Builder setSetDeviceValues(JavaScriptFunction setDeviceValues) {
            this.setDeviceValues = setDeviceValues;
            return this;
        }

        /**
         * An explicit false can still become true in build for an editable length-8 INTEGER output
         * property.
         */
        public Builder setTransformDisplayValueToString(boolean transformDisplayValueToString) {
            this.transformDisplayValueToString = transformDisplayValueToString;
            return this;
        }

        /**
         * Jackson reaches this setter through the JSON key "trending", as set on the field.
         */
        public Builder setTrendingConfiguration(TrendingConfiguration trendingConfiguration) {
            this.trendingConfiguration = trendingConfiguration;
            return this;
        }

    }
}
