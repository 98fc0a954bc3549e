package app.config

/** How setting a value treats the property's dirty flag (dirty values are written to the device). */
enum class ConfigUpdateMode {
    /** a user's change: the value becomes dirty if it differs */
    SET_DIRTY_FLAG_IF_CHANGED,

    /** a value read from the device: it is clean */
    CLEAR_DIRTY_FLAG_IF_SET
}
