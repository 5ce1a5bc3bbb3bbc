/*
 * Converts between bytes, hex and UUIDs by delegating to Conversions, with extensions for hex
 * strings and lazily computed SHA-256 hashes.
 */
package com.lanratec.eid.sdk.utils

import com.lanratec.eid.sdk.backend.utils.Conversions
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

/**
 * Hex forms for the SDK, the same as the backend's [Conversions].
 */
object StringUtil {

    @JvmStatic
    fun asHex(bytes: ByteArray): String = Conversions.toHexString(bytes)

    @JvmStatic
    fun asByte(hex: String): ByteArray = Conversions.toByteArray(hex)

    /** The UUID of a 32-digit hex token. */
    @JvmStatic
    fun toUuid(hex: String): UUID {
        // Example: 32 hex digits give 16 bytes; the first 8 form the most significant long and the
        // last 8 the least. Fewer than 16 bytes make the read throw BufferUnderflowException.
        val buffer = ByteBuffer.wrap(asByte(hex))
        return UUID(buffer.long, buffer.long)
    }
}

val ByteArray.ashexstring: String
    get() = StringUtil.asHex(this)

/** The SHA-256 of these bytes in hex, computed when the returned function is called. */
fun ByteArray.getHash(): () -> String = { StringUtil.asHex(MessageDigest.getInstance("SHA-256").digest(this)) }
