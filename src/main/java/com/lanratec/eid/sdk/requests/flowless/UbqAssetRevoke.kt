/*
 * Revokes an asset. After checkAsset, tellServer gets REVOKE, REVOKED, force off, onSuccess and a
 * block that marks the asset revoked, updates it in AssetManager and saves with the given context.
 * Errors reach onFailure through sdkException.
 */
package com.lanratec.eid.sdk.requests.flowless

import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.requests.sdkException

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
        // force is always false here, unlike removal, where the caller chooses it.
        tellServer(REVOKE, REVOKED, false, onSuccess) { context ->
            asset.setRevoked()
            Dag.get<AssetManager>().apply {
                updateAsset(asset)
                save(context)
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
