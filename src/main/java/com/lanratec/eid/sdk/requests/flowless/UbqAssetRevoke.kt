package com.lanratec.eid.sdk.requests.flowless

import android.os.Handler
import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.backend.channels.ApplicationMessage
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.requests.sdkException
import java.util.concurrent.ExecutorService

/**
 * Revokes the asset: the server is told (2400 → 2401), then the asset is marked revoked and saved.
 */
class UbqAssetRevoke(
    private val onSuccess: (() -> Unit)?,
    onFailure: (UbqSdkException) -> Unit
) : UbqRequest(onFailure) {

    override fun execute() {
        if (!checkAsset()) return
        val asset = ubqAsset!!.asset
        val context = application.applicationContext
        val handler = Dag.get<Handler>()
        Dag.get<ExecutorService>().execute {
            try {
                val reply = Dag.channelManager.getChannel(asset.token)!!
                    .send(Dag.channelManager, context, ApplicationMessage(REVOKE))
                if (reply.command != REVOKED) throw InternalException("Revoke refused: ${reply.command}")
                asset.setRevoked()
                Dag.get<AssetManager>().apply {
                    updateAsset(asset)
                    save(context)
                }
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
        const val REVOKE = 2400
        const val REVOKED = 2401
    }
}
