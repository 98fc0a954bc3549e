/*
 * Holds a device UI profile that is either read from JSON by Jackson or assembled in code through
 * the nested Builder, and exposes its sections through getters. Jackson calls the constructor with
 * a DeviceProfile taken from injectable values, then fills fields and setters; the setters for
 * strings, parameters and configured workflows add to the initial collections instead of replacing
 * them. Display parameters live in an insertion-ordered map keyed by parameter name, so lookups,
 * removal and the list view all go through that map. Bean Validation annotations on fields and
 * getters describe the required shape, and log() serializes the object back to JSON for debug
 * output.
 */
package ch.evvarix.nfcapp.model.ui;

import ch.evvarix.nfcapp.profile.DeviceProfile;
import ch.evvarix.nfcapp.profile.validation.ValidUiProfile;
import ch.ergon.android.util.AppLog;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import marker.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * The input key importFiles is skipped while reading, and serialized output begins with
 * formatVersion, strings and parameters in that order.
 */
@ValidUiProfile
@JsonIgnoreProperties({"importFiles"})
@JsonPropertyOrder({"formatVersion", "strings", "parameters" })
@JsonDeserialize
public class UiProfile {

    // JSON name under which getFormatVersion writes the version.
    public static final String FORMAT_VERSION_PROPERTY = "formatVersion";
    // Versions are kept as strings, so "0.10" and "0.1" stay distinct values; ImmutableList keeps
    // this shared constant unmodifiable.
    public static final List<String> COMPATIBLE_FORMAT_VERSIONS = ImmutableList.of(
            "0.5", "0.6", "0.7", "0.8", "0.9", "0.10", "0.11");

    // Shared placeholder profile around a default DeviceProfile; static initializers run in
    // textual order, so the block below replaces its empty screens list right after this line.
    public static final UiProfile EMPTY_UI_PROFILE = new UiProfile(DeviceProfile.deviceProfile().build());

    static {
        // One Screen.EMPTY_SCREEN keeps the placeholder's screens non-empty, as @NotEmpty on that
        // field requires.
        EMPTY_UI_PROFILE.screens = ImmutableList.of(Screen.EMPTY_SCREEN);
    }

    private static final AppLog.TagLogger LOG = new AppLog.TagLogger(UiProfile.class);

    // Not read from JSON; it arrives through the @JacksonInject constructor, so the reading
    // ObjectMapper must have a DeviceProfile registered as an injectable value.
    private final DeviceProfile deviceProfile;

    // Must be present and shaped as digits, dot, digits: "0.11" passes, while "1" or "0.11.2"
    // fail.
    @NotNull
    @Pattern(regexp = "\\d+\\.\\d+", message = "formatVersion must follow pattern X.Y")
    String formatVersion;

    private String deviceDescription;

    // Stays NO when the JSON has no such property.
    private PoweredMode simulateInDemoMode = PoweredMode.NO;

    private String name;

    // A list read from JSON becomes an ImmutableList; when the property is absent the field keeps
    // the empty list.
    @JsonDeserialize(as = ImmutableList.class)
    private List<String> releaseCodeModules = Collections.emptyList();

    // Starts as an empty mutable list because setStrings appends to it rather than replacing it.
    @Valid
    List<TranslatedString> strings = new ArrayList<>();

    // keyed by parameter name, keeps insertion order
    Map<String, DisplayParameter> parameters = new LinkedHashMap<>();

    // The empty default fails validation, so JSON or the builder must supply at least one screen.
    @Valid
    @NotEmpty
    List<Screen> screens = Collections.emptyList();

    // Null means the profile has no such option, which is what hasConfigurableMenuOption tests.
    @Valid
    Screen configurableMenuOption = null;

    // Starts as a mutable list because setConfiguredWorkflows appends each entry to it.
    @JsonProperty(value = "configuredWorkflows")
    @Valid
    List<ConfigurableWorkflowConfiguration> configuredWorkflows = new ArrayList<>();

    @JsonProperty("displayApp")
    @Valid
    DisplayAppConfiguration displayAppConfiguration;

    // Read from the exact key iOSdirectNFCsupport; stays true when that key is absent.
    @JsonProperty("iOSdirectNFCsupport")
    boolean iosDirectNfcSupport = true;

    // These optional sections stay null when the JSON omits them, and @Valid only cascades into
    // the ones that are present.
    @Valid
    CalibrationConfiguration calibrationConfiguration;

    @Valid
    MidActivationConfiguration midActivationConfiguration;

    @Valid
    SimpleCommissioningWorkflowConfiguration simpleCommissioningWorkflowConfiguration;

    @Valid
    MidReportConfiguration midReportConfiguration;

