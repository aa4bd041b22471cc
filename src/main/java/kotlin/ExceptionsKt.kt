package kotlin

import java.io.ByteArrayOutputStream
import kotlin.internal.IMPLEMENTATIONS

/**
 * Adds [exception] to the list of exceptions that were suppressed in order to deliver this exception.
 * Has no effect when called on the same exception and [exception].
 */
public fun Throwable.addSuppressed(exception: Throwable) {
    if (this === exception) return
    IMPLEMENTATIONS.addSuppressed(this, exception)
}

/**
 * Encodes [bytes] as upper-case hexadecimal text, two digits per byte.
 */
public fun toString(bytes: ByteArray): String {
    val outputStream = ByteArrayOutputStream()

    for (element in bytes) {
        // toInt sign-extends, so the masks keep only the low byte: -1 becomes 0xFF and writes
        // "FF". An empty array gives an empty string.
        val octet = element.toInt()
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        outputStream.write("0123456789ABCDEF"[firstIndex].code)
        outputStream.write("0123456789ABCDEF"[secondIndex].code)
    }

    return outputStream.toString()
}
