/*
 * Holds the phone's channels in memory and mirrors the registered ones to an authenticated file.
 * The constructor loads the file once; createChannel adds a channel that lives only in memory
 * until it is registered and saved, remove saves at once, and clear deletes the file without
 * saving. Public methods are synchronized on the manager, so the map and the file change under one
 * lock.
 */
package com.lanratec.eid.sdk.backend.channels

import android.content.Context
import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream
import com.lanratec.eid.sdk.backend.security.CorruptedDataException
import com.lanratec.eid.sdk.backend.security.RootStore
import com.lanratec.eid.sdk.backend.utils.IndexedMap
import com.lanratec.eid.sdk.backend.utils.Token
import java.io.File

/**
 * The channels of this phone, one per asset, kept in the app-private file "channels" as an
 * authenticated stream of their states under a root store MAC.
 */
class ChannelManager(
    context: Context,
    private val domains: IndexedMap<Token, Domain>,
    private val secMod: DomainSecMod,
    private val rootStore: RootStore
) {
    /**
     * Keyed by each channel's token; holds unregistered channels too, which save leaves out.
     */
    private val channels = IndexedMap<Token, Channel>()

    init {
        load(context)
    }

    private fun load(context: Context) {
        val file = File(context.filesDir, FILE_NAME)
        // With no file yet, as on first run, the map stays empty.
        if (!file.exists()) return
        file.inputStream().use { stream ->
            val input = AuthenticatedInputStream(stream)
            // The MAC is set before the first read so that every byte read is covered by the check
            // below.
            input.setMac(rootStore.getMac(MAC_KEY_ALIAS, MAC_ALGORITHM))
            // A count, then that many states, each upgraded to the newest layout as it is read.
            val read = (0 until input.readInteger()).map { Channel(ChannelState.read(input, domains), secMod) }
            // The check runs before any channel is added, so a file that fails it adds nothing and
            // the exception leaves the constructor.
            if (!input.verify()) throw CorruptedDataException("The MAC of $FILE_NAME does not match")
            read.forEach { channels.add(it) }
        }
    }

    /** Writes the registered channels. */
    @Synchronized
    fun save(context: Context) {
        // A channel created but never registered is not written, so it is gone after the next
        // load.
        val registered = channels.toList().filter { it.isRegistered }
        context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE).use { stream ->
            val output = AuthenticatedOutputStream(stream)
            output.setMac(rootStore.getMac(MAC_KEY_ALIAS, MAC_ALGORITHM))
            output.write(registered.size)
            registered.forEach { it.state.write(output) }
            // Signing last matches the order load reads in: count, states, then the MAC checked by
            // verify.
            output.sign()
        }
    }

    /** The channel of the asset with this token, or null. */
    @Synchronized
    fun getChannel(token: Token): Channel? = channels.get(token)

    /** A new, unregistered channel to the first domain; it is kept once it is registered. */
    @Synchronized
    fun createChannel(): Channel {
        val channel = Channel(ChannelStateV3.fromDomain(domains.get(0)), secMod)
        channels.add(channel)
        return channel
    }

    /** Forgets the channel and saves. */
    @Synchronized
    fun remove(context: Context, channel: Channel) {
        channels.remove(channel)
        save(context)
    }

    /** Forgets every channel and deletes the stored file. */
    @Synchronized
    fun clear(context: Context) {
        channels.clear()
        context.deleteFile(FILE_NAME)
    }

    private companion object {
        const val FILE_NAME = "channels"
        const val MAC_KEY_ALIAS = "CHANNELS_MAC_KEY"
        const val MAC_ALGORITHM = "HmacSHA256"
    }
}