    @Valid
    DigitalOwnershipWorkflowConfiguration digitalOwnershipWorkflowConfiguration;

    @Valid
    ResetAndRestartConfiguration resetAndRestartConfiguration;


    @JsonProperty("prJrQrCommissioningConfiguration")
    @Valid
    PrJrQrCommissioningConfiguration prJrQrCommissioningConfiguration;

    // Jackson uses this constructor, supplying deviceProfile from injectable values, and then sets
    // the remaining properties on the new object.
    public UiProfile(@JacksonInject DeviceProfile deviceProfile) {
        this.deviceProfile = deviceProfile;
    }

    // Dumps the profile as pretty-printed JSON to the debug log, one log call per output line.
    public void log() {
        try {
            // A fresh mapper per call that drops null properties and null map values, so absent
            // sections do not clutter the dump.
            final ObjectMapper mapper = new ObjectMapper()
                    .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                    .configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
            final String profileJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
            // Splitting on newlines keeps each log entry to one JSON line; a 40-line dump yields
            // 40 debug entries.
            for (String line : Splitter.on(CharMatcher.is('\n')).split(profileJson)) {
                LOG.debug("%s", line);
            }
        } catch (JsonProcessingException e) {
            // A serialization failure is logged instead of rethrown, so callers of log() are not
            // interrupted by it.
            LOG.errorWithThrowable(e, "Error while logging UI profile");
        }
    }

    /**
     * Get calibration configuration
     *
     * @return calibration configuration
     */
    public CalibrationConfiguration getCalibrationConfiguration() {
        return calibrationConfiguration;
    }

    public Screen getConfigurableMenuOption() {
        return configurableMenuOption;
    }

    public List<ConfigurableWorkflowConfiguration> getConfigurableWorkflows() {
        // Returns the live list, so changes made by the caller affect this profile.
        return configuredWorkflows;
    }

    /**
     * Get description of the device.
     *
     * @return Description of the device.
     */
    public String getDeviceDescription() {
        return deviceDescription;
    }

