package z9.drivers.allegionrsi.sim

/**
 * A card read (or a keypad key, as a 4-bit read) waiting to be returned by the next RSD poll as
 * RSD_STATUS_CARDDATA.
 */
class PendingCardRead(
    val apmAddress: Int,
    val bitCount: Int,
    val cardData: ByteArray
)
