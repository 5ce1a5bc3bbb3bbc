package com.lanratec.eid.sdk

import android.app.Application
import android.content.Context
import com.lanratec.eid.sdk.backend.assets.UbqAsset
import com.lanratec.eid.sdk.exceptions.UbqSdkException
import com.lanratec.eid.sdk.interfaces.TransactionUiInterface
import com.lanratec.eid.sdk.requests.UbqTransaction
import com.lanratec.eid.sdk.requests.flowless.UbqAssetRevoke
import com.lanratec.eid.sdk.requests.flowless.UbqRequest
import java.util.Locale
import java.util.UUID

/**
 * The main SDK class
 *
 * This class implements the key functionality required to interact with the backend services.
 * It works as a singleton.
 */
class UbqSdk private constructor() {

    // Instance variables
    private var asyncFlows = HashMap<UUID, AsyncInterface?>()
    /**
     * Captured once when the instance is created; later changes to the system default are not
     * picked up.
     */
    private var locale = Locale.getDefault().language
    private var automaticSync: Boolean? = null
    private var deferrable: Deferrable = Deferrable.getInstance()

    /**
     * The config check runs before the null check, so a config error wins over a null asset.
     */
    private fun setAsset(asset: UbqAsset?, chain: Boolean? = null): UbqSdk {
        checkConfig()
        return if (asset == null) {
            throw AssertionError("Parameter asset cannot be null")
        } else {
            // Only an explicit true chains the asset; null and false both replace the active
            // asset.
            if (chain == true) AssetInternal.instance.push(asset)
            else AssetInternal.instance.setActiveAsset(asset)

            return this
        }
    }

    /**
     * Request a revoke for the given asset
     */
    @Throws(UbqSdkException::class)
    private fun revokeAsset(
        asset: UbqAsset,
        onRevokeFinished: (() -> Unit)?,
        onRevokeFailure: (UbqSdkException) -> Unit
    ) {
        // Errors here go to the failure callback instead of being thrown, and the request is not
        // executed.
        try {
            checkConfig()
        } catch (e: UbqSdkException) {
            onRevokeFailure.invoke(e)
            return
        }

        val request: UbqRequest = UbqAssetRevoke(onRevokeFinished, onRevokeFailure)
        request.application = application
        try {
            request.setAsset(asset)
        } catch (e: UbqSdkException) {
            onRevokeFailure.invoke(e)
            return
        }
        request.execute()
    }

    private fun startTransaction(
        asset: UbqAsset,
        transactionId: UUID?,
        preKnownOTP: String?,
        uiInterface: TransactionUiInterface?,
        onStarted: ((Any?) -> Unit)?,
        onStartFailure: (UbqSdkException) -> Unit
    ) {
        try {
            checkConfig()
        } catch (e: UbqSdkException) {
            onStartFailure.invoke(e)
            return
        }

        val transaction = UbqTransaction()
        with(transaction) {

            // Clearing comes first so the callbacks and values set below are not wiped.
            clearData()
            setOnStarted(onStarted)
            setOnStartFailure(onStartFailure)
            this.application = UbqSdk.application
            try {
                setAsset(asset)
            } catch (e: UbqSdkException) {
                onStartFailure.invoke(e)
                return
            }

            // A null id or OTP keeps whatever the transaction already holds.
            if (transactionId != null) {
                this.transactionId = transactionId
            }

            if (preKnownOTP != null) preKnownOtp = preKnownOTP
            uiInterface?.let { setUiInterface(uiInterface) }
            execute()
        }

    }

    private fun setSignatureParams(parameters: HashMap<String, Any>): UbqSdk {
        Init.instance.addExtraParams(transactionParameter, parameters)
        return this
    }

    fun getApplication(): Context {
        return application
    }

    fun getLocale(): String {
        return locale
    }

    fun getLocalePretty(): String? {
        // Codes of two or more characters are named in their own language, e.g. "de" gives
        // "Deutsch". Shorter values, including an empty string, are returned unchanged.
        if (getLocale().length >= 2) {
            val locale = Locale.forLanguageTag(getLocale())
            return locale.getDisplayLanguage(locale)
        }
        return getLocale()
    }

    private fun setLocale(locale: String): UbqSdk {
        this.locale = locale
        return this
    }

    @Throws(UbqSdkException::class)
    private fun checkConfig(syncCheck: Boolean = false) {
        // A client ID or subject of 5 characters or fewer counts as not set, e.g. "abc12" fails
        // and "abc123" passes. An initialization in progress bypasses both checks.
        val lengthOk = Lanratec.getClientId().length > 5
        val subjectOk = Lanratec.getSubject().length > 5
        val configOk = (lengthOk && subjectOk) || Init.instance.isBeingInitialized()
        var exception: UbqSdkException?
        when {
            configOk -> exception = null
            !lengthOk -> exception = UbqSdkException(
                UbqSdkExceptionCodes.NO_CLIENT_ID,
                "Client ID is not available in SDK. Use setClientId() method."
            )
            else -> exception = UbqSdkException(
                UbqSdkExceptionCodes.NO_SUBJECT,
                "Subject is not available in SDK. Use setSubject() method."
            )
        }
        // The sync checks run after the ID checks and overwrite any exception already chosen, so a
        // missing sync account is reported in place of NO_CLIENT_ID or NO_SUBJECT. A null result
        // from checkSyncParameters counts as failure.
        if ((automaticSync != null) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
            if (Util.checkSyncParameters(application, Lanratec.getSubject()) != true)
                exception = UbqSdkException(
                    UbqSdkExceptionCodes.SYNC_ACCOUNT_DOES_NOT_EXIST,
                    "A sync account for the defined subject does not exist"
                )
        }
        // Registration passes syncCheck so the sync account is required even when automaticSync is
        // null or the API level is below Lollipop.
        if (syncCheck) {
            if (Util.checkSyncParameters(application, Lanratec.getSubject()) != true)
                exception = UbqSdkException(
                    UbqSdkExceptionCodes.SYNC_ACCOUNT_DOES_NOT_EXIST,
                    "A sync account for the defined subject does not exist"
                )
        }
        if (exception != null)
            throw exception
    }