    /**
     * Device profile.
     *
     * @return Device profile.
     */
    public DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }

    /**
     * Get the digital ownership workflow configuration
     * @return digital ownership workflow configuration
     */
    public DigitalOwnershipWorkflowConfiguration getDigitalOwnershipWorkflowConfiguration() {
        return digitalOwnershipWorkflowConfiguration;
    }

    /**
     * Get display app configuration
     *
     * @return display app configuration
     */
    public DisplayAppConfiguration getDisplayAppConfiguration() {
        return displayAppConfiguration;
    }

    /**
     * Get format version
     *
     * @return format version
     */
    @JsonProperty(FORMAT_VERSION_PROPERTY)
    public String getFormatVersion() {
        return formatVersion;
    }

    /**
     * Get MID activation configuration
     *
     * @return MID activation configuration
     */
    public MidActivationConfiguration getMidActivationConfiguration() {
        return midActivationConfiguration;
    }

    /**
     * Get MID report configuration
     *
     * @return MID report configuration
     */
    public MidReportConfiguration getMidReportConfiguration() {
        return midReportConfiguration;
    }

    /**
     * Get name of the UI profile.
     *
     * @return Name of the UI profile.
     */
    public String getName() {
        return name;
    }

    /**
     * Get display parameter by name.
     *
     * @param name Parameter name.
     * @return Display parameter or null if a display parameter with such name is not defined in the profile.
     */
    public DisplayParameter getParameter(String name) {
        // Plain map lookup by parameter name.
        return parameters.get(name);
    }

    /**
     * Get display parameters.
     *
     * @return Display parameters.
     */
    @Valid
    public List<DisplayParameter> getParameters() {
        // Copies the map's values in insertion order into an immutable snapshot; a later
        // removeParameter call does not change a list already returned.
        return ImmutableList.copyOf(parameters.values());
    }

    public PrJrQrCommissioningConfiguration getPrJrQrCommissioningConfiguration() {
        return prJrQrCommissioningConfiguration;
    }

    /**
     * Get release code modules.
     *
     * @return Release code modules.
     */
    public List<String> getReleaseCodeModules() {
        return releaseCodeModules;
    }

    public ResetAndRestartConfiguration getResetAndRestartConfiguration() {
        return resetAndRestartConfiguration;
    }

    /**
     * Get the UI screens
     *
     * @return the UI screens.
     */
    public List<Screen> getScreens() {
        // Returns the stored list itself; for a builder-made profile that is the builder's own
        // list.
        return screens;
    }

    /**
     * Get simple commissioning workflow configuration
     *
     * @return commissioning workflow configuration
     */
    public SimpleCommissioningWorkflowConfiguration getSimpleCommissioningWorkflowConfiguration() {
        return simpleCommissioningWorkflowConfiguration;
    }

    /**
     * Get the mode for simulation, if in demo mode
     * @return the power state of the drive while in demo mode
     */
    public PoweredMode getSimulateInDemoMode() {
        return simulateInDemoMode;
    }

    /**
     * Translated texts to be used in the UI.
     *
     * @return Translated texts.
     */
    public List<TranslatedString> getStrings() {
        return strings;
    }

    public boolean hasConfigurableMenuOption() {
        return configurableMenuOption != null;
    }

    public boolean hasParameter(String name) {
        return parameters.containsKey(name);
    }

    public void removeParameter(String name) {
        // Removing a name that is not present does nothing; the remaining parameters keep their
        // order.
        parameters.remove(name);
    }

    // @JsonIgnore keeps Jackson from setting the name from JSON, so it is assigned in code.
    @JsonIgnore
    public void setName(String name) {
        // Throws IllegalStateException once a non-null name is stored; a profile built with a name
        // already rejects this call, since build assigns the field directly. Passing null leaves
        // the field null, so a later call still succeeds.
        Preconditions.checkState(this.name == null, "setName was already called before but may only be called once");
        this.name = name;
    }

    @JsonProperty
    public void setParameters(List<DisplayParameter> parameters) {
        // Merges into the existing map keyed by getName; a repeated name replaces the value but
        // keeps the first position, so [A1, B, A2] gives order A, B with A2 stored under A.
        for (DisplayParameter parameter : parameters) {
            this.parameters.put(parameter.getName(), parameter);
        }
    }

    // Reads this section from the JSON key simpleCommissioningConfiguration, which differs from
    // the field name.
    @JsonProperty("simpleCommissioningConfiguration")
    public void setSimpleCommissioningWorkflowConfiguration(SimpleCommissioningWorkflowConfiguration simpleCommissioningWorkflowConfiguration) {
        this.simpleCommissioningWorkflowConfiguration = simpleCommissioningWorkflowConfiguration;
    }

    // Used by Jackson; entries are appended to whatever the list already holds rather than
    // replacing it.
    @JsonProperty
    private void setConfiguredWorkflows(List<ConfigurableWorkflowConfiguration> configuredWorkflows) {
        for (ConfigurableWorkflowConfiguration workflow : configuredWorkflows) {
            this.configuredWorkflows.add(workflow);
        }
    }

    @JsonProperty
    private void setStrings(List<TranslatedString> strings) {
        // Same appending behavior as setConfiguredWorkflows, here through addAll.
        this.strings.addAll(strings);
    }

    @Override
    public String toString() {
        // Shows only version, strings, parameters and screens; the other sections are left out.
        return MoreObjects.toStringHelper(this).add("formatVersion", formatVersion).add("strings", strings)
                .add("parameters", parameters).add("screens", screens).toString();
    }

    // Collects profile values in code; build hands them to a new UiProfile by reference, so the
    // builder's parameters map, screens and release code module lists become the profile's own,
    // and add calls made on the builder after build change that profile too.
    @Marker
    public static class Builder {

        private final DeviceProfile deviceProfile;

        private String deviceDescription;

        private PoweredMode simulateInDemoMode = PoweredMode.NO;

        private String name;

        private final List<String> releaseCodeModules = new ArrayList<>();

        /**
         * Null until setStrings is called, so a built profile then returns null from getStrings,
         * unlike the empty list a JSON-read profile starts with.
         */
        private List<TranslatedString> strings;

        /**
         * Keyed by parameter name in insertion order, matching the map UiProfile stores.
         */
        private final Map<String, DisplayParameter> parameters = new LinkedHashMap<>();

        private String formatVersion;

        private final List<Screen> screens = new ArrayList<>();

        private Screen configurableMenuOption;

        /**
         * Null unless setConfiguredWorkflows is called, which a built profile then returns from
         * getConfigurableWorkflows.
         */
        private List<ConfigurableWorkflowConfiguration> configuredWorkflows;

        private DisplayAppConfiguration displayAppConfiguration;

        private MidActivationConfiguration midActivationConfiguration;

        private CalibrationConfiguration calibrationConfiguration;

        private SimpleCommissioningWorkflowConfiguration simpleCommissioningWorkflowConfiguration;

        private MidReportConfiguration midReportConfiguration;

        private DigitalOwnershipWorkflowConfiguration digitalOwnershipWorkflowConfiguration;

        private PrJrQrCommissioningConfiguration prJrQrCommissioningConfiguration;

        public Builder(DeviceProfile deviceProfile) {
            this.deviceProfile = deviceProfile;
        }

        /**
         * Holds a single value; a second call replaces the first.
         */
        public Builder addCalibrationConfiguration(CalibrationConfiguration calibrationConfiguration) {
            this.calibrationConfiguration = calibrationConfiguration;
            return this;
        }

        public Builder addMidActivationConfiguration(MidActivationConfiguration midActivationConfiguration) {
            this.midActivationConfiguration = midActivationConfiguration;
            return this;
        }

        public Builder addMidReportConfiguration(MidReportConfiguration midReportConfiguration) {
            this.midReportConfiguration = midReportConfiguration;
            return this;
        }

        /**
         * A parameter whose name is already present replaces the old one in its original position.
         */
        public Builder addParameter(DisplayParameter parameter) {
            this.parameters.put(parameter.getName(), parameter);
            return this;
        }

        /**
         * Applies addParameter in list order, so a later duplicate name wins.
         */
        public Builder addParameters(List<DisplayParameter> parameters) {
            for (DisplayParameter parameter : parameters) {
                addParameter(parameter);
            }
            return this;
        }

        public Builder addReleaseCodeModule(String releaseCodeModule) {
            releaseCodeModules.add(releaseCodeModule);
            return this;
        }

        public Builder addScreen(Screen screen) {
            screens.add(screen);
            return this;
        }

        public UiProfile build() {
            // The new profile keeps iosDirectNfcSupport at true and resetAndRestartConfiguration
            // null, since the builder has no setting for either.
            UiProfile tmp = new UiProfile(deviceProfile);
            tmp.name = name;
            tmp.deviceDescription = deviceDescription;
            tmp.formatVersion = formatVersion;
            tmp.simulateInDemoMode = simulateInDemoMode;
            // The map, and the lists on the next two lines, are assigned by reference; building
            // twice from one builder gives two profiles sharing them.
            tmp.parameters = parameters;
            tmp.screens = screens;
            tmp.releaseCodeModules = releaseCodeModules;
            tmp.strings = strings;
            tmp.calibrationConfiguration = calibrationConfiguration;
            tmp.midActivationConfiguration = midActivationConfiguration;
            tmp.simpleCommissioningWorkflowConfiguration = simpleCommissioningWorkflowConfiguration;
            tmp.midReportConfiguration = midReportConfiguration;
            tmp.configurableMenuOption = configurableMenuOption;
            tmp.displayAppConfiguration = displayAppConfiguration;
            tmp.configuredWorkflows = configuredWorkflows;
            tmp.digitalOwnershipWorkflowConfiguration = digitalOwnershipWorkflowConfiguration;
            tmp.prJrQrCommissioningConfiguration = prJrQrCommissioningConfiguration;
            return tmp;
        }

        public Builder setConfigurableMenuOption(Screen configurableMenuOption) {
            this.configurableMenuOption = configurableMenuOption;
            return this;
        }

        public Builder setConfiguredWorkflows(List<ConfigurableWorkflowConfiguration> configuredWorkflows) {
            this.configuredWorkflows = configuredWorkflows;
            return this;
        }

        public Builder setDeviceDescription(String deviceDescription) {
            this.deviceDescription = deviceDescription;
            return this;
        }

        public Builder setDigitalOwnershipWorkflowConfiguration(DigitalOwnershipWorkflowConfiguration digitalOwnershipWorkflowConfiguration) {
            this.digitalOwnershipWorkflowConfiguration = digitalOwnershipWorkflowConfiguration;
            return this;
        }

        public Builder setDisplayAppConfiguration(DisplayAppConfiguration displayAppConfiguration) {
            this.displayAppConfiguration = displayAppConfiguration;
            return this;
        }

        public Builder setFormatVersion(String formatVersion) {
            this.formatVersion = formatVersion;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setPrJrQrCommissioningConfiguration(PrJrQrCommissioningConfiguration prJrQrCommissioningConfiguration) {
            this.prJrQrCommissioningConfiguration = prJrQrCommissioningConfiguration;
            return this;
        }

        public Builder setSimpleCommissioningWorkflowConfiguration(SimpleCommissioningWorkflowConfiguration simpleCommissioningWorkflowConfiguration) {
            this.simpleCommissioningWorkflowConfiguration = simpleCommissioningWorkflowConfiguration;
            return this;
        }

        public Builder setSimulateInDemoMode(PoweredMode poweredMode) {
            this.simulateInDemoMode = poweredMode;
            return this;
        }

        public Builder setStrings(List<TranslatedString> strings) {
            this.strings = strings;
            return this;
        }
    }
}
