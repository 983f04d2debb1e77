/*
 * Tests DefaultRsiSimPlan by building RsiPackets, passing them to onPacket and checking each
 * reply's type, subCommand, CRC flag and data bytes. JUnit runs onBeginSimulation before each test
 * and onEndSimulation after it. Test-side setters and inject calls change the plan's state between
 * packets. The helpers layer on each other: send returns the raw reply list, reply demands exactly
 * one packet, and status pulls the data of an APM status reply.
 */
package z9.drivers.allegionrsi.sim

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import z9.drivers.allegionrsi.protocol.RsiPacket

/** Drives [DefaultRsiSimPlan] as the simulation host does: packets in, replies out. */
class DefaultRsiSimPlanTest {

    /**
     * Packets go to address 1 by default, and the APM number travels as the first data byte.
     */
    private val plan = DefaultRsiSimPlan(rsdAddress = 1, apmAddresses = listOf(1, 2))
    private val control = object : RsiSimControl {}

    @BeforeEach
    fun begin() = plan.onBeginSimulation(control)

    @AfterEach
    fun end() = plan.onEndSimulation()

    /**
     * Each value is cut to its low 8 bits, so 0xA1 becomes a negative byte, which
     * assertArrayEquals still matches.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun send(type: Int, vararg data: Int, sub: Int? = null, useCrc: Boolean = true, address: Int = 1) =
        plan.onPacket(RsiPacket(address, type, sub, bytes(*data), useCrc))

    /**
     * The !! and single() make the test fail if the plan declines the packet or answers with more
     * or fewer than one packet.
     */
    private fun reply(type: Int, vararg data: Int, sub: Int? = null, useCrc: Boolean = true) =
        send(type, *data, sub = sub, useCrc = useCrc)!!.single()

    private fun status(apm: Int) = reply(0x44, apm).data

    @Test
    fun `routes packets by address and command, and a new run keeps only reader types`() {
        // Address 5 is neither the RSD nor 0xAA, so the plan declines it with null, while 0xAA
        // gets an RSD reply.
        assertNull(send(0x3A, address = 5))
        assertEquals(0x31, send(0x3A, address = 0xAA)!!.single().type)
        assertNull(send(0x99))

        plan.setReaderType(2, 0x10)
        send(0x4F, 1, 2)
        plan.onBeginSimulation(control)
        assertEquals(true, plan.isLocked(1))
        assertEquals(0x10, reply(0x47, 2, sub = 0x0F).data[0].toInt())

        plan.setRsdResponding(false)
        // A silent RSD still accepts the packet (empty list), whereas an unknown address stays
        // unhandled (null).
        assertEquals(emptyList<RsiPacket>(), send(0x3A))
        assertNull(send(0x3A, address = 5))
    }

    @Test
    fun `RSD poll returns idle, then queued card reads one per poll in order`() {
        val idle = reply(0x3A)
        assertEquals(0x31, idle.type)
        assertEquals(0, idle.data.size)
        assertTrue(idle.useCrc)

        plan.injectCardRead(2, 26, bytes(0xA1, 0xB2, 0xC3, 0xD4))
        plan.injectCardRead(1, 8, bytes(0x55))
        plan.injectCardRead(9, 4, bytes(7))
        // The layout is APM number, three status bytes, bit count, then card bytes; APM 9 is not
        // configured, so its status bytes are zero.
        assertArrayEquals(bytes(2, 0x80, 0x00, 0x14, 0, 26, 0xA1, 0xB2, 0xC3, 0xD4), reply(0x3A).data)
        // Poll 0x74 drains the same queue but is answered without CRC.
        val noCrc = reply(0x74)
        assertFalse(noCrc.useCrc)
        assertArrayEquals(bytes(1, 0x80, 0x00, 0x14, 0, 8, 0x55), noCrc.data)
        assertArrayEquals(bytes(9, 0, 0, 0, 0, 4, 7), reply(0x3A).data)
        assertEquals(0, reply(0x3A).data.size)
    }

