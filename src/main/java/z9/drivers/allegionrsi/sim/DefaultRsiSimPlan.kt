package z9.drivers.allegionrsi.sim

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.apache.logging.log4j.LogManager
import z9.drivers.allegionrsi.protocol.ApmConfiguration
import z9.drivers.allegionrsi.protocol.NextGenApmConfiguration
import z9.drivers.allegionrsi.protocol.RsiPacket

/**
 * Default simulation plan for the Allegion RSI driver.
 *
 * This plan simulates a basic RS485 bus with one RSD (Reader Switch Device)
 * at address 1 and one APM (Access Point Module) at address 1.
 *
 * All state is held in memory - this is a test plan only, not for production.
 * Tests can configure the simulation by calling methods on this plan object.
 */
class DefaultRsiSimPlan(
    val rsdAddress: Int = 1,
    val apmAddresses: List<Int> = listOf(1)
) : RsiSimPlan {

    private var control: RsiSimControl? = null
    private val apmStates: MutableMap<Int, SimulatedApmState> = mutableMapOf()
    /**
     * This is kept apart from apmStates so that setReaderType called before onBeginSimulation
     * survives. apmStates is rebuilt on begin, and this map is never cleared.
     */
    private val readerTypes = ConcurrentHashMap<Int, Int>()

    // Queue of card reads waiting to be returned via RSD_STATUS_CARDDATA
    private val pendingCardReads: ConcurrentLinkedQueue<PendingCardRead> = ConcurrentLinkedQueue()

    // RSD response control
    @Volatile
    private var rsdResponding: Boolean = true

    /**
     * Each run installs a fresh SimulatedApmState for every configured address, so lock state,
     * configuration and datalog events from an earlier run are discarded. Only reader types carry
     * over.
     */
    override fun onBeginSimulation(control: RsiSimControl) {
        this.control = control
        logger.info("Simulation started for RSD {} with APMs {}", rsdAddress, apmAddresses)
        // Initialize state for each configured APM, applying any pre-set reader type
        apmAddresses.forEach { addr ->
            apmStates[addr] = SimulatedApmState(addr).apply {
                readerType = readerTypes[addr] ?: NO_MODEL_INFORMATION_READER_TYPE
            }
        }
    }

    /**
     * Returns null for packets not addressed here or with an unknown command or sub-command.
     * Returns an empty list when the packet was accepted but nothing is sent back, including
     * malformed packets and unknown APMs.
     */
    override fun onPacket(packet: RsiPacket): List<RsiPacket>? {
        logger.debug("Received: {}", packet)

        // Check if packet is for our RSD or broadcast (0xAA for testing)
        // Allow broadcast address for test packets
        if (packet.address != rsdAddress && packet.address != 0xAA) {
            logger.trace("Ignoring packet for address {}", packet.address)
            return null
        }

        // Check if RSD is responding
        if (!rsdResponding) {
            logger.debug("RSD not responding, dropping: {}", packet)
            // This is an empty list rather than null: the packet was for this RSD but is dropped.
            // Packets for other addresses are still answered with null above.
            return emptyList()
        }

        return when (packet.type) {
            0x3A -> handlePollRsd(packet)               // POLL_RSD
            0x3B -> handlePollApm(packet)               // POLL_APM
            0x37 -> handleSetApmConfiguration(packet)   // SET_APM_CONFIGURATION
            0x38 -> handleGetApmConfiguration(packet)   // GET_APM_CONFIGURATION
            0x4F -> handleLockControl(packet)           // APM_LOCK_CONTROL
            0x56 -> handleTimedUnlock(packet)           // APM_TIMED_UNLOCK
            0x4D -> handleGetApmDatalog(packet)         // GET_APM_DATALOG
            // Alternative polling commands
            0x44 -> handlePollApm(packet) // 0x44 uses same handler as 0x3B
            0x74 -> handlePollRsd(packet) // 0x74 uses same handler as 0x3A
            // Configuration and datalog reading commands
            0x2C -> handleGetFirmwareVersion(packet)    // GET_FIRMWARE_VERSION
            0x4A -> handleGetApmData(packet)            // GET_APM_DATA
            0x4B -> handleGetRsdData(packet)            // GET_RSD_DATA
            // Next Gen commands and 0x47 extended command
            0x47 -> handleExtendedCommand(packet)
            else -> {
                logger.warn("Unhandled command type: 0x{}", String.format("%02X", packet.type))
                null
            }
        }
    }

    /**
     * pendingCardReads and readerTypes are not cleared here, so card reads still queued are
     * delivered in the next run.
     */
    override fun onEndSimulation() {
        logger.info("Simulation ended for RSD {}", rsdAddress)
        control = null
        apmStates.clear()
    }

    /**
     * Handle POLL_RSD (0x3A, or 0x74 without CRC) - Status poll for card data and events.
     */
    private fun handlePollRsd(packet: RsiPacket): List<RsiPacket> {
        // Detect incoming CRC format so responses can match
        val useCrc = packet.type == 0x3A

        // Check if there's pending card data
        val pendingCard = pendingCardReads.poll()

        // Each poll returns at most one queued read, in the order the reads were injected, across
        // all APMs.
        return if (pendingCard != null) {
            // RSD_STATUS_CARDDATA response
            val apmState = apmStates[pendingCard.apmAddress]
            // A read for an address with no APM state is still delivered, with three zero status
            // bytes.
            val apmStatusBytes = apmState?.toStatusBytes() ?: ByteArray(3)

            // Build card data response:
            // [apmAddress, apmStatus(3), status0, bitCount, cardData...]
            val responseData = ByteArray(6 + pendingCard.cardData.size)
            // The payload is 6 header bytes plus the card bytes. A one-key read (bitCount 4, one
            // byte) gives 7 bytes.
            responseData[0] = pendingCard.apmAddress.toByte()
            apmStatusBytes.copyInto(responseData, 1, 0, 3)
            responseData[4] = 0x00  // status0
            // The bit count is sent in one byte, so only 0..255 reach the wire unchanged.
            responseData[5] = pendingCard.bitCount.toByte()
            pendingCard.cardData.copyInto(responseData, 6)

            val response = RsiPacket(
                address = rsdAddress,
                type = 0x31,
                data = responseData,
                useCrc = useCrc
            )

            logger.info("Responding with RSD_STATUS_CARDDATA for APM {}: {} bits",
                pendingCard.apmAddress, pendingCard.bitCount)
            listOf(response)
        } else {
            // RSD_STATUS_IDLE response
            val response = RsiPacket(
                address = rsdAddress,
                type = 0x31,
                data = ByteArray(0),
                useCrc = useCrc
            )

            logger.debug("Responding with RSD_STATUS_IDLE: {}", response)
            listOf(response)
        }
    }

    /**
     * Handle POLL_APM (0x3B, or 0x44 with CRC) - APM status poll.
     * Data: [apmAddress]
     * Response: APM_STATUS (0x30)
     */
    private fun handlePollApm(packet: RsiPacket): List<RsiPacket> {
        // This is the reverse of POLL_RSD: here the alternate code 0x44 is the CRC form, and 0x3B
        // is answered without CRC.
        val useCrc = packet.type == 0x44  // Match incoming CRC format

        if (packet.data.isEmpty()) {
            logger.warn("POLL_APM missing APM address")
            return emptyList()
        }

        // Masking with 0xFF turns the signed byte into 0..255, so address byte -56 looks up APM
        // 200.
        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        // Only POLL_APM checks the per-APM responding flag. Configuration, datalog, lock,
        // reader-info and data commands still act on a non-responding APM.
        if (apmState == null) {
            logger.warn("Unknown APM address: {}", apmAddress)
            return emptyList()
        }

        // Check if APM is responding
        if (!apmState.responding) {
            logger.debug("APM {} not responding, dropping POLL_APM", apmAddress)
            return emptyList()
        }

        // Build APM_STATUS response (wire-level state)
        val responseData = apmState.toStatusBytes()

        // Clear one-shot configurationMode flag after poll
        apmState.configurationMode = false

        // The status bytes were taken before configurationMode was cleared, so this response is
        // the one that reports the flag. If the APM is not responding, the flag stays set until a
        // poll is answered.
        val response = RsiPacket(
            address = rsdAddress,
            type = 0x30,
            data = responseData,
            useCrc = useCrc  // Match incoming CRC format
        )

        logger.debug("Responding with APM_STATUS for APM {}: {}", apmAddress, response)
        return listOf(response)
    }

    /**
     * Handle GET_APM_CONFIGURATION (0x38) - Get APM configuration.
     * Data: [apmAddress]
     * Response: APM_CONFIGURATION (0x32) with config data
     */
    private fun handleGetApmConfiguration(packet: RsiPacket): List<RsiPacket> {
        // The CRC form of the request is ignored here; this reply always carries CRC.
        val useCrc = true  // Always responds with CRC

        if (packet.data.isEmpty()) {
            logger.warn("GET_APM_CONFIGURATION missing APM address")
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address for configuration: {}", apmAddress)
            return emptyList()
        }

        // Build configuration response
        val configBytes = apmState.configuration.toBytes()

        val response = RsiPacket(
            address = rsdAddress,
            type = 0x32,
            data = configBytes,
            useCrc = useCrc
        )

        logger.info("Responding with APM_CONFIGURATION for APM {}: unlockTime={}",
            apmAddress, apmState.configuration.doorUnlockTime)
        return listOf(response)
    }

    /**
     * Handle SET_APM_CONFIGURATION (0x37) - Set APM configuration.
     * Data: [apmAddress, ...16 bytes config]
     * No response.
     */
    private fun handleSetApmConfiguration(packet: RsiPacket): List<RsiPacket> {
        val expectedSize = 17  // address + 16 config bytes

        // Longer packets are accepted, and bytes past the 17th are ignored.
        if (packet.data.size < expectedSize) {
            logger.warn("SET_APM_CONFIGURATION missing data: {} bytes (expected {})",
                packet.data.size, expectedSize)
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address for SET configuration: {}", apmAddress)
            return emptyList()
        }

        // Extract and store new configuration
        val configBytes = packet.data.sliceArray(1 until expectedSize)
        // The slice is exactly the 16 bytes after the address.
        val newConfig = ApmConfiguration.fromBytes(configBytes)
        // Only the base configuration changes. nextGenConfiguration, including its baseConfig,
        // keeps its previous value.
        apmState.configuration = newConfig

        // Set configuration mode flag (will appear in next APM_STATUS)
        apmState.configurationMode = true

        logger.info("APM {} configuration set: unlockTime={}", apmAddress, newConfig.doorUnlockTime)
        return emptyList()
    }

    /**
     * Handle GET_APM_DATALOG (0x4D) - Retrieve datalog events.
     * Data: [apmAddress]
     * Response: NEXT_DATALOG (0x38) with event data or BUFFER_EMPTY
     */
    private fun handleGetApmDatalog(packet: RsiPacket): List<RsiPacket> {
        val useCrc = true  // Always responds with CRC

        if (packet.data.isEmpty()) {
            logger.warn("GET_APM_DATALOG missing APM address")
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address for datalog: {}", apmAddress)
            return emptyList()
        }

        // Get next pending event or return BUFFER_EMPTY
        val event = synchronized(apmState.pendingDatalogEvents) {
            if (apmState.pendingDatalogEvents.isNotEmpty()) {
                apmState.pendingDatalogEvents.removeAt(0)
            } else {
                DatalogEvent(DatalogEventType.BUFFER_EMPTY)
            }
        }

        val responseData = event.toResponseBytes()

        val response = RsiPacket(
            address = rsdAddress,
            type = 0x38,
            data = responseData,
            useCrc = useCrc
        )

        logger.debug("Responding with NEXT_DATALOG for APM {}: eventType={}",
            apmAddress, event.eventType)
        return listOf(response)
    }

    /**
     * Handle APM_LOCK_CONTROL (0x4F) - Control APM lock status.
     * Data: [apmAddress, controlCode, ledColor, ledOn, ledOff, ledCount, beepOn, beepOff, beepCount]
     * No response.
     *
     * Lock control codes:
     * - 0: No state change
     * - 1: Timed unlock
     * - 2: Extended unlock
     * - 3: Re-lock
     * - 14: PIN required
     */
    private fun handleLockControl(packet: RsiPacket): List<RsiPacket> {
        // Only address and control code are required. LED fields are read from 6 bytes and beeper
        // fields from 9, so a 7- or 8-byte packet logs LED data but no beeper data.
        if (packet.data.size < 2) {
            logger.warn("APM_LOCK_CONTROL missing data")
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val controlCode = packet.data[1].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address: {}", apmAddress)
            return emptyList()
        }

        when (controlCode) {
            0 -> {
                // No change
                logger.info("APM {} lock control: NO_CHANGE", apmAddress)
            }
            // No timer runs here. Timed and extended unlock both leave locked false until control
            // code 3 arrives.
            1 -> {
                apmState.locked = false  // Timed unlock
                logger.info("APM {} lock control: TIMED_UNLOCK", apmAddress)
            }
            2 -> {
                apmState.locked = false  // Extended unlock - stays unlocked indefinitely
                logger.info("APM {} lock control: EXTENDED_UNLOCK (indefinite)", apmAddress)
            }
            3 -> {
                apmState.locked = true   // Re-lock
                logger.info("APM {} lock control: RE-LOCK", apmAddress)
            }
            PIN_REQUIRED_LOCK_CONTROL -> {
                // PIN required - record and ignore (no state change)
                apmState.pinRequiredCount.incrementAndGet()
                logger.info("APM {} lock control: PIN_REQUIRED", apmAddress)
            }
            else -> {
                logger.warn("APM {} unknown lock control code: {}", apmAddress, controlCode)
            }
        }

        // Parse any remaining LED/beeper data if present (for logging/verification)
        if (packet.data.size >= 6) {
            val ledColor = packet.data[2].toInt() and 0xFF
            val ledOnTime = packet.data[3].toInt() and 0xFF
            val ledOffTime = packet.data[4].toInt() and 0xFF
            val ledBlinkCount = packet.data[5].toInt() and 0xFF
            val colorName = when (ledColor) {
                0 -> "OFF"
                1 -> "RED"
                2 -> "GREEN"
                3 -> "AMBER"
                else -> "UNKNOWN($ledColor)"
            }
            // The appended "00" shows the times in 100 ms units, so a value of 5 logs as 500ms.
            logger.info("APM {} LED indication: color={}, on={}00ms, off={}00ms, blinks={}",
                apmAddress, colorName, ledOnTime, ledOffTime, ledBlinkCount)
        }

        if (packet.data.size >= 9) {
            val beeperOnTime = packet.data[6].toInt() and 0xFF
            val beeperOffTime = packet.data[7].toInt() and 0xFF
            val beepCount = packet.data[8].toInt() and 0xFF
            logger.info("APM {} beeper indication: on={}00ms, off={}00ms, beeps={}",
                apmAddress, beeperOnTime, beeperOffTime, beepCount)
        }

        return emptyList()
    }

    /**
     * Handle APM_TIMED_UNLOCK (0x56) - Timed unlock command.
     * Data: [apmAddress, unlockTime]
     * No response.
     */
    private fun handleTimedUnlock(packet: RsiPacket): List<RsiPacket> {
        if (packet.data.size < 2) {
            logger.warn("APM_TIMED_UNLOCK missing data")
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val unlockTime = packet.data[1].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address: {}", apmAddress)
            return emptyList()
        }

        // unlockTime is only logged; the APM stays unlocked until a re-lock command.
        apmState.locked = false  // Timed unlock
        logger.info("APM {} timed unlock for {} seconds", apmAddress, unlockTime)
        return emptyList()
    }

    // ========================================================================
    // 0x47 Extended Command Handler
    // ========================================================================

    /**
     * Handle extended command (0x47) with sub-commands.
     */
    private fun handleExtendedCommand(packet: RsiPacket): List<RsiPacket>? {
        // An extended command without a sub-command is treated like an unknown command and gets
        // null.
        val subCommand = packet.subCommand ?: return null

        return when (subCommand) {
            0x04 -> handleSetNextGenApmConfig(packet)    // Set Next Gen APM Configuration
            0x05 -> handleGetNextGenApmConfig(packet)    // Get Next Gen APM Configuration
            0x06 -> handleGetApmBatteryStatus(packet)    // Get APM Battery Status
            0x0F -> handleGetReaderInfo(packet)          // Get Reader Information (POST 15)
            else -> {
                logger.warn("Unhandled 0x47 sub-command: 0x{}", String.format("%02X", subCommand))
                null
            }
        }
    }

    // ========================================================================
    // Configuration Data Handlers (0x4A, 0x4B)
    // ========================================================================

    /**
     * Handle GET_FIRMWARE_VERSION (0x2C) - Read RSD firmware version.
     * Response: FIRMWARE_VERSION (0x41)
     */
    private fun handleGetFirmwareVersion(packet: RsiPacket): List<RsiPacket> {
        val responseData = byteArrayOf(0x01, 0x02, 0x03) // v1.2.3

        val response = RsiPacket(
            address = rsdAddress,
            type = 0x41,
            data = responseData,
            useCrc = packet.useCrc
        )

        logger.info("Responding with FIRMWARE_VERSION: 1.2.3")
        return listOf(response)
    }

    /**
     * Handle GET_RSD_DATA (0x4B) - Read RSD serial numbers, dates, versions.
     * Sub-commands: 0x01=serial, 0x02=date, 0x03=hardware version
     * Responses (0x5B) use ASCII data and sub-commands 0x81-0x83.
     *
     * Note: CRC is matched to the incoming request.
     */
    private fun handleGetRsdData(packet: RsiPacket): List<RsiPacket>? {
        // Each response sub-command is the request's with the high bit set, so 0x01 is answered
        // with 0x81. The same holds for 0x05 to 0x85 and 0x0F to 0x8F.
        val subCommand = packet.subCommand ?: return null
        val useCrc = packet.useCrc

        return when (subCommand) {
            0x01 -> {
                // Serial numbers response: 49 bytes - space-padded format
                // Format: [addr, main(16), reader(16), radio(16)]
                // Radio field with 0xFF indicates no radio module
                val response = RsiPacket(
                    address = rsdAddress,
                    type = 0x5B,
                    subCommand = 0x81,
                    data = buildSerialNumberResponse(
                        deviceAddress = rsdAddress,
                        mainSerial = "RSI-SIM-MAIN-01",
                        readerSerial = "RSI-SIM-READ-01",
                        radioSerial = null  // No radio module
                    ),
                    useCrc = useCrc
                )
                // The 48 counts the three 16-byte serial fields. The leading address byte makes
                // the payload 49 bytes.
                logger.info("Responding with RSD_SERIAL_NUMBERS (48-byte format): main=RSI-SIM-MAIN-01, reader=RSI-SIM-READ-01")
                listOf(response)
            }

            0x02 -> {
                val response = RsiPacket(
                    address = rsdAddress,
                    type = 0x5B,
                    subCommand = 0x82,
                    data = "2024-01-01".toByteArray(Charsets.US_ASCII),
                    useCrc = useCrc
                )
                logger.info("Responding with RSD_MANUFACTURE_DATES: 2024-01-01")
                listOf(response)
            }

            0x03 -> {
                val response = RsiPacket(
                    address = rsdAddress,
                    type = 0x5B,
                    subCommand = 0x83,
                    data = "HW-1.0".toByteArray(Charsets.US_ASCII),
                    useCrc = useCrc
                )
                logger.info("Responding with RSD_HARDWARE_VERSIONS: HW-1.0")
                listOf(response)
            }

            else -> {
                logger.warn("Unhandled 0x4B sub-command: 0x{}", String.format("%02X", subCommand))
                null
            }
        }
    }

    /**
     * Handle GET_APM_DATA (0x4A) - Read APM serial numbers, dates, versions.
     * Sub-commands: 0x01=serial, 0x02=date, 0x03=hardware version
     * Responses (0x5A) use ASCII data and sub-commands 0x81-0x83.
     *
     * Note: CRC is matched to the incoming request.
     */
    private fun handleGetApmData(packet: RsiPacket): List<RsiPacket>? {
        val subCommand = packet.subCommand ?: return null
        val useCrc = packet.useCrc

        // Unlike the other APM handlers, a missing or unknown address here returns null rather
        // than an empty list.
        if (packet.data.isEmpty()) {
            logger.warn("GET_APM_DATA missing APM address")
            return null
        }

        val apmAddress = packet.data[0].toInt() and 0xFF

        // Verify APM exists
        val apmState = apmStates[apmAddress]
        if (apmState == null) {
            logger.warn("Unknown APM address for GET_APM_DATA: {}", apmAddress)
            return null
        }

        return when (subCommand) {
            0x01 -> {
                // Serial numbers response: 49 bytes - space-padded format
                val paddedAddr = String.format("%03d", apmAddress)
                val response = RsiPacket(
                    address = rsdAddress,
                    type = 0x5A,
                    subCommand = 0x81,
                    data = buildSerialNumberResponse(
                        deviceAddress = apmAddress,
                        mainSerial = "APM-SIM-MAIN-$paddedAddr",
                        readerSerial = "APM-SIM-READ-$paddedAddr",
                        radioSerial = null  // No radio module
                    ),
                    useCrc = useCrc
                )
                logger.info("Responding with APM_SERIAL_NUMBERS (48-byte format) for APM {}: main=APM-SIM-MAIN-{}, reader=APM-SIM-READ-{}",
                    apmAddress, paddedAddr, paddedAddr)
                listOf(response)
            }

            0x02 -> {
                val response = RsiPacket(
                    address = rsdAddress,
                    type = 0x5A,
                    subCommand = 0x82,
                    data = "2024-01-15".toByteArray(Charsets.US_ASCII),
                    useCrc = useCrc
                )
                logger.info("Responding with APM_MANUFACTURE_DATES for APM {}: 2024-01-15", apmAddress)
                listOf(response)
            }

            0x03 -> {
                val response = RsiPacket(
                    address = rsdAddress,
                    type = 0x5A,
                    subCommand = 0x83,
                    data = "HW-APM-2.0".toByteArray(Charsets.US_ASCII),
                    useCrc = useCrc
                )
                logger.info("Responding with APM_HARDWARE_VERSIONS for APM {}: HW-APM-2.0", apmAddress)
                listOf(response)
            }

            else -> {
                logger.warn("Unhandled 0x4A sub-command: 0x{}", String.format("%02X", subCommand))
                null
            }
        }
    }

    /**
     * Build a serial number response using space-padded 16-byte fields.
     * Total: 49 bytes (1 address + 16 main + 16 reader + 16 radio).
     * When no radio serial is given, the radio field is filled with 0xFF.
     *
     * Format: [addr][mainSerial][readerSerial][radioSerial]
     */
    private fun buildSerialNumberResponse(
        deviceAddress: Int,
        mainSerial: String,
        readerSerial: String,
        radioSerial: String?
    ): ByteArray {
        // take and padEnd force each field to exactly 16 characters. US_ASCII encodes one byte per
        // character and replaces unmappable characters with '?', so the byte length stays 16.
        // "RSI-SIM-MAIN-01" is 15 characters and gets one trailing space.
        val serialLen = 16      // Space-padded ASCII chars per field
        val data = ByteArray(1 + serialLen + serialLen + serialLen)  // 49 bytes

        var offset = 0
        // Only the low 8 bits of the address are stored.
        data[offset++] = deviceAddress.toByte()

        // Main serial - space-padded
        val mainPadded = mainSerial.take(serialLen).padEnd(serialLen, ' ')
        mainPadded.toByteArray(Charsets.US_ASCII).copyInto(data, offset)
        offset += serialLen

        // Reader serial - space-padded
        val readerPadded = readerSerial.take(serialLen).padEnd(serialLen, ' ')
        readerPadded.toByteArray(Charsets.US_ASCII).copyInto(data, offset)
        offset += serialLen

        if (radioSerial != null) {
            // Radio serial - space-padded
            val radioPadded = radioSerial.take(serialLen).padEnd(serialLen, ' ')
            radioPadded.toByteArray(Charsets.US_ASCII).copyInto(data, offset)
        } else {
            // No radio module - fill with 0xFF
            for (i in offset until offset + serialLen) {
                // An absent radio serial is sent as 16 bytes of 0xFF, not as spaces.
                data[i] = 0xFF.toByte()
            }
        }

        return data
    }

    // ========================================================================
    // 0x47 Extended Command Handlers
    // ========================================================================

    /**
     * Handle SET_NEXT_GEN_APM_CONFIGURATION (0x47, sub 0x04) - Set Next Gen APM configuration.
     * Data: [apmAddress, ...32 bytes config]
     * No response expected.
     */
    private fun handleSetNextGenApmConfig(packet: RsiPacket): List<RsiPacket> {
        // Longer packets are accepted, and bytes past the 33rd are ignored.
        val expectedSize = 33  // address + 32 config bytes

        if (packet.data.size < expectedSize) {
            logger.warn("SET_NEXT_GEN_APM_CONFIGURATION missing data: {} bytes (expected {})",
                packet.data.size, expectedSize)
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address for SET_NEXT_GEN configuration: {}", apmAddress)
            return emptyList()
        }

        // Extract and store new Next Gen configuration (starts after address byte)
        val configBytes = packet.data.sliceArray(1 until expectedSize)
        val newConfig = NextGenApmConfiguration.fromBytes(configBytes)

        // Store in both formats for consistency
        apmState.nextGenConfiguration = newConfig
        // The base configuration is copied over so GET_APM_CONFIGURATION reports the same values
        // as the Next Gen query.
        apmState.configuration = newConfig.baseConfig
        apmState.configurationMode = true

        logger.info("APM {} Next Gen configuration set: unlockTime={}, acpCommTimeout={}, failureMode={}",
            apmAddress, newConfig.baseConfig.doorUnlockTime,
            newConfig.acpCommunicationsTimeout, newConfig.failureMode)
        return emptyList()
    }

    /**
     * Handle GET_NEXT_GEN_APM_CONFIGURATION (0x47, sub 0x05) - Get Next Gen APM configuration.
     * Data: [apmAddress]
     * Response: NEXT_GEN_APM_CONFIGURATION (0x36, sub 0x85) with address byte + config bytes
     */
    private fun handleGetNextGenApmConfig(packet: RsiPacket): List<RsiPacket> {
        if (packet.data.isEmpty()) {
            logger.warn("GET_NEXT_GEN_APM_CONFIGURATION missing APM address")
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]

        if (apmState == null) {
            logger.warn("Unknown APM address for GET_NEXT_GEN configuration: {}", apmAddress)
            return emptyList()
        }

        val nextGenConfig = apmState.nextGenConfiguration
        // Response: [apmAddress, ...config bytes]
        val responseData = byteArrayOf(apmAddress.toByte()) + nextGenConfig.toBytes()

        val response = RsiPacket(
            address = rsdAddress,
            type = 0x36,
            subCommand = 0x85,
            data = responseData,
            useCrc = packet.useCrc
        )

        logger.info("Responding with NEXT_GEN_APM_CONFIGURATION for APM {}: unlockTime={}",
            apmAddress, nextGenConfig.baseConfig.doorUnlockTime)
        return listOf(response)
    }

    /**
     * Handle GET_APM_BATTERY_STATUS (0x47, sub 0x06) - Get APM battery status.
     * Data: [apmAddress]
     * Response: APM_BATTERY_REPORT (0x06 in 0x47 response)
     */
    private fun handleGetApmBatteryStatus(packet: RsiPacket): List<RsiPacket> {
        if (packet.data.isEmpty()) {
            logger.warn("GET_APM_BATTERY_STATUS missing APM address")
            return emptyList()
        }

        // There is no apmStates lookup here, so any address gets the fixed reply [address, 0x00].
        val apmAddress = packet.data[0].toInt() and 0xFF

        // For simulation, return a basic fixed response
        val responseData = byteArrayOf(apmAddress.toByte(), 0x00)

        val response = RsiPacket(
            address = rsdAddress,
            type = 0x47,
            subCommand = 0x06,
            data = responseData,
            useCrc = packet.useCrc
        )

        return listOf(response)
    }

    /**
     * Handle GET_READER_INFO (0x47, sub 0x0F) - Reader Information (POST command 15).
     * Data: [apmAddress]
     * Response: READER_INFORMATION (0x36, sub 0x8F) with 6 fixed payload bytes
     * where byte 0 is the reader type (0xFF = no model).
     */
    private fun handleGetReaderInfo(packet: RsiPacket): List<RsiPacket> {
        if (packet.data.isEmpty()) {
            logger.warn("GET_READER_INFO missing APM address")
            return emptyList()
        }

        val apmAddress = packet.data[0].toInt() and 0xFF
        val apmState = apmStates[apmAddress]
        if (apmState == null) {
            logger.warn("Unknown APM address for GET_READER_INFO: {}", apmAddress)
            return emptyList()
        }

        // 6 fixed payload bytes: [type, unknown0, unknown1, unknown2, unknown3, unknown4]
        val responseData = byteArrayOf(apmState.readerType.toByte(), 0x01, 0x00, 0x00, 0x00, 0x00)

        val response = RsiPacket(
            address = rsdAddress,
            type = 0x36,
            subCommand = 0x8F,
            data = responseData,
            useCrc = packet.useCrc
        )

        logger.info("Responding with READER_INFORMATION for APM {}: readerType={}", apmAddress, apmState.readerType)
        return listOf(response)
    }

    // ========================================================================
    // RsiSimControl-like methods for test configuration
    // ========================================================================

    /**
     * Configure the RSD to report a specific reader type for an APM.
     * 0xFF = no model info (default).
     */
    fun setReaderType(apmAddress: Int, readerType: Int) {
        // Stored here so the value is applied at the next onBeginSimulation, and also written to
        // the live state if a run is active.
        readerTypes[apmAddress] = readerType
        apmStates[apmAddress]?.readerType = readerType
    }

    /**
     * Returns the number of lock-control commands tagged PIN_REQUIRED (14)
     * received for an APM, or null if the APM is unknown.
     */
    fun getPinRequiredCount(apmAddress: Int): Int? =
        apmStates[apmAddress]?.pinRequiredCount?.get()

    /**
     * Injects Next Gen keypad keys on an APM as BIT4 card reads, delivered via
     * RSD_STATUS_CARDDATA.
     *
     * [keys]: digits 0-9, '*', '#'. Keys beyond the configured keysToBuffer + 1 capacity
     * (counting keys still queued for the APM) are dropped.
     * Blocks until every queued read for the APM has been delivered in an RSD poll;
     * throws IllegalStateException on timeout.
     *
     * @return the number of keys that were dropped because the APM cache was full.
     */
    @JvmOverloads
    fun injectKeys(apmAddress: Int, keys: String, timeoutMillis: Long = 10_000L): Int {
        val state = apmStates[apmAddress]
            ?: throw IllegalArgumentException("unknown APM address: $apmAddress")
        // The cache holds keysToBuffer + 1 keys, so keysToBuffer 3 allows at most 4 pending key
        // reads for the APM.
        val keysToBuffer = state.nextGenConfiguration.keysToBuffer
        var dropped = 0
        for (key in keys) {
            // An invalid character throws partway through, and keys before it in the string stay
            // queued.
            val code = when (key) {
                in '0'..'9' -> key - '0'
                '*' -> 10
                '#' -> 11
                else -> throw IllegalArgumentException("not a keypad key: $key")
            }
            // Only 4-bit reads for this APM still in the queue count toward the cap, including
            // keys left over from earlier calls and keys accepted earlier in this loop. Other card
            // reads do not count. For example, with keysToBuffer 2, an empty queue and keys
            // "12345", three keys are queued, two are dropped and the method returns 2.
            val cached = pendingCardReads.count { it.apmAddress == apmAddress && it.bitCount == 4 }
            if (cached >= keysToBuffer + 1) {
                logger.warn("APM {} key cache full ({} keys): dropping key '{}'", apmAddress, keysToBuffer + 1, key)
                dropped++
            } else {
                pendingCardReads.add(PendingCardRead(apmAddress, 4, byteArrayOf(code.toByte())))
            }
        }
        // The timeout starts after all keys are queued, not when the method is entered.
        val deadline = System.currentTimeMillis() + timeoutMillis
        // This waits for every queued read for this APM, including ones added by injectCardRead,
        // not just the keys above. Each RSD poll removes one read, so another thread must keep
        // polling. Calling this from the thread that runs onPacket blocks until the timeout.
        while (pendingCardReads.any { it.apmAddress == apmAddress }) {
            if (System.currentTimeMillis() >= deadline) {
                throw IllegalStateException("keys '$keys' were not delivered in RSD polls within ${timeoutMillis}ms")
            }
            Thread.sleep(20)
        }
        return dropped
    }

    /**
     * Queue a card read event.
     * The next RSD poll will return RSD_STATUS_CARDDATA with this data.
     *
     * @param apmAddress The APM that read the card
     * @param bitCount Number of bits in the card data
     * @param cardData The raw card data bytes
     */
    fun injectCardRead(apmAddress: Int, bitCount: Int, cardData: ByteArray) {
        logger.info("Injecting card read for APM {}: {} bits", apmAddress, bitCount)
        // The APM address is not checked, so a read for an unknown APM is still delivered, with
        // zero status bytes.
        pendingCardReads.add(PendingCardRead(apmAddress, bitCount, cardData))
    }

    /**
     * Set the door position status for an APM.
     * The door position will appear in subsequent APM_STATUS responses.
     *
     * @param apmAddress The APM to modify
     * @param doorClosed true = door closed, false = door open
     */
    fun setDoorPosition(apmAddress: Int, doorClosed: Boolean) {
        val state = apmStates[apmAddress]
        if (state != null) {
            logger.info("Setting APM {} door position: {}", apmAddress, if (doorClosed) "CLOSED" else "OPEN")
            state.doorClosed = doorClosed
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Set the REX (Request to Exit) status for an APM.
     * The REX status will appear in subsequent APM_STATUS responses.
     *
     * @param apmAddress The APM to modify
     * @param rexActive true = REX active (button pressed), false = inactive
     */
    fun setRexActive(apmAddress: Int, rexActive: Boolean) {
        val state = apmStates[apmAddress]
        if (state != null) {
            logger.info("Setting APM {} REX: {}", apmAddress, if (rexActive) "ACTIVE" else "INACTIVE")
            state.rexActive = rexActive
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Set the tamper status for an APM.
     * The tamper status will appear in subsequent APM_STATUS responses.
     *
     * @param apmAddress The APM to modify
     * @param tamperActive true = tamper detected, false = normal
     */
    fun setTamperActive(apmAddress: Int, tamperActive: Boolean) {
        val state = apmStates[apmAddress]
        if (state != null) {
            logger.info("Setting APM {} tamper: {}", apmAddress, if (tamperActive) "ACTIVE" else "INACTIVE")
            state.tamper = tamperActive
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Set the reader tamper status for an APM.
     *
     * @param apmAddress The APM to modify
     * @param active true = reader tamper detected
     */
    fun setReaderTamperActive(apmAddress: Int, active: Boolean) {
        val state = apmStates[apmAddress]
        if (state != null) {
            logger.info("Setting APM {} reader tamper: {}", apmAddress, if (active) "ACTIVE" else "INACTIVE")
            state.readerTamper = active
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Set the RSD tamper bit for an APM.
     *
     * @param apmAddress The APM to modify
     * @param active true = RSD reports APM tamper in status byte
     */
    fun setRsdTamperActive(apmAddress: Int, active: Boolean) {
        val state = apmStates[apmAddress]
        if (state != null) {
            logger.info("Setting APM {} RSD tamper bit: {}", apmAddress, if (active) "ACTIVE" else "INACTIVE")
            state.rsdTamper = active
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Set whether the RSD is responding.
     * When false, all packets for the RSD are dropped (no response).
     */
    fun setRsdResponding(responding: Boolean) {
        logger.info("Setting RSD {} responding: {}", rsdAddress, responding)
        // The field is volatile so a test thread's change is seen by the thread handling packets.
        this.rsdResponding = responding
    }

    /**
     * Set whether an APM is responding.
     * When false, poll commands return no response.
     */
    fun setApmResponding(apmAddress: Int, responding: Boolean) {
        val state = apmStates[apmAddress]
        if (state != null) {
            logger.info("Setting APM {} responding: {}", apmAddress, responding)
            state.responding = responding
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Set the motor stall status for an APM.
     * @param apmAddress The APM to modify
     * @param active true = motor stall condition set
     */
    fun setMotorStallActive(apmAddress: Int, active: Boolean) {
        val state = apmStates[apmAddress]
        if (state != null) {
            logger.info("Setting APM {} motor stall: {}", apmAddress, if (active) "ACTIVE" else "INACTIVE")
            state.motorStall = active
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Set the battery low condition for an APM.
     * @param apmAddress The APM to modify
     * @param batteryLow true = battery low condition set
     */
    fun setBatteryLow(apmAddress: Int, batteryLow: Boolean) {
        val state = apmStates[apmAddress]
        if (state != null) {
            logger.info("Setting APM {} battery: {}", apmAddress, if (batteryLow) "LOW" else "OK")
            state.batteryLow = batteryLow
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Add a datalog event to be returned on the next GET_APM_DATALOG poll.
     *
     * @param apmAddress The APM to add the event for
     * @param eventType The type of datalog event (determines the format code)
     * @param eventData Optional event-specific data bytes (passed through verbatim).
     */
    fun addDatalogEvent(apmAddress: Int, eventType: DatalogEventType, eventData: ByteArray = byteArrayOf()) {
        val state = apmStates[apmAddress]
        if (state != null) {
            logger.info("Adding datalog event for APM {}: {} (format code 0x{})",
                apmAddress, eventType, String.format("%02X", eventType.code))
            // Events are appended to the end and served oldest first by GET_APM_DATALOG. eventData
            // is passed through as given.
            state.pendingDatalogEvents.add(DatalogEvent(eventType, eventData, apmAddress))
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Get the current lock status for an APM (for test assertions).
     */
    fun isLocked(apmAddress: Int): Boolean? {
        return apmStates[apmAddress]?.locked
    }

    /**
     * Get the configuration for an APM (for test assertions).
     */
    fun getConfiguration(apmAddress: Int): ApmConfiguration? {
        return apmStates[apmAddress]?.configuration
    }

    /**
     * Set the configuration for an APM (for test setup).
     */
    fun setConfiguration(apmAddress: Int, config: ApmConfiguration) {
        val state = apmStates[apmAddress]
        if (state != null) {
            logger.info("Setting APM {} configuration: unlockTime={}", apmAddress, config.doorUnlockTime)
            // Unlike SET_APM_CONFIGURATION, this does not touch nextGenConfiguration and does not
            // set configurationMode, so the next APM_STATUS does not report a change.
            state.configuration = config
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Set the Next Gen configuration for an APM (for test setup).
     */
    fun setNextGenConfiguration(apmAddress: Int, config: NextGenApmConfiguration) {
        val state = apmStates[apmAddress]
        if (state != null) {
            logger.info("Setting APM {} Next Gen configuration: unlockTime={}, acpCommTimeout={}",
                apmAddress, config.baseConfig.doorUnlockTime, config.acpCommunicationsTimeout)
            state.nextGenConfiguration = config
            // Both fields are kept consistent, as the SET_NEXT_GEN command handler does.
            // configurationMode is left unchanged.
            state.configuration = config.baseConfig
        } else {
            logger.warn("Unknown APM address: {}", apmAddress)
        }
    }

    /**
     * Get the Next Gen configuration for an APM (for test assertions).
     */
    fun getNextGenConfiguration(apmAddress: Int): NextGenApmConfiguration? {
        return apmStates[apmAddress]?.nextGenConfiguration
    }

    /**
     * Lock control code 14 only increments pinRequiredCount and never changes the lock state.
     */
    companion object {
        private val logger = LogManager.getLogger(DefaultRsiSimPlan::class.java)

        // Lock control code for PIN required
        private const val PIN_REQUIRED_LOCK_CONTROL = 14

        // Reader type value meaning "no model information"
        private const val NO_MODEL_INFORMATION_READER_TYPE = 0xFF
    }
}
