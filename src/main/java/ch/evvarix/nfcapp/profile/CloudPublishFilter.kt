package ch.evvarix.nfcapp.profile

/**
 * Decides by its name whether a datapoint's value may be sent to the cloud: secrets (passwords, PIN codes) never are.
 */
object CloudPublishFilter {
    private val SECRET_NAME = Regex("(?i).*(password|passcode|pincode|unlockpin).*")

    fun isPublishable(name: String): Boolean = name.isNotBlank() && !SECRET_NAME.matches(name)
}
