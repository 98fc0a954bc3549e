package app.gateway

/** TLV tags of the converter's answer to "test MP tunnel state". */
enum class MpTunnelCheckTag(val code: Int) {
    MP_TUNNEL_STATE(1),
    SERIES_NUMBER(2),
    NFC_PROTOCOL_QUERY_RESULT(3),
}
