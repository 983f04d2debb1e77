package z9.drivers.allegionrsi.sim

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import z9.drivers.allegionrsi.protocol.ApmConfiguration
import z9.drivers.allegionrsi.protocol.NextGenApmConfiguration

/**
 * In-memory state for one simulated APM. Mutable for testing — tests can flip
 * individual flags (locked/unlocked, tamper, etc.) and observe how the driver
 * reacts.
 *
 * Threading: [responding] and [readerType] are `@Volatile` so that changes
 * made from outside the poll loop are seen by it.
 */
class SimulatedApmState(val address: Int) {

    // ---- Communication
    @Volatile var responding: Boolean = true

    // ---- Lock status
    var locked: Boolean = true
    var doorClosed: Boolean = true
    var rexActive: Boolean = false

    // ---- Reader programming. Defaults to 0xFF.
    @Volatile var readerType: Int = 0xFF

    // ---- Configuration readback
    var configuration: ApmConfiguration = ApmConfiguration()
    /** Latest NextGen settings. */
    var nextGenConfiguration: NextGenApmConfiguration = NextGenApmConfiguration()

    // ---- Counters
    val pinRequiredCount: AtomicInteger = AtomicInteger()

    // ---- Tamper / fault flags; tests flip these to simulate alarm scenarios
    var tamper: Boolean = false
    var batteryLow: Boolean = false
    /** Reader-mounted tamper switch (status byte1 bit0). */
    var readerTamper: Boolean = false
    /** RSD-reported forced entry / door tamper (status byte1 bit3). */
    var rsdTamper: Boolean = false
    /** Motor stalled during lock/unlock operation (status byte1 bit5). */
    var motorStall: Boolean = false

    // ---- Configuration mode (status byte2 bit5).
    var configurationMode: Boolean = false

    /**
     * Datalog events prepared for this APM. While the list is non-empty the
     * status bytes report pending datalog events.
     */
    val pendingDatalogEvents: MutableList<DatalogEvent> =
        Collections.synchronizedList(mutableListOf())

    /**
     * Packs the flags into three status bytes, rebuilt on every call. With the defaults (locked,
     * door closed, REX inactive, no faults or events) this gives 0x80, 0x00, 0x14.
     */
    fun toStatusBytes(): ByteArray {
        val b0 = run {
            var v = 0
            if (readerTamper) v = v or 0x01
            if (batteryLow) v = v or 0x02
            if (rsdTamper) v = v or 0x08
            if (motorStall) v = v or 0x20
            // Exactly one of 0x40 and 0x80 is set in the first byte, because locked and unlocked
            // each have their own bit.
            if (!locked) v = v or 0x40
            if (locked) v = v or 0x80
            v.toByte()
        }
        val b1 = run {
            var v = 0
            if (rexActive) v = v or 0x01
            if (tamper) v = v or 0x08
            // Read at call time, so the flag clears as soon as the list is emptied.
            if (pendingDatalogEvents.isNotEmpty()) v = v or 0x10  // pending datalog events
            if (configurationMode) v = v or 0x20  // bit5
            v.toByte()
        }
        val b2 = run {
            var v = 0
            if (doorClosed) v = v or 0x04
            // 0x10 is the inverse of rexActive, which also sets bit0 of the second byte.
            if (!rexActive) v = v or 0x10
            if (!locked) v = v or 0x80
            v.toByte()
        }
        return byteArrayOf(b0, b1, b2)
    }
}
