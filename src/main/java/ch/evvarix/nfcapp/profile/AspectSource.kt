package ch.evvarix.nfcapp.profile

/**
 * Read access to the aspect features of one profile data point. A missing feature is reported
 * differently per getter: getAspectValue and getFirstAspectValue return null, and getBoolean
 * returns its default. getInt and getIntRange throw ProfileLoadException instead, so a caller that
 * treats a number as optional should check hasAspectFeature first. getIntRange yields a
 * two-element array holding the two numbers in the order they are written.
 */
interface AspectSource {

    /**
     * Obtain the ID of the aspect source.
     *
     * @return target-neutral profile dataPoint ID
     */
    val devicePropertyId: DevicePropertyId

    /**
     * Determine if a boolean aspect is true.
     *
     * @param aspectName Name of the main aspect (e.g. "status_flags")
     * @param aspectFeatureName Name of the boolean feature (e.g. "valve_open")
     * @param defaultValue Default value, in case the feature is not found.
     * @return the parsed feature value, or `defaultValue` if the feature is not defined
     * @throws ProfileLoadException if the feature value is neither true nor false
     */
    @Throws(ProfileLoadException::class)
    fun getBoolean(aspectName: String, aspectFeatureName: String, defaultValue: Boolean): Boolean

    /**
     * Determine if a given aspect is defined for a data point.
     *
     * @param aspectName name of aspect to check (e.g. temperature_sensor)
     * @return boolean
     */
    fun hasAspect(aspectName: String): Boolean

    /**
     * Determine if a given feature is defined for a data point.
     *
     * @param aspectName name of aspect to check (e.g. temperature_sensor)
     * @param aspectFeatureName name of feature on aspect, e.g. unit_symbol
     * @return boolean
     */
    fun hasAspectFeature(aspectName: String, aspectFeatureName: String): Boolean

    /**
     * Getter for multiple aspect names.
     * Use it to test for multiple aspects at the same time.
     * @param aspects multiple aspect names
     * @return **true**, iff any of the given aspect names are known
     */
    fun hasAnyAspect(vararg aspects: String): Boolean

    /**
     * Obtains the value of a feature of an aspect.
     *
     * @param aspectName Name of the main aspect (e.g. "temperature_sensor")
     * @param aspectFeatureName Name of the feature (e.g. "unit_symbol")
     * @return Value of the feature (e.g. "°C"), or null if it is not defined for the aspect.
     */
    fun getAspectValue(aspectName: String, aspectFeatureName: String): String?

    /**
     * Obtains multiple aspect values and returns the first found feature value
     * @param aspectValueDefs pairs of aspect name and feature name, checked in order
     * @return first found feature value, or null if none is defined
     */
    fun getFirstAspectValue(vararg aspectValueDefs: Pair<String, String>): String?

    /**
     * Obtains the int-value of a feature of an aspect.
     *
     * @param aspectName Name of the main aspect (e.g. "temperature_sensor")
     * @param aspectFeatureName Name of the feature (e.g. "unit_symbol")
     * @return Value of the feature (e.g. 1388)
     * @throws ProfileLoadException if the feature is not defined or its value can not be parsed as int
     */
    @Throws(ProfileLoadException::class)
    fun getInt(aspectName: String, aspectFeatureName: String): Int
    /**
     * Obtains the IntRange value of a feature of an aspect.
     *
     * @param aspectName Name of the main aspect (e.g. "temperature_sensor")
     * @param aspectFeatureName Name of the feature (e.g. "unit_symbol")
     * @return Value of the feature (e.g. [1,388])
     * @throws ProfileLoadException if the feature is not defined or its value can not be parsed as int range
     */
    @Throws(ProfileLoadException::class)
    fun getIntRange(aspectName: String, aspectFeatureName: String): IntArray
}
