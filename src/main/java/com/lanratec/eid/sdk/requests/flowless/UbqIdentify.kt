/*
 * Logs in as a three-step state machine. execute sends the login code through IdentifyTask, and
 * onComplete reads step to start the download, then the processing of the LOGIN request, then to
 * check the verdict. The private start subscribes this object on the shared Handler and runs each
 * task on the shared ExecutorService. The channel is looked up afresh from the asset's token for
 * every task.
 */
package com.lanratec.eid.sdk.requests.flowless

import android.os.Handler
import com.lanratec.eid.sdk.backend.assets.AssetRequest
import com.lanratec.eid.sdk.backend.assets.AssetRequestXmlReader
import com.lanratec.eid.sdk.backend.filters.NullFilter
import com.lanratec.eid.sdk.backend.processors.NullProcessor
import com.lanratec.eid.sdk.backend.protocols.DownloadAssetRequestTask
import com.lanratec.eid.sdk.backend.protocols.IdentifyTask
import com.lanratec.eid.sdk.backend.protocols.ProcessAssetRequestTask
import com.lanratec.eid.sdk.backend.tasks.Observable
import com.lanratec.eid.sdk.backend.tasks.Task
import com.lanratec.eid.sdk.config.getLayoutId as Dag
import com.lanratec.eid.sdk.enums.EntryCodes
import com.lanratec.eid.sdk.exceptions.InternalException
import com.lanratec.eid.sdk.exceptions.InvalidArgumentException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.requests.sdkException
import com.lanratec.eid.sdk.requests.verdict
import java.util.concurrent.ExecutorService

/**
 * Logs in with the asset: the login code goes to the server (IdentifyTask), which answers with a
 * LOGIN request that the user confirmed by giving the code; the confirmation goes back and the
 * server confirms the login.
 */
class UbqIdentify(
    val onSuccess: () -> Unit,
    onFailure: (UbqSdkException) -> Unit
) : UbqRequest(onFailure) {

    /** Where the run stands; the next task's result is read by it. */
    private enum class Step { IDENTIFY, DOWNLOAD, CONFIRM }

    /** The login code; a code of another form throws. */
    var nonce: String? = null
        set(value) {
            // Null clears the code without a check. Otherwise the code is stored only if
            // hasValidNonceFormat returns without throwing.
            if (value != null) EntryCodes.hasValidNonceFormat(value, EntryCodes.IDENTIFY)
            field = value
        }

    private var step = Step.IDENTIFY

    override fun execute() {
        if (!checkAsset()) return
        // A missing code fails through onFailure without contacting the server.
        val code = nonce ?: return onFailure(InvalidArgumentException("Login code not provided"))
        // Reset so that a rerun starts from IDENTIFY.
        step = Step.IDENTIFY
        start(IdentifyTask(Dag.channelManager, application.applicationContext, channel()), code)
    }

    /**
     * Looked up on every call; ubqAsset!! requires the asset to be set.
     */
    private fun channel() = Dag.channelManager.getChannel(ubqAsset!!.asset.token)

    /**
     * The task is subscribed before it executes, so its completion has a receiver. The cast lets
     * this one subscriber take every task's result type.
     */
    private fun <P> start(task: Task<P, *, *>, parameter: P) {
        @Suppress("UNCHECKED_CAST")
        (task.observable as Observable<Any, Any>).subscribe(this, Dag.get<Handler>())
        task.execute(parameter, Dag.get<ExecutorService>())
    }

    override fun clearData() {
        nonce = null
        step = Step.IDENTIFY
        deleteData()
    }

    override fun onNext(value: Any?) {}

    override fun onComplete(result: Any?) {
        when (step) {
            Step.IDENTIFY -> {
                // Set before the download starts, so its list is read as DOWNLOAD.
                step = Step.DOWNLOAD
                start(
                    DownloadAssetRequestTask(Dag.channelManager, application.applicationContext, channel(), AssetRequestXmlReader(), false),
                    NullFilter<AssetRequest>()
                )
            }
            Step.DOWNLOAD -> {
                // Only the first LOGIN request is processed; without one the login fails.
                val request = (result as DownloadAssetRequestTask.AssetRequestList).requests
                    .firstOrNull { it.action == AssetRequest.Action.LOGIN }
                    ?: return onFailure(InternalException("The server sent no LOGIN request"))
                val processor = NullProcessor(ubqAsset!!.asset.provider, channel())
                // The user asked for this login by giving its code
                processor.setConfirmationSource { it.set(true) }
                // Set before processing starts, so its result is read as CONFIRM.
                step = Step.CONFIRM
                start(ProcessAssetRequestTask(Dag.channelManager, application.applicationContext, channel(), processor), request)
            }
            Step.CONFIRM -> {
                val verdict = (result as AssetRequest).verdict
                // Any verdict other than "OK" fails, carrying the verdict text.
                if (verdict == "OK") onSuccess() else onFailure(InternalException(verdict))
            }
        }
    }

    override fun onError(error: Throwable) {
        onFailure(sdkException(error))
    }
}
