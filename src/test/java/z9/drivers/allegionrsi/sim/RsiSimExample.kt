package z9.drivers.allegionrsi.sim

import z9.drivers.allegionrsi.protocol.RsiPacket

/**
 * Example run that stands in for the simulation host: it loads [DefaultRsiSimPlan], hands it a
 * short run of driver packets and prints each request with its reply.
 */
fun main() {
    val plan = DefaultRsiSimPlan(rsdAddress = 1, apmAddresses = listOf(1, 2))
    plan.onBeginSimulation(object : RsiSimControl {})

    fun send(type: Int, vararg data: Int, useCrc: Boolean = true) {
        val request = RsiPacket(1, type, null, ByteArray(data.size) { data[it].toByte() }, useCrc)
        println("-> $request")
        val replies = plan.onPacket(request)
        if (replies.isNullOrEmpty()) println("<- no reply") else replies.forEach { println("<- $it") }
    }

    send(0x3A)                                  // POLL_RSD, idle
    plan.injectCardRead(2, 26, byteArrayOf(0x12, 0x34, 0x56, 0x40))
    send(0x3A)                                  // POLL_RSD, card data from APM 2
    send(0x3B, 1, useCrc = false)               // POLL_APM
    send(0x4F, 1, 1, 2, 5, 5, 3, 1, 1, 2)       // APM_LOCK_CONTROL: timed unlock, green LED, beeps
    send(0x3B, 1, useCrc = false)               // POLL_APM, now unlocked
    send(0x38, 1)                               // GET_APM_CONFIGURATION
    plan.addDatalogEvent(1, DatalogEventType.DOOR_OPENED, byteArrayOf(0x01))
    send(0x4D, 1)                               // GET_APM_DATALOG, the event
    send(0x4D, 1)                               // GET_APM_DATALOG, BUFFER_EMPTY

    plan.onEndSimulation()
}
