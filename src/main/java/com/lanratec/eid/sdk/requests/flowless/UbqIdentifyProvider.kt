/*
 * Looks up the identity provider company behind a nonce. A caller first passes the nonce to
 * setNonce, which checks its format for identify requests and stores it. execute then runs an
 * IdentifyProviderTask over a newly created channel. When the task finishes, the returned token is
 * resolved to a provider through the asset manager, and each result path ends in one call to
 * either onSuccess or onFailure. clearData resets the nonce, so a later execute fails until a new
 * nonce is set.
 */
package com.lanratec.eid.sdk.requests.flowless

import com.lanratec.eid.sdk.backend.assets.AssetManager
import com.lanratec.eid.sdk.backend.assets.IdentityProvider
import com.lanratec.eid.sdk.backend.channels.Channel
import com.lanratec.eid.sdk.backend.channels.ChannelManager
import com.lanratec.eid.sdk.backend.protocols.AsyncTaskResult
import com.lanratec.eid.sdk.backend.protocols.IdentifyProviderTask
import com.lanratec.eid.sdk.backend.utils.Token
import com.lanratec.eid.sdk.config.getLayoutId
import com.lanratec.eid.sdk.enums.EntryCodes
import com.lanratec.eid.sdk.exceptions.IdentityProviderUnknownException
import com.lanratec.eid.sdk.exceptions.InvalidArgumentException
import com.lanratec.eid.sdk.exceptions.NonceNotFoundException
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import timber.log.Timber

/**
 * Allows to retrieve the Identity Provider Company linked to a specific [nonce].
 */
class UbqIdentifyProvider(
    val onSuccess: (provider: IdentityProvider) -> Unit,
    onFailure: (e: UbqSdkException) -> Unit
) : UbqRequest(onFailure) {

    /**
     * Nonce linked to the Identity Provider.
     */
    private var nonce: String? = null

    /** @suppress */
    internal fun setNonce(value: String) {
        EntryCodes.hasValidNonceFormat(value, EntryCodes.IDENTIFY)
        nonce = value
    }

    override fun execute() {
        Timber.i("Executing UbqIdentifyProvider")
        // A missing nonce is reported through onFailure instead of being thrown, and no task is
        // created.
        if (nonce == null) {
            onFailure(InvalidArgumentException("Nonce not provided"))
            return
        }
        Timber.v("Creating task")
        // The SDK config hands out its channel manager through an obfuscated accessor
        val channelManager = getLayoutId.getLayoutId(
            arrayOf<Any>(getLayoutId), 140311967 * 1558023198,
            -140311967 * 663993031, System.identityHashCode(getLayoutId)
        ) as ChannelManager
        val applicationContext = application.applicationContext
        // The channel comes from a channel manager fetched by the same lookup as above, and both
        // are handed to the task.
        val channel: Channel = (getLayoutId.getLayoutId(
            arrayOf<Any>(getLayoutId), 140311967 * 1558023198,
            -140311967 * 663993031, System.identityHashCode(getLayoutId)
        ) as ChannelManager).createChannel()
        // The task is given the nonce as it stands when execute runs, and its outcome arrives in
        // onPostExecute.
        object : IdentifyProviderTask(
            channelManager,
            applicationContext,
            channel,
            nonce!!
        ) {
            override fun onPostExecute(result: AsyncTaskResult<Token>?) {
                // The base handling runs before any callback fires.
                super.onPostExecute(result)

                // A null result and a result that holds no token both end in
                // NonceNotFoundException.
                val token = result?.result

                // Fail when no token was returned for the nonce
                if (token == null) {
                    onFailure(NonceNotFoundException())
                    return
                }

                // get provider
                val assetManager = getLayoutId.getLayoutId(
                    arrayOf<Any>(getLayoutId), 231334467 * 953632694,
                    -231334467 * -1029479521, System.identityHashCode(getLayoutId)
                ) as AssetManager
                // When the asset manager cannot map the token, it returns null, which is reported
                // as IdentityProviderUnknownException.
                val provider: IdentityProvider? = assetManager.getProvider(token)

                if (provider == null) {
                    onFailure(IdentityProviderUnknownException())
                    return
                }


                onSuccess(provider)
            }

        }.execute()
    }

    override fun clearData() {
        // Once the nonce is reset, execute reports "Nonce not provided" until setNonce is called
        // again, and deleteData from the base request runs afterwards.
        nonce = null
        deleteData()
    }

    override fun onNext(message: Any?) {

    }

    override fun onError(error: Throwable?) {

    }

    override fun onComplete(message: Any?) {

    }
}
