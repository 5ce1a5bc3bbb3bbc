/*
 * Represents an identity the server derived from an asset, and fetches its signature through that
 * asset's channel in one request and answer.
 */
package com.lanratec.eid.sdk.backend.assets

import android.content.Context
import com.lanratec.eid.sdk.backend.channels.ApplicationMessage
import com.lanratec.eid.sdk.backend.channels.ChannelException
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.enums.CryptoTypes

/**
 * An identity the server derived from an asset, with a key of its own.
 */
class UbqDerivedAsset internal constructor(
    val id: String,
    val cryptoType: CryptoTypes,
    val publicKey: String,
    private val asset: UbqAsset
) {
    /**
     * The server's JSON answer with the "signature" this identity made for the asset's last
     * approved request: 0x5020 [the id's ASCII] → 0x5021 [the JSON's ASCII].
     */
    fun retrieveSignature(context: Context): String {
        // The !! throws when no channel is held for the asset's token. The id is sent as US-ASCII,
        // so any character outside ASCII is replaced in the bytes sent.
        val reply = Dag.channelManager.getChannel(asset.asset.token)!!
            .send(Dag.channelManager, context, ApplicationMessage(0x5020, id.toByteArray(Charsets.US_ASCII)))
        // Any command other than 0x5021 is treated as a failure, and its payload is not read.
        if (reply.command != 0x5021) throw ChannelException("Unexpected answer ${reply.command}")
        return String(reply.payloadAsBytes, Charsets.US_ASCII)
    }
}
