/*
 * Base for request flows that check and hold one asset, then start background tasks whose results
 * come back to the flow as their observer. Each start helper subscribes the flow to the task's
 * observable on the Handler from Dag before it calls execute, so the task's results reach this
 * flow. The download and push sync helpers read application, so setApplication must run before
 * either of them. Task errors are mapped to SDK exceptions by sdkException, and the server's reply
 * to an answer is read through verdict.
 */
package com.lanratec.eid.sdk.requests

import android.app.Application
import android.os.Handler
import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.backend.assets.AssetRequest
import com.lanratec.eid.sdk.backend.assets.AssetRequestXmlReader
import com.lanratec.eid.sdk.backend.assets.PushMessage
import com.lanratec.eid.sdk.backend.base.CoreApplication
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.backend.filters.TokenFilter
import com.lanratec.eid.sdk.backend.channels.ChannelException
import com.lanratec.eid.sdk.backend.channels.RegistrationTask
import com.lanratec.eid.sdk.backend.protocols.DownloadAssetRequestTask
import com.lanratec.eid.sdk.backend.protocols.ProcessAssetRequestTask
import com.lanratec.eid.sdk.backend.protocols.ProtocolException
import com.lanratec.eid.sdk.backend.protocols.GetPushSyncTask
import com.lanratec.eid.sdk.backend.protocols.IdentifyTask
import com.lanratec.eid.sdk.backend.protocols.TimeoutTask
import com.lanratec.eid.sdk.backend.tasks.Observable
import com.lanratec.eid.sdk.backend.tasks.Observer
import com.lanratec.eid.sdk.backend.tasks.Task
import com.lanratec.eid.sdk.backend.utils.Token
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.enums.UbqAssetState
import com.lanratec.eid.sdk.exceptions.AssetLockedException
import com.lanratec.eid.sdk.exceptions.AssetRevokedException
import com.lanratec.eid.sdk.exceptions.CouldNotReachServerException
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.exceptions.NonceNotFoundException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.internal.OnPinInputFinishListener
import java.io.IOException
import java.util.concurrent.ExecutorService

/**
 * Subclasses supply execute, clearData and clearInput, and receive the results of every task they
 * start here, since each helper passes this as the observer.
 */
abstract class UbqRequestFlow: Observer<Any, Any>, OnPinInputFinishListener {

    /**
     * Null means no asset is held; only setAsset sets a value and only deleteData clears it.
     */
    var ubqAsset: UbqAsset? = null
        private set

    /**
     * Being lateinit, reading it before setApplication throws
     * UninitializedPropertyAccessException, which startDownloadTask and startGetPushSyncTask would
     * hit.
     */
    internal lateinit var application: Application

    fun setApplication(application: Application) {
        this.application = application
    }

    internal abstract fun execute()
    internal abstract fun clearData()

    /**
     * The revoked check runs before the locked check, and the asset is stored only after both
     * pass, so a throw leaves the earlier asset in place; a LOCKED asset with checkForLocked set
     * to false is stored as usual.
     */
    internal fun setAsset(
        ubqAsset: UbqAsset,
        checkForRevoked: Boolean = true,
        checkForLocked: Boolean = true
    )
    {
        if (checkForRevoked){
            if (ubqAsset.state == UbqAssetState.REVOKED){
                throw AssetRevokedException()
            }
        }

        if (checkForLocked){
            if (ubqAsset.state == UbqAssetState.LOCKED){
                throw AssetLockedException()
            }
        }

        this.ubqAsset = ubqAsset

    }

    internal abstract fun clearInput()

    /**
     * True exactly when an asset is held.
     */
    protected fun checkAsset() : Boolean {
        return if (ubqAsset == null){
            false
        } else {
            true
        }
    }

    /**
     * The channel is chosen by the token of the message's asset, while the download itself is
     * filtered by the message's own token.
     */
    internal fun startDownloadTask(pushMessage: PushMessage){
        val channelManager = Dag.channelManager

        val channel = channelManager.getChannel(pushMessage.asset.token)

        val downloadRequestTask = DownloadAssetRequestTask(
            channelManager,
            application.applicationContext,
            channel,
            AssetRequestXmlReader(),
            false
        )

        val observable = downloadRequestTask.observable
        observable.subscribe(this, Dag.get<Handler>())

        downloadRequestTask.execute(
            TokenFilter(pushMessage.token),
            Dag.get<ExecutorService>()
        )
    }

    /**
     * The default token is taken at each call from the first active asset of the AssetManager, not
     * once.
     */
    internal fun startGetPushSyncTask(token: Token = Dag.get<AssetManager>().firstActiveAsset.token){
        val channelManager = Dag.channelManager

        val channel = channelManager.getChannel(token)

        val getPushSyncTask = GetPushSyncTask(channelManager, application.applicationContext, channel)
        val observable = getPushSyncTask.observable
        observable.subscribe(this, Dag.get<Handler>())

        // This task is started with a null parameter.
        getPushSyncTask.execute(null, Dag.get<ExecutorService>())
    }

    /**
     * The sleep value is handed to TimeoutTask unchanged as its parameter.
     */
    protected fun startSleepTask(sleep: Int){
        val sleepTask = TimeoutTask()
        val observable = sleepTask.observable
        observable.subscribe(this, Dag.get<Handler>())

        sleepTask.execute(sleep, Dag.get<ExecutorService>())
    }

    /**
     * Only the asset is dropped; application stays set.
     */
    protected fun deleteData() {
        ubqAsset = null
    }

    /** Runs the task on the configuration's executor, with this flow as its observer. */
    protected fun <P> start(task: Task<P, *, *>, parameter: P) {
        (task.observable as Observable<Any, Any>).subscribe(this, Dag.get<Handler>())
        // The cast lets this flow, an Observer of Any, subscribe to a task of any type;
        // subscription comes before execute.
        task.execute(parameter, Dag.get<ExecutorService>())
    }

    /**
     * Processes the request on a thread of its own: the processor waits there for the user, and
     * other work of the SDK goes on meanwhile.
     */
    protected fun process(task: ProcessAssetRequestTask, request: AssetRequest) {
        (task.observable as Observable<Any, Any>).subscribe(this, Dag.get<Handler>())
        // Each call makes a new serial executor named by the task's log tag; shutting it down
        // after the hand-off refuses further work while the request already given to it still
        // runs.
        CoreApplication.newSerialExecutor(task.logTag).apply {
            task.execute(request, this)
            shutdown()
        }
    }

}

/** What an error of a task means to the app. */
internal fun sdkException(error: Throwable): UbqSdkException = when (error) {
    is UbqSdkException -> error
    is ProtocolException -> when (error.statusCode) {
        // Both unknown nonce codes become NonceNotFoundException; any other status code becomes an
        // InternalException carrying the message.
        RegistrationTask.SC_UNKNOWN_NONCE, IdentifyTask.SC_UNKNOWN_NONCE -> NonceNotFoundException()
        else -> InternalException(error.message)
    }
    is IOException, is ChannelException -> CouldNotReachServerException(error.message)
    else -> InternalException(error.message)
}

/** The server's verdict on an uploaded answer, such as "OK" or "WRONG_PIN:2". */
internal val AssetRequest.verdict: String
    get() = String(responseApplicationMessage.payloadAsBytes, Charsets.US_ASCII)
