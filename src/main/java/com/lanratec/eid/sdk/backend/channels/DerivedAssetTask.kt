/*
 * Asks the server, over the asset's channel, for the asset's derived assets or for a new one, and
 * turns the JSON reply into UbqDerivedAsset objects tied to the asset. Both calls go through
 * exchange, which sends, checks the reply's command and returns its payload as text.
 */
package com.lanratec.eid.sdk.backend.channels

import android.content.Context
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.backend.assets.UbqDerivedAsset
import com.lanratec.eid.sdk.enums.CryptoTypes
import org.json.JSONArray
import org.json.JSONObject

/**
 * The derived identities of an asset at the server, over the asset's channel: 0x5000 → 0x5001
 * [ASCII JSON array] lists them, 0x5010 [the crypto type's name] → 0x5011 [ASCII JSON object]
 * creates one. Each is {"id", "crypto_type", "public_key"}.
 */
class DerivedAssetTask(
    private val channelManager: ChannelManager,
    private val context: Context,
    private val channel: Channel?,
    private val asset: UbqAsset
) {
    fun retrieve(): List<UbqDerivedAsset> {
        val list = JSONArray(exchange(ApplicationMessage(LIST), LISTED))
        return (0 until list.length()).map { derived(list.getJSONObject(it)) }
    }

    fun create(cryptoType: CryptoTypes): UbqDerivedAsset =
        derived(JSONObject(exchange(ApplicationMessage(CREATE, cryptoType.name.toByteArray(Charsets.US_ASCII)), CREATED)))

    private fun exchange(message: ApplicationMessage, expected: Int): String {
        // A missing channel fails here, before any message is sent.
        val reply = (channel ?: throw ChannelException("The asset has no channel")).send(channelManager, context, message)
        // Any other command, an error reply included, is refused rather than parsed.
        if (reply.command != expected) throw ChannelException("Unexpected answer ${reply.command}")
        return String(reply.payloadAsBytes, Charsets.US_ASCII)
    }

    /**
     * A missing field throws JSONException, and a crypto_type that names no CryptoTypes constant
     * makes valueOf throw IllegalArgumentException.
     */
    private fun derived(json: JSONObject) =
        UbqDerivedAsset(json.getString("id"), CryptoTypes.valueOf(json.getString("crypto_type")), json.getString("public_key"), asset)

    private companion object {
        const val LIST = 0x5000
        const val LISTED = 0x5001
        const val CREATE = 0x5010
        const val CREATED = 0x5011
    }
}
