package z9.drivers.allegionrsi.protocol

/**
 * One packet on the RSI RS485 bus, as the simulation host hands it to a plan and as the plan
 * returns it.
 *
 * [subCommand] is set only for commands that carry one (0x47, 0x4A, 0x4B and their responses).
 * [useCrc] tells whether the packet is framed with a CRC.
 */
class RsiPacket(
    val address: Int,
    val type: Int,
    val subCommand: Int? = null,
    val data: ByteArray,
    val useCrc: Boolean
) {
    override fun toString(): String =
        "RsiPacket(address=$address, type=0x%02X, subCommand=%s, data=[%s], useCrc=$useCrc)".format(
            type,
            subCommand?.let { "0x%02X".format(it) },
            data.joinToString(" ") { "%02X".format(it) }
        )
}
