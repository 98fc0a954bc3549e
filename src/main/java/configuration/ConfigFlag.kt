package configuration

/** Features of a device configuration, kept in its MetaData. */
enum class ConfigFlag {
    IS_DEMO_DEVICE,
    NFC_SILENCE_FLAG
}