    @Test
    fun `keypad keys are delivered as 4-bit reads up to the Next Gen key cache`() {
        // keysToBuffer = 2 (byte 18): three keys fit in the cache.
        send(0x47, 1, *IntArray(32) { if (it == 18) 2 else 0 }, sub = 0x04)
        // injectKeys blocks until keys are taken, so a separate thread must poll. Its 200 ms start
        // delay makes the call wait, and it records bit count (index 5) and key value (index 6).
        val delivered = CopyOnWriteArrayList<List<Int>>()
        val polling = AtomicBoolean(true)
        val poller = thread {
            Thread.sleep(200)
            while (polling.get()) {
                val data = reply(0x3A).data
                if (data.isNotEmpty()) delivered.add(listOf(data[5].toInt(), data[6].toInt()))
                Thread.sleep(5)
            }
        }
        try {
            // Only three keys arrive, with '*' as 10, '#' as 11 and '9' as 9, and '0' is never
            // delivered; the call is expected to return 1.
            assertEquals(1, plan.injectKeys(1, "*#90"))
        } finally {
            // Stopping and joining in finally ends the poller even on failure, and leaves
            // delivered complete before it is checked.
            polling.set(false)
            poller.join()
        }
        assertEquals(listOf(listOf(4, 10), listOf(4, 11), listOf(4, 9)), delivered)

        assertThrows(IllegalArgumentException::class.java) { plan.injectKeys(1, "x") }
        // With no poller draining keys, the call with 50 as third argument ends in
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { plan.injectKeys(1, "5", 50) }
    }

    @Test
    fun `APM status reflects each flag, with CRC matched to the poll command`() {
        // Reply CRC follows the command, not the request: 0x44 always answers with CRC and 0x3B
        // without.
        val crc = reply(0x44, 1, useCrc = false)
        assertEquals(0x30, crc.type)
        assertTrue(crc.useCrc)
        assertArrayEquals(bytes(0x80, 0x00, 0x14), crc.data)
        assertFalse(reply(0x3B, 1).useCrc)

        plan.setDoorPosition(1, false)
        plan.setRexActive(1, true)
        plan.setTamperActive(1, true)
        plan.setReaderTamperActive(1, true)
        plan.setRsdTamperActive(1, true)
        plan.setMotorStallActive(1, true)
        plan.setBatteryLow(1, true)
        // Every flag together turns the default 0x80 0x00 0x14 into 0xAB 0x09 0x00.
        assertArrayEquals(bytes(0xAB, 0x09, 0x00), status(1))

        plan.setApmResponding(1, false)
        // A silent APM, an unknown APM 7 and a missing APM byte each give an empty list.
        assertEquals(emptyList<RsiPacket>(), send(0x3B, 1))
        assertEquals(emptyList<RsiPacket>(), send(0x3B, 7))
        assertEquals(emptyList<RsiPacket>(), send(0x3B))
    }

    @Test
    fun `APM configuration is stored, read back and reported once in status`() {
        // Distinct values from 0xF0 down to 0xE1 expose any reordered or shifted byte.
        val config = IntArray(16) { 0xF0 - it }
        assertEquals(emptyList<RsiPacket>(), send(0x37, 1, *config))
        val readBack = reply(0x38, 1, useCrc = false)
        assertEquals(0x32, readBack.type)
        assertTrue(readBack.useCrc)
        assertArrayEquals(bytes(*config), readBack.data)
        // Bit 0x20 of status byte 1 is reported on the first poll after a write, then cleared.
        assertEquals(0x20, status(1)[1].toInt() and 0x20)
        assertEquals(0, status(1)[1].toInt() and 0x20)

        // A 15-byte payload is too short, so nothing is stored and the flag stays clear.
        send(0x37, 2, *IntArray(15) { 9 })
        assertArrayEquals(ByteArray(16), reply(0x38, 2).data)
        assertEquals(0, status(2)[1].toInt() and 0x20)
    }

