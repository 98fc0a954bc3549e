package app.gateway

import mp.tunnel.MpRequest

class MpCommandBatcher(private val delegate: NfcChipDelegate) {

    companion object {
        private const val TUNNEL_HEADER_SIZE = 12
    }

    /**
     * Groups MP commands into batches for transmission.
     *
     *
     * Each [MpRequest] is converted to an encoded byte sequence via
     * [NfcChipDelegate.buildMpCommandBytes] and added to the current batch. When adding a command
     * would cause the batch to exceed the maximum send packet size, the current batch is
     * completed and a new one is started.
     *
     *
     * The first command within each batch is guaranteed to be inserted,
     * even if it exceeds the size limit on its own.
     */
    fun batchRequests(requests: List<MpRequest>): List<List<ByteArray>> {
        val batches = ArrayList<List<ByteArray>>()
        var currentBatch = ArrayList<ByteArray>()
        // Every batch is charged for the 12-byte tunnel header before any command is counted.
        var currentBatchSize = TUNNEL_HEADER_SIZE
        for (request in requests) {
            val cmdBytes: ByteArray = delegate.buildMpCommandBytes(request.command, *request.params)
            // Each command costs its bytes plus 4. For example, 12 + 2000 + 4 = 2016 fits, but a
            // further 30-byte command gives 2050 > 2048 and starts a new batch.
            val estimatedSize: Int = currentBatchSize + cmdBytes.size + 4
            if (estimatedSize > 2048) {
                batches.add(currentBatch)
                currentBatch = ArrayList()
                currentBatchSize = TUNNEL_HEADER_SIZE
            }
            currentBatchSize += cmdBytes.size + 4
            currentBatch.add(cmdBytes)
        }
        // An empty request list yields no batches.
        if (!currentBatch.isEmpty()) {
            batches.add(currentBatch)
        }
        return batches
    }
}
