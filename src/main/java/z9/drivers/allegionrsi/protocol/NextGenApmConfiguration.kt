package z9.drivers.allegionrsi.protocol

/**
 * The 32-byte Next Gen APM configuration block, as written by 0x47/0x04 and read back by
 * 0x47/0x05. Its first 16 bytes are the base [ApmConfiguration]; the next three hold the fields
 * below, and the rest are kept as given, so [fromBytes] followed by [toBytes] returns all 32
 * bytes unchanged. The no-argument form is a fresh APM's configuration: all bytes zero.
 */
class NextGenApmConfiguration(bytes: ByteArray = ByteArray(SIZE)) {

    private val bytes: ByteArray = bytes.copyOfRange(0, SIZE)

    /** The first 16 bytes. */
    val baseConfig: ApmConfiguration = ApmConfiguration.fromBytes(this.bytes)

    /** ACP communications timeout (byte 16). */
    val acpCommunicationsTimeout: Int get() = bytes[16].toInt() and 0xFF

    /** Failure mode (byte 17). */
    val failureMode: Int get() = bytes[17].toInt() and 0xFF

    /** Keypad keys buffered beyond the first (byte 18): the APM holds keysToBuffer + 1 keys. */
    val keysToBuffer: Int get() = bytes[18].toInt() and 0xFF

    /** Returns a copy of the 32 configuration bytes. */
    fun toBytes(): ByteArray = bytes.copyOf()

    companion object {
        const val SIZE = 32

        /** Reads the first 32 bytes of [bytes]. */
        fun fromBytes(bytes: ByteArray): NextGenApmConfiguration = NextGenApmConfiguration(bytes)
    }
}
