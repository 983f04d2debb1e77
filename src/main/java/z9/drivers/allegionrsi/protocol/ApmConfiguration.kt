package z9.drivers.allegionrsi.protocol

/**
 * The 16-byte APM configuration block, as written by SET_APM_CONFIGURATION (0x37) and read back
 * by GET_APM_CONFIGURATION (0x38).
 *
 * All 16 bytes are kept as given, so [fromBytes] followed by [toBytes] returns them unchanged.
 * The no-argument form is a fresh APM's configuration: all bytes zero.
 */
class ApmConfiguration(bytes: ByteArray = ByteArray(SIZE)) {

    private val bytes: ByteArray = bytes.copyOfRange(0, SIZE)

    /** Door unlock time in seconds (byte 0). */
    val doorUnlockTime: Int get() = bytes[0].toInt() and 0xFF

    /** Returns a copy of the 16 configuration bytes. */
    fun toBytes(): ByteArray = bytes.copyOf()

    companion object {
        const val SIZE = 16

        /** Reads the first 16 bytes of [bytes]. */
        fun fromBytes(bytes: ByteArray): ApmConfiguration = ApmConfiguration(bytes)
    }
}
