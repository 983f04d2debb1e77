package z9.drivers.allegionrsi.sim

import z9.drivers.allegionrsi.protocol.RsiPacket

/**
 * A simulation plan: what the simulated devices on the RSI bus answer to the driver.
 *
 * The simulation host calls [onBeginSimulation] once per run, then [onPacket] for every packet
 * the driver sends, and [onEndSimulation] when the run is over.
 */
interface RsiSimPlan {

    fun onBeginSimulation(control: RsiSimControl)

    /**
     * Returns the packets to send back to the driver, an empty list when the packet is accepted
     * with no reply, or null when this plan does not handle it.
     */
    fun onPacket(packet: RsiPacket): List<RsiPacket>?

    fun onEndSimulation()
}
