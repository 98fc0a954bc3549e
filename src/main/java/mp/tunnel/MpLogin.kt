package mp.tunnel

/**
 * MP login authorization.
 *
 * @param byteList list with exactly four bytes
 */
data class MpLogin private constructor(
    private val byteList: List<Byte>
) {

    /**
     * Login authorization with four individual bytes.
     */
    constructor(by1: Byte, by2: Byte, by3: Byte, by4: Byte) : this(listOf(by1, by2, by3, by4))

    /**
     * Returns a new ByteArray with the four login bytes.
     *
     * @return ByteArray with four bytes
     */
    fun toByteArray(): ByteArray = byteList.toByteArray()

    /**
     * Like all instances, these go through the four-byte constructor, since the list constructor
     * is private.
     */
    companion object {
        /**
         * MP login with all bytes set to zero, used when no custom login is configured.
         */
        @JvmField
        val NO_LOGIN = MpLogin(0, 0, 0, 0)

        /**
         * MP login with the bytes 0, 0, 25, 25.
         */
        @JvmField
        val DEFAULT_LOGIN = MpLogin(0, 0, 25, 25)
    }
}
