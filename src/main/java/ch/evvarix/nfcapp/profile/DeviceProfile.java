/*
 * Describes one device profile: its name, data and header versions, data profile id, subprofile
 * ids, properties, origin and brokered slaves, all fixed when it is constructed from a
 * DeviceProfileBuilder. The constructor copies the builder's property list into two
 * insertion-ordered indexes, one keyed by property name and one by property id, and these back
 * every lookup method. Callers get a builder through deviceProfile(), chain setters and add calls,
 * then call build(). The class-level and field-level validation annotations let a Bean Validation
 * validator check the finished profile.
 */
package ch.evvarix.nfcapp.profile;

import ch.evvarix.nfcapp.profile.validation.ValidDeviceProfile;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

/**
 * Validation runs only when a Bean Validation validator is invoked on an instance; building a
 * profile does not trigger it by itself.
 */
@ValidDeviceProfile
@marker.Marker
public class DeviceProfile {

    public static DeviceProfileBuilder deviceProfile() {
        return new DeviceProfileBuilder();
    }

    private final String name;
    private final int dataVersion;
    private final int headerVersion;
    private final DataProfileId dataProfileId;
    private final Set<DataProfileId> subprofiles;
    @Valid
    private final Map<String, DeviceProperty> nameToPropertyMap;
    private final Map<DevicePropertyId, DeviceProperty> idToPropertyMap;
    private final Source source;
    private final boolean useLegacyDataProfile1Identifier;
    private final List<BrokeredSlave> brokeredSlaves;

    /**
     * Package-private, so code outside this package can only create instances through the builder.
     */
    DeviceProfile(DeviceProfileBuilder builder) {
        name = builder.name;
        dataVersion = builder.dataVersion;
        headerVersion = builder.headerVersion;
        dataProfileId = builder.dataProfileId;

        // Linked maps keep properties in the order they were added. A repeated name or id replaces
        // the earlier entry in that map only, keeping the entry's original position: adding A
        // (name x, id 1) then B (name x, id 2) leaves the name map holding just B, while the id
        // map holds both.
        Map<String, DeviceProperty> nameToPropertyMap = Maps.newLinkedHashMap();
        Map<DevicePropertyId, DeviceProperty> idToPropertyMap = Maps.newLinkedHashMap();
        for (DeviceProperty deviceProperty : builder.properties) {
            nameToPropertyMap.put(deviceProperty.getPropertyName(), deviceProperty);
            idToPropertyMap.put(deviceProperty.getDevicePropertyId(), deviceProperty);
        }

        // Wraps the builder's own set as a read-only view rather than a copy, so a subprofile
        // added to the same builder after build() also shows up here.
        subprofiles = Collections.unmodifiableSet(builder.subprofiles);
        this.nameToPropertyMap = Collections.unmodifiableMap(nameToPropertyMap);
        this.idToPropertyMap = Collections.unmodifiableMap(idToPropertyMap);
        source = builder.source;
        useLegacyDataProfile1Identifier = builder.useLegacyDataProfile1Identifier;
        // The list is stored exactly as given, with no wrapping or copy.
        brokeredSlaves = builder.brokeredSlaves;
    }

    /**
     * returns a list of {@link BrokeredSlave}.
     *
     * @return list of {@link BrokeredSlave}
     */
    public List<BrokeredSlave> getBrokeredSlaves() {
        return brokeredSlaves;
    }

