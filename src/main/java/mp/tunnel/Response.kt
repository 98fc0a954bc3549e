package mp.tunnel

/**
 * This class represents a response on a [MpRequest].
 *
 * It holds either data or an optional [Response.errorCode].
 */
class Response private constructor(private val _data: ByteArray?, val errorCode: Int?) {

    companion object factory {

        @JvmStatic
        fun ofErrorCode(errorCode: Int): Response {
            return Response(null, errorCode)
        }

        @JvmStatic
        fun ofData(data: ByteArray) = Response(data.copyOf(), null)
    }

    /**
     * Throws IllegalStateException on an error response; use copyData for a nullable result.
     */
    val data
        get() = copyData() ?: error("MpResponse $this does not have data")

    /**
     * Returns a fresh copy each time, so callers cannot change the stored bytes.
     */
    fun copyData() = _data?.copyOf()

    /** Transforms the data if [errorCode] == null. Otherwise returns this */
    fun transformData(transformer: (ByteArray) -> ByteArray) = if (this.errorCode == null) {
        Response.ofData(transformer(this.data))
    } else {
        this
    }

    override fun equals(other: Any?): Boolean {
        // Compares the array contents; two responses without data are equal if their codes match.
        return other is Response && _data.contentEquals(other._data) && errorCode == other.errorCode
    }

    override fun hashCode(): Int {
        // Hashes the array contents, consistent with equals.
        return arrayOf(_data, errorCode).contentDeepHashCode()
    }

    override fun toString(): String {
        return "MpResponse{" +
                "data=" + copyData()?.let { MpRequest.hexEncoding.encode(it) } +
                ", errorCode=" + errorCode +
                '}'
    }
}
