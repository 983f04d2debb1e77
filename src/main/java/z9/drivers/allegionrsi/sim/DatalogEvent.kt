package z9.drivers.allegionrsi.sim

/**
 * One datalog event queued on an APM, returned by GET_APM_DATALOG.
 *
 * [eventData] is event-specific and passed through verbatim.
 */
class DatalogEvent(
    val eventType: DatalogEventType,
    val eventData: ByteArray = byteArrayOf(),
    val apmAddress: Int = 0
) {
    /** NEXT_DATALOG (0x38) payload: [format code, eventData...]. */
    fun toResponseBytes(): ByteArray = byteArrayOf(eventType.code.toByte()) + eventData
}
