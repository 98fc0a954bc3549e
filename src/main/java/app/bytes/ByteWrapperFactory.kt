/*
 * Wraps a byte array as an EepromByteBlock that begins at the given offset.
 */
package app.bytes

import app.config.EepromByteBlock
import block.ByteBlock

class ByteWrapperFactory {
    fun createByteWrapper(bytes: ByteArray, offset: Int): ByteBlock = EepromByteBlock(offset).apply { this.bytes = bytes }
}
