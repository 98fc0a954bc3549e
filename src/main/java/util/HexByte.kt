package util

/** A byte value as two hex digits, e.g. 0A. */
fun hexByte(value: Int): String = String.format("%02X", value and 0xFF)
