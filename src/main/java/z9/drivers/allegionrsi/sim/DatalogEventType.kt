package z9.drivers.allegionrsi.sim

/**
 * Datalog event types returned by GET_APM_DATALOG, with the format code sent as the first byte of
 * NEXT_DATALOG (0x38).
 */
enum class DatalogEventType(val code: Int) {
    /** No event pending. */
    BUFFER_EMPTY(0x00),
    UNLOCKED(0x01),
    LOCKED(0x02),
    DOOR_OPENED(0x03),
    DOOR_CLOSED(0x04),
    REX_ACTIVE(0x05),
    TAMPER(0x06),
    BATTERY_LOW(0x07),
    MOTOR_STALL(0x08)
}
