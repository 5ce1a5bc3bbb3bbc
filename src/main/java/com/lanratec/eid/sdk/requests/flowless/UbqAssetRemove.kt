/*
 * Removes an asset. After checkAsset passes, tellServer is given the two codes, force, onSuccess
 * and a block. The block, given a context, removes the asset from AssetManager and saves, removes
 * the asset's channel if there is one, and deletes its master, device and biometrics keys. onNext
 * and onComplete do nothing; errors reach onFailure through sdkException.
 */
package com.lanratec.eid.sdk.requests.flowless

import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.managers.CryptoManager
import com.lanratec.eid.sdk.requests.sdkException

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
        // When checkAsset fails, the call ends without touching the server or the phone's data.
        if (!checkAsset()) return
        val asset = ubqAsset!!.asset
        tellServer(DELETE, DELETED, force, onSuccess) { context ->
            Dag.get<AssetManager>().apply {
                removeAsset(asset)
                save(context)
            }
            Dag.channelManager.getChannel(asset.token)?.let { Dag.channelManager.remove(context, it) }
            listOf(asset.masterKeyAlias, asset.deviceKeyAlias, asset.biometricsKeyAlias).forEach { CryptoManager.deleteKey(it) }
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
