package com.lanratec.eid.sdk.requests.flowless

import android.os.Handler
import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.backend.channels.ApplicationMessage
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.managers.CryptoManager
import com.lanratec.eid.sdk.requests.sdkException
import java.util.concurrent.ExecutorService

/**
 * Deletes the asset from the phone: the server is told (2416 → 2417), then the asset, its channel
 * and its keys are removed. With force, they are removed even when the server can't be told.
 */
class UbqAssetRemove(
    private val onSuccess: (() -> Unit)?,
    onFailure: ((UbqSdkException) -> Unit)?,
    private val force: Boolean = false
) : UbqRequest(onFailure ?: {}) {

    override fun execute() {
        if (!checkAsset()) return
        val asset = ubqAsset!!.asset
        val context = application.applicationContext
        val handler = Dag.get<Handler>()
        Dag.get<ExecutorService>().execute {
            val channel = Dag.channelManager.getChannel(asset.token)
            try {
                try {
                    val reply = channel!!.send(Dag.channelManager, context, ApplicationMessage(DELETE))
                    if (reply.command != DELETED) throw InternalException("Delete refused: ${reply.command}")
                } catch (e: Exception) {
                    if (!force) throw e
                }
                Dag.get<AssetManager>().apply {
                    removeAsset(asset)
                    save(context)
                }
                channel?.let { Dag.channelManager.remove(context, it) }
                listOf(asset.masterKeyAlias, asset.deviceKeyAlias, asset.biometricsKeyAlias).forEach { CryptoManager.deleteKey(it) }
                handler.post { onSuccess?.invoke() }
            } catch (e: Exception) {
                handler.post { onFailure(sdkException(e)) }
            }
        }
    }

    override fun clearData() {
        deleteData()
    }

    override fun onNext(value: Any?) {}

    override fun onComplete(result: Any?) {}

    override fun onError(error: Throwable) {
        onFailure(sdkException(error))
    }

    private companion object {
        const val DELETE = 2416
        const val DELETED = 2417
    }
}
