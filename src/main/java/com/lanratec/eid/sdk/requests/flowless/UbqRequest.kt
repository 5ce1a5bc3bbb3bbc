package com.lanratec.eid.sdk.requests.flowless

import android.app.Application
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.backend.tasks.Observer
import com.lanratec.eid.sdk.enums.UbqAssetState
import com.lanratec.eid.sdk.exceptions.AssetLockedException
import com.lanratec.eid.sdk.exceptions.AssetRevokedException
import com.lanratec.eid.sdk.exceptions.InvalidArgumentException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import timber.log.Timber

/**
 * [UbqRequest] class is inherit by SDK requests.
 *
 * This class proposes 2 functions that must be managed by child classes: [execute] and [clearData].
 *
 * @property ubqAsset [UbqAsset] object used by the [UbqRequest].
 * @property onFailure The response to send in case of failure.
 */
abstract class UbqRequest(val onFailure: (UbqSdkException) -> Unit) : Observer<Any, Any> {
    var ubqAsset: UbqAsset? = null
        protected set
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    internal lateinit var application: Application

    /**
     * Execute a request.
     */
    internal abstract fun execute()

    /**
     * Clear data of a request.
     */
    internal abstract fun clearData()

    /**
     * Reports a missing asset through onFailure instead of throwing; callers must stop when this
     * returns false.
     */
    protected fun checkAsset(): Boolean {
        if (ubqAsset == null) {
            Timber.e("Asset not initialized")
            onFailure.invoke(InvalidArgumentException("Asset not provided"))
            return false
        }
        return true
    }

    protected fun deleteData() {
        // After this, checkAsset fails until setAsset is called again.
        ubqAsset = null
    }

    // Rejects revoked or locked assets when the matching check is enabled
    internal fun setAsset(ubqAsset: UbqAsset, checkForRevoked: Boolean = true, checkForLocked: Boolean = true) {
        if (checkForRevoked && ubqAsset.state == UbqAssetState.REVOKED) {
            throw AssetRevokedException()
        }
        if (checkForLocked && ubqAsset.state == UbqAssetState.LOCKED) {
            throw AssetLockedException()
        }
        // Stored only after both checks pass, so a rejected asset throws and leaves any previously
        // set asset in place.
        this.ubqAsset = ubqAsset
    }
}
