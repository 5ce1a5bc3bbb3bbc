package com.lanratec.eid.sdk.requests.flowless

import android.app.Application
import android.content.Context
import android.os.Handler
import com.lanratec.eid.sdk.backend.channels.ApplicationMessage
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.backend.tasks.Observer
import com.lanratec.eid.sdk.enums.UbqAssetState
import com.lanratec.eid.sdk.exceptions.AssetLockedException
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.exceptions.AssetRevokedException
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.exceptions.InvalidArgumentException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.requests.sdkException
import timber.log.Timber
import java.util.concurrent.ExecutorService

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

    /**
     * Tells the server over the asset's channel, off the main thread: [command] must be answered
     * with [acknowledged], unless [regardless]. Then [then] updates the phone, and [onSuccess] or
     * onFailure learns the outcome on the main thread.
     */
    protected fun tellServer(command: Int, acknowledged: Int, regardless: Boolean, onSuccess: (() -> Unit)?, then: (Context) -> Unit) {
        val asset = ubqAsset!!.asset
        val context = application.applicationContext
        val handler = Dag.get<Handler>()
        Dag.get<ExecutorService>().execute {
            try {
                try {
                    val reply = Dag.channelManager.getChannel(asset.token)!!
                        .send(Dag.channelManager, context, ApplicationMessage(command))
                    if (reply.command != acknowledged) throw InternalException("Refused: ${reply.command}")
                } catch (e: Exception) {
                    if (!regardless) throw e
                }
                then(context)
                handler.post { onSuccess?.invoke() }
            } catch (e: Exception) {
                handler.post { onFailure(sdkException(e)) }
            }
        }
    }
}