    public DataProfileId getDataProfileId() {
        return dataProfileId;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public int getHeaderVersion() {
        return headerVersion;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the values of the name map, so a property whose name was repeated appears once, as
     * the last one added; the returned collection is read-only.
     */
    public Collection<DeviceProperty> getProperties() {
        return nameToPropertyMap.values();
    }

    /**
     * Returns null when no property has that id.
     */
    public DeviceProperty getPropertyById(DevicePropertyId devicePropertyId) {
        return idToPropertyMap.get(devicePropertyId);
    }

    public DeviceProperty getPropertyByName(String propertyName) {
        return nameToPropertyMap.get(propertyName);
    }

    public Source getSource() {
        return source;
    }

    public Set<DataProfileId> getSubprofiles() {
        return subprofiles;
    }

    public boolean hasPropertyWithName(String propertyName) {
        return nameToPropertyMap.containsKey(propertyName);
    }

    /**
     * Gives a Guava function, for example for transforming a list of names, that fails fast: a
     * null or unknown name throws IllegalArgumentException naming the profile, where
     * getPropertyByName would return null.
     */
    public Function<String, DeviceProperty> nameToProperty() {
        return new Function<String, DeviceProperty>() {
            @Override public DeviceProperty apply(String devicePropertyName) {
                Preconditions.checkArgument(devicePropertyName != null, "devicePropertyName must not be null");
                DeviceProperty deviceProperty = getPropertyByName(devicePropertyName);
                Preconditions.checkArgument(deviceProperty != null,
                        "device profile %s has no property with name '%s'", getName(), devicePropertyName);
                return deviceProperty;
            }
        };
    }

    /**
     * Default subprofile support follows the legacy data profile 1 identifier flag.
     */
    public boolean supportsDefaultSubprofile() {
        return useLegacyDataProfile1Identifier;
    }

    public boolean useLegacyDataProfile1Identifier() {
        return useLegacyDataProfile1Identifier;
    }

    public static class DeviceProfileBuilder {
        String name;
        int dataVersion;
        int headerVersion;
        DataProfileId dataProfileId;
        boolean useLegacyDataProfile1Identifier;

        /**
         * Defaults: properties and subprofiles start empty, the source is BUILT_IN, brokered
         * slaves is an immutable empty list, and both version numbers stay zero until set.
         */
        List<DeviceProperty> properties = Lists.newArrayList();
        Set<DataProfileId> subprofiles = new HashSet<>();
        Source source = Source.BUILT_IN;
        List<BrokeredSlave> brokeredSlaves = Collections.emptyList();

        /**
         * Properties are kept in call order; duplicates are resolved later, in the DeviceProfile
         * constructor.
         */
        public DeviceProfileBuilder addProperty(DeviceProperty deviceProperty) {
            properties.add(deviceProperty);
            return this;
        }

        public DeviceProfileBuilder addSubprofile(DataProfileId subprofile) {
            subprofiles.add(subprofile);
            return this;
        }

        /**
         * Each call makes a new profile from the builder's current state; the builder can be
         * reused, but its subprofile set is shared with every profile built from it.
         */
        public DeviceProfile build() {
            return new DeviceProfile(this);
        }

        public DeviceProfileBuilder setUseLegacyDataProfile1Identifier(boolean useLegacyDataProfile1Identifier) {
            this.useLegacyDataProfile1Identifier = useLegacyDataProfile1Identifier;
            return this;
        }

        /**
         * sets a list of {@link BrokeredSlave}.
         *
         * @param brokeredSlaves list of {@link BrokeredSlave}
         * @return the builder
         */
        public DeviceProfileBuilder setBrokeredSlaves(List<BrokeredSlave> brokeredSlaves) {
            this.brokeredSlaves = brokeredSlaves;
            return this;
        }

        public DeviceProfileBuilder setDataProfileId(DataProfileId dataProfileId) {
            this.dataProfileId = dataProfileId;
            return this;
        }

        public DeviceProfileBuilder setDataVersion(int dataVersion) {
            this.dataVersion = dataVersion;
            return this;
        }

        public DeviceProfileBuilder setHeaderVersion(int headerVersion) {
            this.headerVersion = headerVersion;
            return this;
        }

        public DeviceProfileBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public DeviceProfileBuilder setSource(Source source) {
            this.source = source;
            return this;
        }
    }

    public enum Source {
        BUILT_IN, EXTERNAL_STORAGE
    }
}
