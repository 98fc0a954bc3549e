package app.gateway

/** TLV tags nested in [MpTunnelCheckTag.NFC_PROTOCOL_QUERY_RESULT]. */
enum class NfcProtocolQueryTag(val code: Int) {
    PROTOCOL_VERSION(1),
}