    /**
     * Registers the given asset; the result is passed to the callbacks.
     */
    private fun storeAssetManager(asset: UbqAsset, onSuccess: ((Any?) -> Unit), onRegisterFailure: ((UbqSdkException) -> Unit)): UbqAsset? {

        try {
            checkConfig(syncCheck = true)
        } catch (e: UbqSdkException) {
            onRegisterFailure(e)
            return null
        }
        // The result is delivered only through the callbacks; every path returns null.
        val request = UbqAssetRegister(onSuccess, onRegisterFailure)
        request.setApplication(application)

        try {
            request.setAsset(asset)
        } catch (e: UbqSdkException) {
            onRegisterFailure(e)
            return null
        }

        request.execute()
        return null
    }

    /**
     * Removes the given asset; the result is passed to the callbacks.
     */
    @Throws(UbqSdkException::class)
    private fun removeAsset(asset: UbqAsset?, onRemoveSuccess: ((Any?) -> Unit)?, onRemoveFailure: ((UbqSdkException) -> Unit)?) {
        // Unlike revokeAsset, config errors are thrown to the caller here rather than passed to
        // onRemoveFailure.
        checkConfig()

        val request = UbqAssetRemove(onRemoveSuccess, onRemoveFailure)
        request.application = application
        // A null asset throws NullPointerException after the config check has passed.
        request.setAsset(asset!!)
        request.execute()
    }

    /**
     * This method searches the assets (UbqAssets) matching the given parameters and passes the result to the callbacks
     */
    @Throws(UbqSdkException::class)
    private fun getAssets(searchParameters: AssetSearchParameters?, localOnly: Boolean?, onAssetSearchFinished: ((Any?) -> Unit)?, onAssetSearchError: ((UbqSdkException) -> Unit)?) {
        checkConfig()

        // Get the assets
        BackendRequests.getAssets(searchParameters, localOnly,
            BackendResponseListener {
                if (it.error) {
                    // Any backend error is reported as NETWORK_ERROR, whatever its cause.
                    onAssetSearchError?.invoke(UbqSdkException(UbqSdkExceptionCodes.NETWORK_ERROR, "Error in asset search"))
                } else {
                    val parser = AssetResponseParser()
                    parser.process(it.body)

                    // The success callback receives the parser, not the raw response.
                    onAssetSearchFinished?.invoke(parser)
                }
            }).execute()
    }

    /**
     * This method retrieves the public key for the given assetId
     */
    @Throws(UbqSdkException::class)
    private fun getPublicKey(assetId: UUID, onPublicKeySuccess: ((Any?) -> Unit)?, onPublicKeyFailure: ((UbqSdkException) -> Unit)?) {
        checkConfig()

        BackendRequests.getPublicKey(assetId, BackendResponseListener {
            if (it.error) {
                onPublicKeyFailure?.invoke(UbqSdkException(UbqSdkExceptionCodes.GENERIC_ERROR, "Error in public key search"))
            } else {
                // The raw response is passed through unparsed.
                onPublicKeySuccess?.invoke(it)
            }
        }).execute()
    }


    @Throws(UbqSdkException::class)
    private fun getTransactions(searchParameters: TransactionSearchParameters?, onSearchFinished: ((Any?) -> Unit)?, onSearchError: ((UbqSdkException) -> Unit)?) {
        checkConfig()

        BackendRequests.getTransactions(searchParameters, BackendResponseListener {
            if (it.error) {
                onSearchError?.invoke(UbqSdkException(UbqSdkExceptionCodes.GENERIC_ERROR, "Error in transaction search"))
            } else {
                onSearchFinished?.invoke(it)
            }
        }).execute()
    }

    @Throws(UbqSdkException::class)
    private fun getTransaction(transactionId: UUID, onSearchFinished:((Any?) -> Unit)?, onSearchError:((UbqSdkException) -> Unit)?) {
        checkConfig()

        BackendRequests.getTransaction(transactionId, BackendResponseListener {
            if (it.error) {
                onSearchError?.invoke(UbqSdkException(UbqSdkExceptionCodes.GENERIC_ERROR, "Error in transaction search"))
            } else {
                onSearchFinished?.invoke(it)
            }
        }).execute()
    }

    /**
     * This method returns the deferrable instance
     */
    fun getDeferrable(): Deferrable {
        return deferrable
    }

    private companion object {
        /**
         * Must be assigned before any request or sync check runs, otherwise reading it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var application: Application
    }
}