    @Test
    fun `Next Gen configuration round-trips and sets the base configuration`() {
        val config = IntArray(32) { 0x40 + it }
        send(0x47, 1, *config, sub = 0x04)
        val readBack = reply(0x47, 1, sub = 0x05)
        assertEquals(0x36, readBack.type)
        assertEquals(0x85, readBack.subCommand)
        // The read-back prefixes the APM number to the 32 bytes.
        assertArrayEquals(bytes(1, *config), readBack.data)
        assertArrayEquals(bytes(*config.copyOf(16)), reply(0x38, 1).data)
    }

    @Test
    fun `lock control codes unlock, re-lock, count PIN required or change nothing`() {
        // After this control packet, the unlocked status reads 0x40 0x00 0x94.
        send(0x4F, 1, 1, 2, 5, 5, 3, 1, 1, 2)
        assertEquals(false, plan.isLocked(1))
        assertArrayEquals(bytes(0x40, 0x00, 0x94), status(1))
        send(0x4F, 1, 3)
        assertEquals(true, plan.isLocked(1))
        send(0x4F, 1, 2)
        assertEquals(false, plan.isLocked(1))
        send(0x4F, 1, 3)
        // None of these codes unlock the APM, and exactly one of them counts as PIN required.
        for (code in listOf(0, 14, 99)) send(0x4F, 1, code)
        assertEquals(true, plan.isLocked(1))
        assertEquals(1, plan.getPinRequiredCount(1))
        assertArrayEquals(bytes(0x80, 0x00, 0x14), status(1))

        send(0x56, 1, 5)
        assertEquals(false, plan.isLocked(1))
    }

    @Test
    fun `datalog events come back oldest first, then BUFFER_EMPTY`() {
        plan.addDatalogEvent(1, DatalogEventType.DOOR_OPENED, bytes(1, 2))
        plan.addDatalogEvent(1, DatalogEventType.LOCKED)
        // Queued events set bit 0x10 of status byte 1 until the queue is drained.
        assertEquals(0x10, status(1)[1].toInt() and 0x10)

        val first = reply(0x4D, 1)
        assertEquals(0x38, first.type)
        assertArrayEquals(bytes(DatalogEventType.DOOR_OPENED.code, 1, 2), first.data)
        assertArrayEquals(bytes(DatalogEventType.LOCKED.code), reply(0x4D, 1).data)
        assertArrayEquals(bytes(DatalogEventType.BUFFER_EMPTY.code), reply(0x4D, 1).data)
        assertEquals(0, status(1)[1].toInt() and 0x10)
    }

    @Test
    fun `device data commands answer firmware, serials, dates, battery and reader info`() {
        val firmware = reply(0x2C)
        assertEquals(0x41, firmware.type)
        assertArrayEquals(bytes(1, 2, 3), firmware.data)

        val rsdSerials = reply(0x4B, sub = 0x01)
        assertEquals(0x5B, rsdSerials.type)
        assertEquals(0x81, rsdSerials.subCommand)
        assertEquals(49, rsdSerials.data.size)
        // The 49-byte serial reply ends in 16 bytes of 0xFF.
        assertArrayEquals(ByteArray(16) { 0xFF.toByte() }, rsdSerials.data.copyOfRange(33, 49))

        for (sub in 0x01..0x03) {
            val apmData = reply(0x4A, 2, sub = sub)
            assertEquals(0x5A, apmData.type)
            assertEquals(sub or 0x80, apmData.subCommand)
        }
        // An unconfigured APM or an unsupported sub-command is unhandled.
        assertNull(send(0x4A, 9, sub = 0x01))
        assertNull(send(0x4A, 2, sub = 0x04))

        assertArrayEquals(bytes(2, 0), reply(0x47, 2, sub = 0x06).data)
        val readerInfo = reply(0x47, 2, sub = 0x0F)
        assertEquals(0x36, readerInfo.type)
        assertEquals(0x8F, readerInfo.subCommand)
        // With no reader type set, reader info reports 0xFF.
        assertEquals(0xFF, readerInfo.data[0].toInt() and 0xFF)
    }
}
